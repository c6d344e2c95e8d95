/*
 * Calls the CotriAlerta bridge methods on a bridge started without a server, with the notification
 * permission granted, and checks the JSON they return. It also checks their side effects on the
 * alert classes and on started activities.
 */
package com.jalnolin.app.alerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.alerta.panico.AlertaPanico;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alert diagnostics through the bridge: state, driver-panel flag and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CotriAlertaPluginTest {

    private PuenteWeb puente;

    @Before
    public void arrancar() throws Exception {
        puente = PuenteWeb.arrancar(null);
        puente.concederPermisos(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void parar() {
        puente.cerrar();
    }

    @Test
    public void estadoConSusValoresPorDefecto() throws Exception {
        // On a fresh Robolectric device the state reports notifications on and Do Not Disturb off.
        // The full-screen flag matches NotificationManager, the alarm volume is at most its
        // maximum, and the brand is "robolectric".
        JSONObject e = puente.llamar("CotriAlerta", "estado", "{}").getJSONObject("data");
        assertTrue(e.getBoolean("avisos"));
        NotificationManager nm = (NotificationManager) puente.actividad.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(nm.canUseFullScreenIntent(), e.getBoolean("pantallaCompleta"));
        assertTrue(e.getInt("volumenAlarmaMax") >= e.getInt("volumenAlarma"));
        assertFalse(e.getBoolean("noMolestar"));
        assertEquals("robolectric", e.getString("marca"));
        assertFalse(e.getBoolean("esXiaomi"));
        // Both test records, the ride one and the panic one, start as "ninguna", not done, with
        // tardoMs -1 because no time has been measured.
        for (String clave : new String[] {"ultimaPrueba", "ultimaPruebaPanico"}) {
            JSONObject prueba = e.getJSONObject(clave);
            assertEquals("ninguna", prueba.getString("estado"));
            assertFalse(prueba.getBoolean("realizada"));
            assertEquals(-1, prueba.getLong("tardoMs"));
        }
    }

    @Test
    public void pantallaConductorActivaFijaLasDosAlertas() throws Exception {
        // A single bridge flag sets the driver-panel visibility on both AlertaCarrera and
        // AlertaPanico, and clearing it clears both.
        puente.llamar("CotriAlerta", "pantallaConductorActiva", "{\"activa\":true}");
        assertTrue(AlertaCarrera.isPantallaConductorVisible() && AlertaPanico.isPantallaConductorVisible());
        puente.llamar("CotriAlerta", "pantallaConductorActiva", "{\"activa\":false}");
        assertFalse(AlertaCarrera.isPantallaConductorVisible() || AlertaPanico.isPantallaConductorVisible());
    }

    @Test
    public void pedirPantallaCompletaAbreLosAjustesDeAvisos() throws Exception {
        Context app = puente.actividad.getApplication();
        // Notifications are turned off first. The call still answers ok and opens this package's
        // notification settings.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        assertTrue(puente.llamar("CotriAlerta", "pedirPantallaCompleta", "{}").getJSONObject("data")
                .getBoolean("ok"));
        Intent ajustes = shadowOf(puente.actividad.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.getAction());
        assertEquals("com.jalnolin.app", ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
