/*
 * Checks that a BOOT_COMPLETED broadcast posts the restart notice only after ServicioDisponible
 * has saved its availability mark as true, and that tapping the notice opens MainActivity.
 */
package com.jalnolin.app.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalnolin.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceptorArranqueTest {

    @Test
    public void trasReiniciarInvitaAVolverADisponibleSiLoEstaba() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first so that a missing notice reflects the saved mark, not a missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast through the main looper, so the looper is idled
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(ReceptorArranque.ID_AVISO_REINICIO));

        ServicioDisponible.guardarMarcaDisponible(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification aviso = shadowOf(nm).getNotification(ReceptorArranque.ID_AVISO_REINICIO);
        assertEquals("El teléfono se reinició. Toca para volver a estar disponible.",
                aviso.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent held by the PendingIntent; its component shows which
        // activity a tap opens.
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
    }
}
