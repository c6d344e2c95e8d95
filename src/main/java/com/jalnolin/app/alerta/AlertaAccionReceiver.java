/*
 * Turns a tapped or swiped-away action on the carrera alert notification into one call on
 * AlertaCarrera, chosen by the Intent action. The rideId extra is passed on as read, even when it
 * is null, and an action that matches none of the four constants is ignored.
 */
package com.jalnolin.app.alerta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recibe las acciones tocadas desde la notificación de alerta de carrera
 * (Aceptar, Rechazar, cerrar ensayo o descarte) y las deriva a AlertaCarrera.
 */
public class AlertaAccionReceiver extends BroadcastReceiver {
    public static final String ACTION_ACEPTAR      = "com.jalnolin.app.alerta.ACTION_ACEPTAR";
    public static final String ACTION_RECHAZAR     = "com.jalnolin.app.alerta.ACTION_RECHAZAR";
    public static final String ACTION_CERRAR_ENSAYO = "com.jalnolin.app.alerta.ACTION_CERRAR_ENSAYO";
    public static final String ACTION_DESCARTADA   = "com.jalnolin.app.alerta.ACTION_DESCARTADA";
    /**
     * Extra key under which the notification Intent carries the ride id. It is read for every
     * action, even the ones that do not use it.
     */
    public static final String EXTRA_RIDE_ID       = "rideId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent ends the broadcast with no effect.
        if (context == null || intent == null) return;
        String action = intent.getAction();
        String rideId = intent.getStringExtra(EXTRA_RIDE_ID);

        if (ACTION_ACEPTAR.equals(action)) {
            AlertaCarrera.aceptarDesdeNotificacion(context, rideId);
        } else if (ACTION_RECHAZAR.equals(action)) {
            AlertaCarrera.rechazarDesdeNotificacion(context, rideId);
        } else if (ACTION_CERRAR_ENSAYO.equals(action)) {
            // Closing a rehearsal does not use rideId and passes true, the same flag the screen's
            // own close button passes.
            AlertaCarrera.cerrarEnsayo(context, true);
        } else if (ACTION_DESCARTADA.equals(action)) {
            AlertaCarrera.alDescartarNotificacion(context, rideId);
        }
    }
}
