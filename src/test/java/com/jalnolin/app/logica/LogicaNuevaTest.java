/*
 * Tests plain logic with no bridge or server. It covers reading server messages through the
 * JsonSimple accessors, and the update ficha: parsing, deciding, download checks and progress
 * steps. It also covers how FuenteGps prefers one location provider over another across time.
 */
package com.jalnolin.app.logica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Rules of the server messages, the update ficha and the GPS source choice. */
@RunWith(RobolectricTestRunner.class)
public class LogicaNuevaTest {

    @Test
    public void mensajesValidosInvalidosYPong() {
        // The message carries a nested object, a list holding a JSON null, and an "at" timestamp,
        // which is read into en as a Long.
        MensajeServidor oferta = MensajeServidor.leer(
                "{\"type\":\"OFFER\",\"data\":{\"rideId\":\"r1\",\"pickup\":{\"lat\":-0.2},"
                        + "\"offers\":[1,null]},\"at\":1765000000000}");
        assertTrue(oferta.valido);
        assertEquals("OFFER", oferta.tipo);
        assertEquals(Long.valueOf(1765000000000L), oferta.en);
        assertEquals("r1", JsonSimple.comoTexto(oferta.datos.get("rideId")));
        Map<String, Object> recogida = JsonSimple.comoMapa(oferta.datos.get("pickup"));
        assertEquals(-0.2, JsonSimple.comoDouble(recogida.get("lat")), 0);
        List<Object> lista = JsonSimple.comoLista(oferta.datos.get("offers"));
        // A number inside a list reads back as a Long, and JSON null stays Java null.
        assertEquals(1L, (long) JsonSimple.comoLong(lista.get(0)));
        assertNull(lista.get(1));
        // A value of another kind reads as absent.
        assertNull(JsonSimple.comoTexto(recogida.get("lat")));

        MensajeServidor pong = MensajeServidor.leer("pong");
        assertTrue(pong.valido && pong.esPong());

        // Each input here fails in its own way: null, empty, not JSON, an array at top level, a
        // numeric type, or no type. Each one still gives an empty datos map, so callers can read
        // datos without a null check.
        for (String malo : new String[] {null, "", "no json", "[1]", "{\"type\":5}", "{\"data\":{}}"}) {
            MensajeServidor m = MensajeServidor.leer(malo);
            assertFalse(malo, m.valido);
            assertTrue(m.datos.isEmpty());
        }
        // A valid message with no data also has an empty datos map.
        assertTrue(MensajeServidor.leer("{\"type\":\"HELLO\"}").datos.isEmpty());
    }

    @Test
    public void fichaDecisionYVerificacion() {
        String sha = FichaActualizacion.sha256Hex(new byte[] {1, 2, 3});
        FichaActualizacion ficha = FichaActualizacion.parse("{\"versionCode\":12,\"versionName\":\"1.2.0\","
                + "\"url\":\"/app/android\",\"size\":3,\"sha256\":\"" + sha + "\",\"mandatory\":true}");

        // Installed 11 against published 12 gives an update that is published, present and
        // mandatory, and it is the same ficha instance. Equal versions give no update and a null
        // nueva. A null ficha counts as not published.
        FichaActualizacion.Decision nueva = FichaActualizacion.evaluar(11, "1.1.0", ficha);
        assertTrue(nueva.publicada && nueva.hay && nueva.obligatoria);
        assertSame(ficha, nueva.nueva);
        FichaActualizacion.Decision igual = FichaActualizacion.evaluar(12, "1.2.0", ficha);
        assertTrue(igual.publicada);
        assertFalse(igual.hay || igual.obligatoria);
        assertNull(igual.nueva);
        assertFalse(FichaActualizacion.evaluar(1, "0.1.0", null).publicada);

        // A download passes only when the size matches, the hash matches ignoring case, and the
        // last two arguments are equal and not null. Each line after this one breaks exactly one
        // of those conditions.
        assertTrue(ficha.verificarDescarga(3, sha.toUpperCase(), "f1", "f1"));
        assertFalse(ficha.verificarDescarga(4, sha, "f1", "f1"));
        assertFalse(ficha.verificarDescarga(3, FichaActualizacion.sha256Hex(new byte[0]), "f1", "f1"));
        assertFalse(ficha.verificarDescarga(3, sha, "f1", "f2"));
        assertFalse(ficha.verificarDescarga(3, sha, null, null));

        // parse throws IllegalArgumentException for an array, for a versionCode given as text, and
        // for a ficha missing its fields.
        for (String mala : new String[] {"[]", "{\"versionCode\":\"12\",\"versionName\":\"1\","
                + "\"url\":\"/a\",\"size\":1,\"sha256\":\"x\"}", "{\"versionCode\":12}"}) {
            try {
                FichaActualizacion.parse(mala);
                throw new AssertionError(mala);
            } catch (IllegalArgumentException esperado) {
                // refused
            }
        }
        // Only a path on the app's own server is accepted. Absolute and protocol-relative URLs to
        // another host are refused.
        assertTrue(FichaActualizacion.esUrlDescargaValida("/app/android"));
        assertFalse(FichaActualizacion.esUrlDescargaValida("https://otro.example/app.apk"));
        assertFalse(FichaActualizacion.esUrlDescargaValida("//otro.example/app.apk"));

        // The result is the new percentage, or -1 when nothing new should be reported. 0 of 200
        // gives 0 after -1. 1 of 200 stays at the 0 already reported. 200 of 200 gives 100. A
        // total of 0 gives -1.
        assertEquals(0, FichaActualizacion.siguientePorcentajeProgreso(0, 200, -1));
        assertEquals(-1, FichaActualizacion.siguientePorcentajeProgreso(1, 200, 0));
        assertEquals(100, FichaActualizacion.siguientePorcentajeProgreso(200, 200, 99));
        assertEquals(-1, FichaActualizacion.siguientePorcentajeProgreso(5, 0, -1));
    }

    @Test
    public void laFuenteMejorTapaALasPeoresDuranteDiezSegundos() {
        // network is accepted first, then gps at 2000 overrides it, so network at 3000 is refused.
        // fused at 4000 overrides gps, so gps at 5000 is refused.
        FuenteGps fuente = new FuenteGps();
        assertTrue(fuente.aceptar("network", 30, 1_000));
        assertTrue(fuente.aceptar("gps", 5, 2_000));
        assertFalse(fuente.aceptar("network", 30, 3_000));
        assertTrue(fuente.aceptar("fused", 5, 4_000));
        assertFalse(fuente.aceptar("gps", 5, 5_000));
        assertTrue(fuente.aceptar("fused", 5, 6_000));
        // Ten seconds after the last fused fix, the other providers count again.
        assertTrue(fuente.aceptar("gps", 5, 16_001));
        assertFalse(fuente.aceptar("otro", 5, 16_002));
    }
}
