/*
 * Drives the CotriVoz plugin through PuenteWeb calls under Robolectric and checks the effects on
 * the shadowed TextToSpeech engine and on the activity window. Each test starts a new bridge and
 * closes it afterwards. The speech test depends on order: text sent before the engine's onInit
 * succeeds is not spoken at once, but it must come out once init succeeds and bombear runs.
 */
package com.jalnolin.app.puente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.jalnolin.app.PuenteWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CotriVozPluginTest {

    private PuenteWeb puente;

    @Before
    public void arrancar() throws Exception {
        // Registered before the bridge starts so the shadowed engine reports es-EC as available;
        // the speech test expects that exact locale to be set.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "EC"));
        puente = PuenteWeb.arrancar(null);
    }

    @After
    public void parar() {
        puente.cerrar();
    }

    @Test
    public void hablaEnEspanolCuandoElMotorEstaListo() throws Exception {
        assertFalse(puente.llamar("CotriVoz", "estado", "{}").getJSONObject("data").getBoolean("lista"));
        puente.llamar("CotriVoz", "hablar", "{\"texto\":\"Nueva carrera\"}");
        TextToSpeech motor = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Before init, estado reports lista false and nothing has been spoken, yet the text is not
        // lost: it becomes the last spoken text after init.
        assertEquals(null, shadowOf(motor).getLastSpokenText());

        // The host's part: the engine finishes binding.
        shadowOf(motor).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        puente.bombear();
        assertEquals("Nueva carrera", shadowOf(motor).getLastSpokenText());
        assertEquals(new Locale("es", "EC"), shadowOf(motor).getCurrentLanguage());
        assertTrue(puente.llamar("CotriVoz", "estado", "{}").getJSONObject("data").getBoolean("lista"));

        // With the engine ready, the text is spoken within llamar itself, with no bombear call.
        puente.llamar("CotriVoz", "hablar", "{\"texto\":\"Pasajero a bordo\"}");
        assertEquals("Pasajero a bordo", shadowOf(motor).getLastSpokenText());
        puente.llamar("CotriVoz", "callar", "{}");
        assertTrue(shadowOf(motor).isStopped());
    }

    @Test
    public void mantenerPantallaEncendida() throws Exception {
        puente.llamar("CotriVoz", "mantenerPantalla", "{\"encendida\":true}");
        puente.bombear();
        // Only the keep-screen-on bit is tested, since other window flags may be set.
        int flags = puente.actividad.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        puente.llamar("CotriVoz", "mantenerPantalla", "{\"encendida\":false}");
        puente.bombear();
        flags = puente.actividad.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
