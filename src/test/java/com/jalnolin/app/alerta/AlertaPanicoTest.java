/*
 * Drives the panic-alert flow against a local stub server. Each test has the server compose a
 * message, parses it, and hands it to AlertaPanico as the service would. It then plays the host's
 * part: it launches the screen AlertaPanico asked for, or reads the notification it posted. Setup
 * starts the server first, then a signed-in bridge on it, and grants the notification permission.
 * Teardown destroys the launched screens before the bridge closes and the server stops. The tests
 * cover showing, updating and closing an alert, answering from the screen and from the
 * notification, dialing 911, the drill started from the web page, and holding the alert back while
 * the driver panel is in front.
 */
package com.jalnolin.app.alerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.R;
import com.jalnolin.app.alerta.panico.AlertaPanico;
import com.jalnolin.app.alerta.panico.AlertaPanicoActivity;
import com.jalnolin.app.logica.AlertaPanicoActiva;
import com.jalnolin.app.logica.MensajeServidor;
import com.jalnolin.app.stubs.ServidorCotri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A colleague's panic alert, as the service passes the server's messages on. */
@RunWith(RobolectricTestRunner.class)
public class AlertaPanicoTest {

    /**
     * Stub server that composes panic messages and records answers and requests, which the tests
     * read back.
     */
    private ServidorCotri servidor;
    private PuenteWeb puente;
    private Application app;
    /** Screens the host opened; Android destroys them once they finish. */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> pantallas =
            new java.util.ArrayList<>();

    @Before
    public void arrancar() throws Exception {
        // The server is started first because the bridge is built with it and signs in against it.
        servidor = ServidorCotri.iniciar();
        puente = PuenteWeb.arrancarConSesion(servidor);
        app = puente.actividad.getApplication();
        // Granted up front because several tests look up the posted panic notification.
        puente.concederPermisos(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void parar() throws Exception {
        // Each screen goes through pause, stop and destroy in lifecycle order, and this happens
        // before the bridge and the server go away.
        for (org.robolectric.android.controller.ActivityController<?> c : pantallas) c.pause().stop().destroy();
        puente.cerrar();
        servidor.detener();
    }

    /** Another driver presses panic; the alert is shown as ServicioDisponible passes it. */
    private String panicoDeCompanero() {
        // The server composes a colleague's panic for unit "04", 350 m away, and the raw text is
        // parsed exactly as a received message would be.
        MensajeServidor m = MensajeServidor.leer(
                servidor.panicoDeCompanero("04", "Pedro", "Mora", "PBA-1234", 350, false));
        // bombear runs the pending main-looper work, so the screen start and the notification are
        // in place by the time this returns.
        AlertaPanico.mostrar(app, AlertaPanicoActiva.leerMensaje(m));
        puente.bombear();
        // The panic id comes from the message data; callers use it to move, close or answer this
        // same panic.
        return (String) m.datos.get("id");
    }

    /** The host's part: the screen AlertaPanico started is launched. */
    private AlertaPanicoActivity abrirPantalla() {
        // Robolectric keeps the activity starts it records in order. Checking the class proves
        // that AlertaPanico asked for the panic screen and not some other one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertaPanicoActivity.class.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<AlertaPanicoActivity> c =
                Robolectric.buildActivity(AlertaPanicoActivity.class, intent).setup();
        pantallas.add(c);
        puente.bombear();
        return c.get();
    }

    /**
     * Returns the first active notification on the panic channel, or null when there is none; some
     * tests rely on that null to prove nothing rang.
     */
    private Notification aviso() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (AlertaPanico.CANAL_PANICO_ID.equals(n.getNotification().getChannelId())) return n.getNotification();
        }
        return null;
    }

