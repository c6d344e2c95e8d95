package com.jalnolin.app.alerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.R;
import com.jalnolin.app.logica.OfertaActiva;
import com.jalnolin.app.servicio.ServicioDisponible;
import com.jalnolin.app.stubs.ServidorCotri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The full-screen ride offer, as the running driver service shows it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlertaCarreraTest {

    private ServidorCotri servidor;
    private PuenteWeb puente;
    private Application app;
    private ServiceController<ServicioDisponible> servicio;

    @Before
    public void arrancar() throws Exception {
        servidor = ServidorCotri.iniciar();
        puente = PuenteWeb.arrancarConSesion(servidor);
        app = puente.actividad.getApplication();
        servidor.cambiarEnLinea(true);
        servicio = puente.iniciarServicioDisponible(servidor);
    }

    @After
    public void parar() throws Exception {
        // The service goes first, so it is no longer running when the activity is closed and the
        // server is stopped.
        servicio.destroy();
        puente.cerrar();
        servidor.detener();
    }

    /** A dispatcher offers the ride; it rings through the running service's WebSocket. */
    private void ofrecer(String rideId, int segundos) throws Exception {
        // Rider "Ana", pickup, reference, 1200 (shown as "A 1.2 KM"), 4 minutes, then the offer's
        // lifetime in seconds.
        servidor.ofrecerCarrera(rideId, "Ana", "Parque El Ejido", "Frente a la pileta", 1200, 4, segundos);
        // Waits for both conditions because the current offer and the posted notification are
        // checked separately; a stale offer with another rideId does not count.
        puente.esperarHasta(() -> AlertaCarrera.getGestora().getOfertaActual() != null
                && rideId.equals(AlertaCarrera.getGestora().getOfertaActual().rideId) && avisoOferta() != null);
    }

    /** The accept opened the driver panel: MainActivity on /conductor.html. */
    private void panelAbierto() throws Exception {
        puente.esperarHasta(() -> shadowOf(app).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent in place, and getNextStartedActivity then
        // takes it, so a later check does not see it again.
        Intent abierta = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals("/conductor.html", abierta.getStringExtra("cotri_ruta_destino"));
    }

    private Notification avisoOferta() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first active notification on the rides channel; null means no offer is
        // showing, which the tests use to check that an offer ended.
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            if (AlertaCarrera.CANAL_CARRERAS_ID.equals(n.getNotification().getChannelId())) return n.getNotification();
        }
        return null;
    }

    /** The host's part: the full-screen intent of the notification opens the screen. */
    private AlertaCarreraActivity abrirPantalla() throws Exception {
        // The screen is built from the intent saved in the full-screen PendingIntent; pumping
        // afterwards runs the tasks the screen posts on startup.
        Intent intent = shadowOf(avisoOferta().fullScreenIntent).getSavedIntent();
        AlertaCarreraActivity a = Robolectric.buildActivity(AlertaCarreraActivity.class, intent).setup().get();
        puente.bombear();
        return a;
    }

    private static String texto(AlertaCarreraActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ofertaAPantallaCompletaYVencimiento() throws Exception {
        ofrecer("r1", 3);
        assertNotNull(avisoOferta());
        AlertaCarreraActivity a = abrirPantalla();
        assertTrue(Integer.parseInt(texto(a, R.id.alertaCuentaRegresiva)) > 0);
        // Only the pickup keeps its case; the reference and the rider name are shown in upper
        // case.
        assertEquals("RECOGER EN: Parque El Ejido", texto(a, R.id.alertaRecogerEn));
        assertEquals("FRENTE A LA PILETA", texto(a, R.id.alertaReferencia));
        assertEquals("A 1.2 KM DE TI · 4 MIN", texto(a, R.id.alertaDistanciaMinutos));
        assertEquals("ANA", texto(a, R.id.alertaPasajeroNombre));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAceptar).getVisibility());

        // The app's server clock may trail the server by up to a second (HTTP dates have whole
        // seconds), so a 3 s offer is surely over after 4.3 s.
        puente.pasarTiempo(4_300);
        // A 3 s offer, 4.3 s later: the screen is finishing, no status message is shown and the
        // notification has been removed.
        assertTrue(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.alertaEstadoMensaje).getVisibility());
        assertNull(avisoOferta());
    }

    @Test
    public void aceptarAbreElPanelYUnaAceptacionSinRespuestaAlVencerMuestraTiempoAgotado() throws Exception {
        ofrecer("r2", 2);
        AlertaCarreraActivity a = abrirPantalla();
        // The stand-in is kept busy: the accept is still in flight when the 2 s are over, also on
        // the app's clock, which may trail the server by up to a second.
        synchronized (servidor) {
            puente.pasarTiempo(600); // the 500 ms guard against an accidental tap
            a.findViewById(R.id.btnAceptar).performClick();
            // 600 ms plus 2500 ms is 3.1 s after the screen opened, which is past the 2 s offer
            // even on an app clock trailing by up to 1 s.
            puente.pasarTiempo(2_500);
            assertEquals(View.VISIBLE, a.findViewById(R.id.alertaEstadoMensaje).getVisibility());
            assertEquals("Se acabó el tiempo", texto(a, R.id.alertaEstadoMensaje));
            // The countdown stops at 0 and the screen stays open with the timeout message while
            // the accept is still pending.
            assertEquals("0", texto(a, R.id.alertaCuentaRegresiva));
            assertFalse(a.isFinishing());
        }
        // Leaving the synchronized block lets the server answer the pending accept; 3.5 s later
        // the screen has closed on its own.
        puente.pasarTiempo(3_500);
        assertTrue(a.isFinishing());
        puente.esperarHasta(() -> servidor.peticiones().contains("POST /api/driver/offers/r2/accept {}"));
        // A null ride state means the late accept did not take the ride.
        assertNull(servidor.estadoCarrera()); // answered late: the offer was over on the server too

        // The same flow with a 20 s offer is answered in time, ends ACCEPTED and opens the driver
        // panel.
        ofrecer("r3", 20);
        AlertaCarreraActivity b = abrirPantalla();
        puente.pasarTiempo(600);
        b.findViewById(R.id.btnAceptar).performClick();
        puente.esperarHasta(b::isFinishing);
        assertEquals("ACCEPTED", servidor.estadoCarrera());
        panelAbierto();
    }

    @Test
    public void rechazarCierraAlInstante() throws Exception {
        ofrecer("r4", 20);
        AlertaCarreraActivity a = abrirPantalla();
        puente.pasarTiempo(600);
        a.findViewById(R.id.btnRechazar).performClick();
        puente.bombear();
        // The screen closes on the next pump, before the reject request is confirmed, which is
        // checked afterwards.
        assertTrue(a.isFinishing());
        puente.esperarHasta(() -> servidor.peticiones().contains("POST /api/driver/offers/r4/reject {}"));
    }

    @Test
    public void accionesDeLaNotificacion() throws Exception {
        ofrecer("r5", 20);
        Notification n = avisoOferta();
        // Swiping it away with no screen bound only silences it.
        app.sendBroadcast(shadowOf(n.deleteIntent).getSavedIntent());
        puente.bombear();
        assertEquals(OfertaActiva.Estado.SONANDO, AlertaCarrera.getGestora().getEstado());

        puente.pasarTiempo(600);
        // actions[1] is reject and actions[0] is accept; each is sent only after the 600 ms wait.
        app.sendBroadcast(shadowOf(n.actions[1].actionIntent).getSavedIntent()); // Rechazar
        puente.esperarHasta(() -> servidor.peticiones().contains("POST /api/driver/offers/r5/reject {}"));
        assertNull(avisoOferta());

        ofrecer("r6", 20);
        puente.pasarTiempo(600);
        app.sendBroadcast(shadowOf(avisoOferta().actions[0].actionIntent).getSavedIntent()); // Aceptar
        panelAbierto();
        assertEquals("ACCEPTED", servidor.estadoCarrera());
    }

    @Test
    public void ensayoDesdeCotriAlerta() throws Exception {
        JSONObject r = puente.llamar("CotriAlerta", "probar", "{\"segundos\":2}").getJSONObject("data");
        assertTrue(r.getBoolean("ok"));
        assertEquals(2, r.getInt("segundos"));
        // A trial of 2 s comes back as 2, while a request for 45 comes back as 5.
        assertEquals(5, puente.llamar("CotriAlerta", "probar", "{\"segundos\":45}")
                .getJSONObject("data").getInt("segundos"));
        puente.llamar("CotriAlerta", "probar", "{\"segundos\":2}");

        // 2.1 s covers the last 2 s trial, so the screen it asked for is among the started
        // activities.
        puente.pasarTiempo(2_100);
        Intent pantalla = shadowOf(app).getNextStartedActivity();
        AlertaCarreraActivity a = Robolectric.buildActivity(AlertaCarreraActivity.class, pantalla).setup().get();
        // In a trial, only the close button is visible; the accept and reject buttons are hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnCerrarEnsayo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnAceptar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnRechazar).getVisibility());

        a.findViewById(R.id.btnCerrarEnsayo).performClick();
        puente.bombear();
        assertTrue(a.isFinishing());
        JSONObject prueba = puente.llamar("CotriAlerta", "estado", "{}").getJSONObject("data")
                .getJSONObject("ultimaPrueba");
        assertEquals("cerrada", prueba.getString("estado"));
        assertTrue(prueba.getBoolean("cerradaPorUsuario"));
        // The state reports the last trial as closed by the user with a non-negative duration.
        assertFalse(prueba.getLong("tardoMs") < 0);
    }
}
