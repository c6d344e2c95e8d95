/*
 * Robolectric tests that start MainActivity through PuenteWeb and check what the host sets up. One
 * test checks that the bridge has the six plugins and that both alert notification channels exist.
 * The other checks how the "cotri_ruta_destino" extra of a new intent steers the WebView: a
 * different route is loaded, the current route only fires visibility events, and bad routes are
 * ignored.
 */
package com.jalnolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalnolin.app.alerta.AlertaCarrera;
import com.jalnolin.app.alerta.panico.AlertaPanico;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosSeisPluginsYLosCanalesDeAlerta() throws Exception {
        // A null intent makes PuenteWeb build the activity without a launch intent, as a plain app
        // start.
        PuenteWeb puente = PuenteWeb.arrancar(null);
        for (String plugin : new String[] {"CotriNet", "CotriAlerta", "CotriServicio",
                "CotriPermisos", "CotriActualizador", "CotriVoz"}) {
            // The plugin name doubles as the assertion message, so a failure says which plugin was
            // not registered.
            assertNotNull(plugin, puente.actividad.getBridge().getPlugin(plugin));
        }
        NotificationManager nm = (NotificationManager)
                puente.actividad.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(AlertaCarrera.CANAL_CARRERAS_ID));
        assertNotNull(nm.getNotificationChannel(AlertaPanico.CANAL_PANICO_ID));
    }

    @Test
    public void laRutaDelIntentSeCargaYLasRutasMalasSeIgnoran() throws Exception {
        PuenteWeb puente = PuenteWeb.arrancar(new Intent("com.jalnolin.app.ABRIR_CONDUCTOR"));
        String cargada = shadowOf(puente.webView).getLastLoadedUrl();
        assertEquals("https://localhost:8443/conductor.html", cargada);

        // Already on that route: only the visibility events are fired.
        puente.controlador.newIntent(new Intent().putExtra("cotri_ruta_destino", "/conductor.html"));
        // Pumping is needed so the main looper runs whatever the new intent posted before the
        // WebView is checked.
        puente.bombear();
        assertTrue(shadowOf(puente.webView).getLastEvaluatedJavascript().contains("visibilitychange"));

        puente.controlador.newIntent(new Intent().putExtra("cotri_ruta_destino", "/index.html"));
        puente.bombear();
        assertEquals("https://localhost:8443/index.html", shadowOf(puente.webView).getLastLoadedUrl());
        // "//x" has no single leading slash, "x" has none, and "" is empty; after each one the
        // last loaded URL must still be the index page.
        for (String mala : new String[] {"//x", "x", ""}) {
            puente.controlador.newIntent(new Intent().putExtra("cotri_ruta_destino", mala));
            puente.bombear();
            assertEquals("https://localhost:8443/index.html", shadowOf(puente.webView).getLastLoadedUrl());
        }
    }
}
