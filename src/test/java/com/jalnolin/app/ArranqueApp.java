package com.jalnolin.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric, the app's host here, creates MainActivity as Android would, and
 * the web's part is done once: CotriNet.info through the bridge, its answer printed.
 * Run with {@code mvn -q test -Dtest=ArranqueApp}; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueApp {

    @Test
    public void arrancar() throws Exception {
        PuenteWeb puente = PuenteWeb.arrancar(null);
        JSONObject info = puente.llamar("CotriNet", "info", "{}");
        System.out.println("CotriNet.info -> " + info.toString(2));
    }
}