    private static String texto(AlertaPanicoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void alertaActualizacionesYCierre() throws Exception {
        String id = panicoDeCompanero();
        AlertaPanicoActivity a = abrirPantalla();
        // The screen upper-cases the name, prefixes the unit and formats the distance, so 350 from
        // the message shows as "A 350 M".
        assertEquals("🚨 COMPAÑERO EN PELIGRO", texto(a, R.id.panicoEncabezado));
        assertEquals("UNIDAD 04", texto(a, R.id.panicoUnidad));
        assertEquals("PEDRO MORA", texto(a, R.id.panicoNombre));
        assertEquals("PBA-1234", texto(a, R.id.panicoPlaca));
        assertEquals("A 350 M", texto(a, R.id.panicoDistancia));
        // Only the prefix is checked because the rest of the signal line depends on elapsed time.
        assertTrue(texto(a, R.id.panicoSenal).startsWith("HACE"));

        // Moving the panic to 120 m updates the screen that is already open, with no new activity
        // start.
        AlertaPanico.actualizar(app, AlertaPanicoActiva.leerMensaje(MensajeServidor.leer(servidor.moverPanico(id, 120))));
        puente.bombear();
        assertEquals("A 120 M", texto(a, R.id.panicoDistancia));

        // Closing the panic finishes the open screen and leaves a notification whose title names
        // the unit as closed.
        AlertaPanico.cerrar(app, MensajeServidor.leer(servidor.cerrarPanico(id)).datos);
        puente.bombear();
        assertTrue(a.isFinishing());
        assertEquals("✔️ ALERTA CERRADA · UNIDAD 04", aviso().extras.getString(Notification.EXTRA_TITLE)
                + "");

        // The driver's own incident never rings.
        MensajeServidor propio = MensajeServidor.leer("{\"type\":\"PANIC_ALERT\",\"data\":" + servidor.panico(
                servidor.abrirPanicoPropio()) + "}");
        // The message is wrapped by hand as a PANIC_ALERT around the driver's own panic, and
        // mostrar returns false for it.
        assertTrue(!AlertaPanico.mostrar(app, AlertaPanicoActiva.leerMensaje(propio)));
    }

    @Test
    public void voyEnCaminoYNoPuedo() throws Exception {
        String id = panicoDeCompanero();
        AlertaPanicoActivity a = abrirPantalla();
        // 600 ms of simulated time pass before each press, as in every test here that answers an
        // alert.
        puente.pasarTiempo(600);
        a.findViewById(R.id.btnPanicoVoy).performClick();
        // The answer goes out asynchronously, so the test waits until the screen finishes rather
        // than asserting straight away.
        puente.esperarHasta(a::isFinishing);
        assertEquals("GOING", servidor.panico(id).getString("myAnswer"));
        // Answering "going" also opens the main activity with the driver page as its target route.
        Intent abierta = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals("/conductor.html", abierta.getStringExtra("cotri_ruta_destino"));

        String otro = panicoDeCompanero();
        AlertaPanicoActivity b = abrirPantalla();
        puente.pasarTiempo(600);
        // A second panic gets its own screen, which shows that a new alert opens one even after an
        // earlier alert was answered.
        b.findViewById(R.id.btnPanicoNoPuedo).performClick();
        puente.bombear();
        assertTrue(b.isFinishing());
        // The screen finishes as soon as the looper is pumped, but the server request is only
        // certain once the manager reports RESPONDIDA.
        puente.esperarHasta(() -> AlertaPanico.getGestora().getEstado() == AlertaPanicoActiva.Estado.RESPONDIDA);
        assertTrue(servidor.peticiones().contains("POST /api/panic/" + otro + "/respond {\"answer\":\"CANT\"}"));
    }

    @Test
    public void llamar911UnaSolaVez() throws Exception {
        panicoDeCompanero();
        AlertaPanicoActivity a = abrirPantalla();
        puente.pasarTiempo(600);
        a.findViewById(R.id.btnPanicoLlamar911).performClick();
        // The first press starts the dialer with tel:911; the second press starts nothing at all.
        Intent marcador = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, marcador.getAction());
        assertEquals("tel:911", marcador.getDataString());
        a.findViewById(R.id.btnPanicoLlamar911).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void accionesDeLaNotificacion() throws Exception {
        String id = panicoDeCompanero();
        // The recorded screen start is discarded, so the next recorded start is the dialer opened
        // from the notification.
        shadowOf(app).getNextStartedActivity(); // the screen is not opened: only the notification
        puente.pasarTiempo(600);
        Notification n = aviso();
        // The broadcast wrapped in the action's PendingIntent is sent directly, which plays the
        // part of tapping that action.
        app.sendBroadcast(shadowOf(n.actions[2].actionIntent).getSavedIntent()); // Llamar 911
        puente.bombear();
        assertEquals("tel:911", shadowOf(app).getNextStartedActivity().getDataString());
        app.sendBroadcast(shadowOf(n.actions[0].actionIntent).getSavedIntent()); // Voy en camino
        puente.esperarHasta(() -> AlertaPanico.getGestora().getEstado() == AlertaPanicoActiva.Estado.RESPONDIDA);
        assertEquals("GOING", servidor.panico(id).getString("myAnswer"));

        String otro = panicoDeCompanero();
        puente.pasarTiempo(600);
        // The notification is looked up again because the second panic posted a fresh one.
        app.sendBroadcast(shadowOf(aviso().actions[1].actionIntent).getSavedIntent()); // No puedo
        puente.esperarHasta(() -> AlertaPanico.getGestora().getEstado() == AlertaPanicoActiva.Estado.RESPONDIDA);
        assertEquals("CANT", servidor.panico(otro).getString("myAnswer"));
    }

    @Test
    public void simulacroDesdeCotriAlerta() throws Exception {
        // The bridge asks for a drill that fires after 2 s; advancing 2.1 s lets it go off.
        puente.llamar("CotriAlerta", "probarPanico", "{\"segundos\":2}");
        puente.pasarTiempo(2_100);
        AlertaPanicoActivity a = abrirPantalla();
        assertEquals("🧪 SIMULACRO — NO ES REAL", texto(a, R.id.panicoEncabezado));
        // A drill shows its own header and a visible close button, which finishes the screen when
        // pressed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPanicoCerrarEnsayo).getVisibility());
        puente.pasarTiempo(600);
        a.findViewById(R.id.btnPanicoCerrarEnsayo).performClick();
        puente.bombear();
        assertTrue(a.isFinishing());
        // After closing, the alert state reports the last panic drill as "cerrada".
        JSONObject prueba = puente.llamar("CotriAlerta", "estado", "{}").getJSONObject("data")
                .getJSONObject("ultimaPruebaPanico");
        assertEquals("cerrada", prueba.getString("estado"));
    }

    @Test
    public void conElPanelDelanteQuedaPendienteHastaSalir() throws Exception {
        // This intent brings the driver panel to the front; while it is there, a panic posts no
        // notification.
        puente.controlador.newIntent(new Intent("com.jalnolin.app.ABRIR_CONDUCTOR"));
        puente.bombear();
        String id = panicoDeCompanero();
        assertNull(aviso());
        // Once the activity pauses, the held-back alert is posted.
        puente.controlador.pause();
        puente.bombear();
        assertNotNull(aviso());
        AlertaPanico.cerrar(app, MensajeServidor.leer(servidor.cerrarPanico(id)).datos);
        puente.bombear();

        puente.controlador.resume();
        String otro = panicoDeCompanero();
        // With the panel in front again, a second panic is marked panicoSinRelevo through the
        // bridge. Leaving afterwards then raises no danger notification for it.
        puente.llamar("CotriAlerta", "panicoSinRelevo", "{\"id\":\"" + otro + "\"}");
        puente.controlador.pause();
        puente.bombear();
        assertTrue(aviso() == null || !aviso().extras.getString(Notification.EXTRA_TITLE, "").contains("PELIGRO"));
    }
}
