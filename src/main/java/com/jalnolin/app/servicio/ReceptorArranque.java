package com.jalnolin.app.servicio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.R;

/**
 * Receptor del arranque del móvil. Si la marca de disponible estaba activa al apagar, avisa al
 * conductor con una notificación para que vuelva a ponerse disponible, sin levantar el servicio
 * desde el receptor.
 */
public final class ReceptorArranque extends BroadcastReceiver {

    /**
     * This serves as both the notification id and the PendingIntent request code, so a new notice
     * replaces the previous one.
     */
    public static final int ID_AVISO_REINICIO = 2004;

    @Override
    public void onReceive(Context contexto, Intent intent) {
        if (contexto == null || intent == null) return;
        // Some devices send QUICKBOOT_POWERON instead of BOOT_COMPLETED, so both actions are
        // accepted.
        String accion = intent.getAction();
        // Al encender: si la marca de disponible estaba activa, se avisa al conductor.
        if (Intent.ACTION_BOOT_COMPLETED.equals(accion) || "android.intent.action.QUICKBOOT_POWERON".equals(accion)) {
            if (ServicioDisponible.leerMarcaDisponible(contexto)) {
                avisarVolverADisponible(contexto);
            }
        }
    }

    /** Publica la notificación que invita a volver a ponerse disponible; al pulsarla abre MainActivity. */
    public static void avisarVolverADisponible(Context contexto) {
        if (contexto == null) return;
        // From API 33 the notice needs POST_NOTIFICATIONS; without it, nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(contexto, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist from API 26; creating one only when absent keeps the user's settings for
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(ServicioDisponible.CANAL_SERVICIO_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(ServicioDisponible.CANAL_SERVICIO_ID,
                    contexto.getString(R.string.canal_servicio_nombre), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent abrir = new Intent(contexto, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an open MainActivity; NEW_TASK is required outside an
        // activity.
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with the same request code.
        PendingIntent intencion = PendingIntent.getActivity(contexto, ID_AVISO_REINICIO, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String texto = contexto.getString(R.string.aviso_reinicio_disponible);
        Notification aviso = new NotificationCompat.Builder(contexto, ServicioDisponible.CANAL_SERVICIO_ID)
                .setSmallIcon(R.drawable.ic_aviso_moto)
                .setContentTitle("TRANSPORTES EJEMPLO")
                .setContentText(texto)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(intencion)
                .build();
        nm.notify(ID_AVISO_REINICIO, aviso);
    }
}
