package com.jalnolin.app;

import com.jalnolin.app.stubs.ServidorCotri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric, the app's host here, creates MainActivity as Android would, and
 * the web's part is done once against the stand-in server (stubs/): it logs in, puts the session
 * cookie into WebKit, then calls CotriNet.info and CotriNet.request GET /api/driver/state through
 * the bridge and prints the answers.
 * Run with {@code mvn -q test -Dtest=ArranqueApp}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueApp {

    @Test
    public void arrancar() throws Exception {
        ServidorCotri servidor = ServidorCotri.iniciar();
        try {
            PuenteWeb puente = PuenteWeb.arrancarConSesion(servidor);
            JSONObject info = puente.llamar("CotriNet", "info", "{}");
            System.out.println("CotriNet.info -> " + info.toString(2));
            JSONObject estado = puente.llamar("CotriNet", "request", "{\"path\":\"/api/driver/state\"}");
            System.out.println("CotriNet.request GET /api/driver/state -> " + estado.toString(2));
        } finally {
            servidor.detener();
        }
    }
}
