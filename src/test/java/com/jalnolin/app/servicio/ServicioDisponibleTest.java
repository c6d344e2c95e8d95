/*
 * Runs ServicioDisponible under a ServiceController against a ServidorCotri, with a bridge that
 * already has a session. The tests cover state sync at start, location send cadence with mock
 * fixes and 429 answers, live socket messages that raise and clear alerts, offer alerts that
 * depend on what is in front, and the end of the session. Most checks poll with esperarHasta,
 * because server pushes leave from the server's own sender thread.
 */
package com.jalnolin.app.servicio;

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
import android.location.Location;
import android.service.notification.StatusBarNotification;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.alerta.AlertaCarrera;
import com.jalnolin.app.alerta.panico.AlertaPanico;
import com.jalnolin.app.stubs.ServidorCotri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The driver service against the stand-in server, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServicioDisponibleTest {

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
    }

    @After
    public void parar() throws Exception {
        // Guarded because the field is set only by iniciarServicio.
        if (servicio != null) servicio.destroy();
        puente.cerrar();
        servidor.detener();
    }

    private void iniciarServicio() throws Exception {
        servicio = puente.iniciarServicioDisponible(servidor);
    }

    private Notification avisoFijo() {
        return shadowOf(servicio.get()).getLastForegroundNotification();
    }

    /**
     * Returns the first active notification on the given channel, or null, so tests can wait for
     * an alert to appear and then disappear.
     */
    private StatusBarNotification avisoEnCanal(String canal) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (canal.equals(n.getNotification().getChannelId())) return n;
        }
        return null;
    }

    /**
     * Counts every POST to the location endpoint, including those answered 429, whereas
     * ubicaciones() holds only the accepted ones.
     */
    private long enviosDeUbicacion() {
        return servidor.peticiones().stream().filter(p -> p.startsWith("POST /api/driver/location")).count();
    }

    @Test
    public void sincronizaAlArrancarYNoDisponibleLoApaga() throws Exception {
        // The ride is accepted before the service starts, so the service must learn of it from its
        // state sync; the server also pushes RIDE_UPDATED 200 ms after the accept.
        servidor.ofrecerCarrera("r1", "Ana", "Parque El Ejido", "Frente a la pileta", 900, 4, 30);
        puente.llamar("CotriNet", "request", "{\"method\":\"POST\",\"path\":\"/api/driver/offers/r1/accept\"}");
        iniciarServicio();
        puente.esperarHasta(() -> "En carrera".equals(
                servicio.get().getSystemService(NotificationManager.class).getActiveNotifications()[0]
                        .getNotification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("ACCEPTED", ServicioDisponible.obtenerResumenEstado(app).estadoCarrera);

        // Pushed as RIDE_UPDATED; the saved summary must then drop its ride state to null.
        servidor.cambiarEstadoCarrera("COMPLETED");
        puente.esperarHasta(() -> ServicioDisponible.obtenerResumenEstado(app).estadoCarrera == null);
        Notification aviso = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ServicioDisponible.ID_AVISO_FIJO);
        assertEquals("Disponible", aviso.extras.getString(Notification.EXTRA_TITLE));
        // The intent stored in the Disponible notice's first action is sent back to the service as
        // a new start command.
        Intent noDisponible = shadowOf(aviso.actions[0].actionIntent).getSavedIntent();
        servicio.withIntent(noDisponible).startCommand(0, 9);
        puente.esperarHasta(() -> shadowOf(servicio.get()).isStoppedBySelf());
        assertTrue(servidor.peticiones().contains("POST /api/driver/online {\"online\":false}"));
        assertTrue(!servidor.enLinea());
    }

    @Test
    public void cadenciaGpsSimuladasY429() throws Exception {
        iniciarServicio();
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.18000, -78.46780));
        puente.esperarHasta(() -> servidor.ubicaciones().size() == 1);

        // 40 m later, 2 s on: moving, but the moving cadence wants 5 s between sends.
        puente.pasarTiempo(2_100);
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.18036, -78.46780));
        Location simulada = PuenteWeb.ubicacion(-0.18072, -78.46780);
        simulada.setMock(true);
        puente.pasarTiempo(2_100);
        puente.entregarUbicacion(simulada);
        puente.pasarTiempo(1_500);
        // Still one send after 5.7 s: neither the 2.1 s fix nor the mock fix at 4.2 s is sent,
        // even once more than 5 s have passed.
        assertEquals(1, enviosDeUbicacion());

        // A real fix 5.7 s after the first send is past the 5 s gap and becomes the second
        // accepted location.
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.18090, -78.46780));
        puente.esperarHasta(() -> servidor.ubicaciones().size() == 2);

        // The server's rate rule answers 429: sending pauses for a minute.
        servidor.limitarUbicacionesPorMinuto(2);
        puente.pasarTiempo(5_600);
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.18150, -78.46780));
        // The two accepted fixes already meet the limit of 2 inside the server's 60 s window,
        // which the server counts on System.currentTimeMillis, so this third POST is answered 429.
        puente.esperarHasta(() -> enviosDeUbicacion() == 3);
        puente.pasarTiempo(5_600);
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.18210, -78.46780));
        puente.pasarTiempo(500);
        // The fix 5.6 s later produces no new attempt: attempts stay at 3 and accepted locations
        // stay at 2.
        assertEquals(3, enviosDeUbicacion());
        assertEquals(2, servidor.ubicaciones().size());
    }

    @Test
    public void mensajesEnVivoHacenSonarYCerrarLasAlertas() throws Exception {
        iniciarServicio();
        // The activity is paused and stopped first, so offers and panics arrive while the app is
        // in the background.
        puente.controlador.pause().stop();
        puente.bombear();

        servidor.ofrecerCarrera("r7", "Luis", "Av. Amazonas y Colón", "Junto al banco", 650, 3, 30);
        puente.esperarHasta(() -> avisoEnCanal(AlertaCarrera.CANAL_CARRERAS_ID) != null);
        servidor.cerrarOferta("r7", "TAKEN");
        puente.esperarHasta(() -> avisoEnCanal(AlertaCarrera.CANAL_CARRERAS_ID) == null);

        // The returned string is the pushed message; MensajeServidor.leer reads its data id so the
        // same incident can be closed.
        String alerta = servidor.panicoDeCompanero("04", "Pedro", "Mora", "PBA-1234", 350, false);
        puente.esperarHasta(() -> AlertaPanico.getGestora().estaSonando());
        assertNotNull(avisoEnCanal(AlertaPanico.CANAL_PANICO_ID));
        servidor.cerrarPanico((String) com.jalnolin.app.logica.MensajeServidor.leer(alerta).datos.get("id"));
        puente.esperarHasta(() -> !AlertaPanico.getGestora().estaActiva());

        servidor.cambiarSistema(false);
        puente.esperarHasta(() -> shadowOf(servicio.get()).isStoppedBySelf());
    }

    @Test
    public void primerPlanoYOfertaQueSuenaAlSalirDelPanel() throws Exception {
        puente.controlador.newIntent(new Intent("com.jalnolin.app.ABRIR_CONDUCTOR"));
        puente.bombear();
        assertTrue(MainActivity.estaEnPrimerPlano() && VisibilidadApp.estaEnPrimerPlano());
        iniciarServicio();
        servidor.ofrecerCarrera("r9", "Eva", "La Carolina", "", 300, 2, 30);
        puente.pasarTiempo(500);
        // The driver panel is in front: the web shows the offer, no alert rings.
        assertNull(avisoEnCanal(AlertaCarrera.CANAL_CARRERAS_ID));

        puente.controlador.pause();
        puente.bombear();
        assertFalse(MainActivity.estaEnPrimerPlano());
        assertTrue(VisibilidadApp.estaEnPrimerPlano()); // visible until onStop
        // The alert appears while VisibilidadApp still reports the app in front, so offer alerts
        // follow MainActivity's flag.
        puente.esperarHasta(() -> avisoEnCanal(AlertaCarrera.CANAL_CARRERAS_ID) != null);
        puente.controlador.stop();
        assertFalse(VisibilidadApp.estaEnPrimerPlano());
    }

    @Test
    public void sesionTerminadaAvisaYApaga() throws Exception {
        iniciarServicio();
        // Clears the sessions and closes the service's socket with 4001. The service must then
        // stop itself, post the session notice and clear the saved ride state.
        servidor.terminarSesion();
        puente.esperarHasta(() -> shadowOf(servicio.get()).isStoppedBySelf());
        Notification aviso = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ServicioDisponible.ID_AVISO_SESION);
        assertNotNull(aviso);
        assertEquals("Tu sesión terminó. Entra de nuevo para recibir carreras.",
                aviso.extras.getString(Notification.EXTRA_TEXT));
        assertNull(ServicioDisponible.obtenerResumenEstado(app).estadoCarrera);
    }
}
