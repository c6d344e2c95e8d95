/*
 * Exercises the CotriNet plugin against a ServidorCotri on ServidorCotri.ORIGEN: REST requests,
 * the WebSocket lifecycle, the session check, info and openExternal. Each test starts the server
 * before the bridge and stops them in reverse order. Logging in means placing the server's session
 * cookie in WebView's CookieManager, and the tests expect both the plugin's requests and
 * sessionPresent to follow that cookie store.
 */
package com.jalnolin.app.red;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.stubs.ServidorCotri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CotriNetPluginTest {

    private ServidorCotri servidor;
    private PuenteWeb puente;

    @Before
    public void arrancar() throws Exception {
        servidor = ServidorCotri.iniciar();
        puente = PuenteWeb.arrancar(null);
    }

    @After
    public void parar() throws Exception {
        puente.cerrar();
        servidor.detener();
    }

    private void entrar() {
        // iniciarSesion registers a new id on the server and returns "cotri_sid=<id>", the form
        // the server's cookie check accepts.
        CookieManager.getInstance().setCookie(ServidorCotri.ORIGEN, servidor.iniciarSesion());
    }

    @Test
    public void requestRespondeRechazaRutasYFallaSinServidor() throws Exception {
        entrar();
        // The request body is a JSON string inside the JSON arguments, hence the double escaping;
        // the server sets its online flag from it.
        JSONObject r = puente.llamar("CotriNet", "request",
                "{\"method\":\"POST\",\"path\":\"/api/driver/online\",\"body\":\"{\\\"online\\\":true}\"}");
        JSONObject datos = r.getJSONObject("data");
        assertEquals(200, datos.getInt("status"));
        assertTrue(servidor.enLinea());
        // The server puts a Date header on every response, and the plugin is expected to return it
        // as date.
        assertFalse(datos.getString("date").isEmpty());
        r = puente.llamar("CotriNet", "request", "{\"path\":\"/api/driver/state\"}");
        assertTrue(r.getJSONObject("data").getString("body").contains("\"online\":true"));

        // Both of these calls come back as BAD_PATH, a code the server never sends, so the plugin
        // refuses them before any request goes out.
        r = puente.llamar("CotriNet", "request", "{\"path\":\"/etc/passwd\"}");
        assertEquals("BAD_PATH", r.getJSONObject("error").getString("code"));
        r = puente.llamar("CotriNet", "request", "{\"method\":\"PATCH\",\"path\":\"/api/x\"}");
        assertEquals("BAD_PATH", r.getJSONObject("error").getString("code"));

        servidor.detener();
        r = puente.llamar("CotriNet", "request", "{\"path\":\"/api/driver/state\"}");
        assertEquals("NETWORK", r.getJSONObject("error").getString("code"));
    }

    @Test
    public void elSocketAbreRecibeMensajesYSeCierra() throws Exception {
        entrar();
        // Listeners are registered before the socket opens so no event is missed; the second
        // argument of esperar is counted up in the loop below.
        String abierto = puente.escuchar("CotriNet", "socketOpen");
        String mensaje = puente.escuchar("CotriNet", "socketMessage");
        String cerrado = puente.escuchar("CotriNet", "socketClose");
        assertTrue(puente.llamar("CotriNet", "socketOpen", "{\"id\":\"pantalla1\"}").getBoolean("success"));
        assertEquals("pantalla1", puente.esperar(abierto, 0).getJSONObject("data").getString("id"));

        assertTrue(puente.llamar("CotriNet", "socketSend", "{\"text\":\"ping\"}").getBoolean("success"));
        // The server replies only to "ping", with "pong"; "hola" is refused as BAD_MESSAGE, which
        // the server never sends, so the refusal comes from the plugin.
        assertEquals("BAD_MESSAGE", puente.llamar("CotriNet", "socketSend", "{\"text\":\"hola\"}")
                .getJSONObject("error").getString("code"));

        servidor.cambiarEnLinea(true);
        String dato = "";
        // Earlier messages such as the pong may arrive first, so messages are read in order until
        // the DRIVER_STATUS_CHANGED push appears.
        for (int i = 0; !dato.contains("DRIVER_STATUS_CHANGED"); i++) {
            dato = puente.esperar(mensaje, i).getJSONObject("data").getString("data");
        }
        servidor.terminarSesion();
        // terminarSesion clears all sessions and closes every open socket with code 4001, which
        // the close event must carry.
        assertEquals(4001, puente.esperar(cerrado, 0).getJSONObject("data").getInt("code"));
        assertTrue(puente.llamar("CotriNet", "socketClose", "{\"id\":\"pantalla1\"}").getBoolean("success"));
    }

    @Test
    public void sessionPresentSigueALaGalletaDeWebkit() throws Exception {
        JSONObject r = puente.llamar("CotriNet", "sessionPresent", "{}");
        assertFalse(r.getJSONObject("data").getBoolean("present"));
        entrar();
        r = puente.llamar("CotriNet", "sessionPresent", "{}");
        assertTrue(r.getJSONObject("data").getBoolean("present"));
    }

    @Test
    public void infoYOpenExternal() throws Exception {
        JSONObject info = puente.llamar("CotriNet", "info", "{}").getJSONObject("data");
        assertEquals(ServidorCotri.ORIGEN, info.getString("apiOrigin"));
        assertEquals("130.0.6723.58", info.getString("webview"));
        assertEquals(35, info.getInt("sdk"));

        assertTrue(puente.llamar("CotriNet", "openExternal", "{\"path\":\"/ayuda\"}").getBoolean("success"));
        Intent abierto = shadowOf(puente.actividad.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals(ServidorCotri.ORIGEN + "/ayuda", abierto.getDataString());
        // A path starting with // is refused, and no activity is started for it.
        JSONObject r = puente.llamar("CotriNet", "openExternal", "{\"path\":\"//evil\"}");
        assertEquals("BAD_PATH", r.getJSONObject("error").getString("code"));
        assertEquals(null, shadowOf(puente.actividad.getApplication()).getNextStartedActivity());
    }
}
