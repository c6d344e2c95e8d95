/*
 * Turns taps on the panic notification's action buttons, and the notification being dismissed,
 * into calls on AlertaPanico without opening the full-screen activity. The intent's action picks
 * the handler, and the incident id travels as a string extra that is passed on unchanged. Each
 * action constant here has to match the action set on the PendingIntent that fires it.
 */
package com.jalnolin.app.alerta.panico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acciones directas desde la notificación sin abrir la pantalla completa.
 */
public class AlertaPanicoAccionReceiver extends BroadcastReceiver {

    public static final String ACTION_VOY_EN_CAMINO = "com.jalnolin.app.alerta.panico.ACTION_VOY_EN_CAMINO";
    public static final String ACTION_NO_PUEDO = "com.jalnolin.app.alerta.panico.ACTION_NO_PUEDO";
    public static final String ACTION_LLAMAR_911 = "com.jalnolin.app.alerta.panico.ACTION_LLAMAR_911";
    public static final String ACTION_CERRAR_ENSAYO = "com.jalnolin.app.alerta.panico.ACTION_CERRAR_ENSAYO";
    public static final String ACTION_DESCARTADA = "com.jalnolin.app.alerta.panico.ACTION_DESCARTADA";

    public static final String EXTRA_INCIDENT_ID = "incidentId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both can be null only through a direct call, so the method just returns instead of
        // throwing inside the receiver.
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        // This is null when the extra is missing, and that null is passed on as it is; the
        // handlers decide what to do with it.
        String incidente = intent.getStringExtra(EXTRA_INCIDENT_ID);

        // Actions are compared constant-first, so a null action matches nothing and falls through.
        // An unknown action is ignored.
        if (ACTION_VOY_EN_CAMINO.equals(action)) {
            AlertaPanico.voyEnCaminoDesdeNotificacion(context, incidente);
        } else if (ACTION_NO_PUEDO.equals(action)) {
            AlertaPanico.noPuedoDesdeNotificacion(context, incidente);
        } else if (ACTION_LLAMAR_911.equals(action)) {
            AlertaPanico.llamar911DesdeNotificacion(context, incidente);
        } else if (ACTION_CERRAR_ENSAYO.equals(action)) {
            // Closing a drill does not use the incident id; the true argument is the same one the
            // activity's close-drill button passes.
            AlertaPanico.cerrarEnsayo(context, true);
        } else if (ACTION_DESCARTADA.equals(action)) {
            AlertaPanico.alDescartarNotificacion(context, incidente);
        }
    }
}
