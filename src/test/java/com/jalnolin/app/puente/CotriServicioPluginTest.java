/*
 * Checks the CotriServicio bridge with a signed-in bridge and a stub server that reports the
 * driver online. It covers start and stop, which are refused without permissions. It also covers
 * state counters after a location fix, a one-shot current location, and tracking the driver's own
 * panic with rising sequence numbers. iniciarServicioGrabado starts the service the bridge asked
 * for; teardown destroys it before closing the bridge and stopping the server.
 */
package com.jalnolin.app.puente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;

import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.red.ConexionCotri;
import com.jalnolin.app.servicio.ServicioDisponible;
import com.jalnolin.app.stubs.ServidorCotri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CotriServicioPluginTest {

    private ServidorCotri servidor;
    private PuenteWeb puente;
    private Application app;
    /** The service as the host runs it; destroyed after each test as Android would on exit. */
    private ServiceController<ServicioDisponible> servicio;

    @Before
    public void arrancar() throws Exception {
        servidor = ServidorCotri.iniciar();
        puente = PuenteWeb.arrancarConSesion(servidor);
        app = puente.actividad.getApplication();
        // Online by default; the panic test switches this off to show that only the panic keeps
        // the service running.
        servidor.cambiarEnLinea(true);
    }

    @After
    public void parar() throws Exception {
        if (servicio != null) servicio.destroy();
        puente.cerrar();
        servidor.detener();
    }

    private void concederPermisos() {
        puente.concederPermisos(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The order matters: permissions first, then the bridge call, then starting the recorded
     * service, then waiting for the server connection.
     */
    private ServiceController<ServicioDisponible> iniciarConectado() throws Exception {
        concederPermisos();
        puente.llamar("CotriServicio", "iniciar", "{}");
        servicio = puente.iniciarServicioGrabado(ServicioDisponible.class);
        puente.esperarHasta(() -> ConexionCotri.obtener(app).estaConectado());
        return servicio;
    }

    @Test
    public void iniciarYDetenerElServicio() throws Exception {
        // Without the permissions granted, the call fails with SIN_PERMISO.
        JSONObject r = puente.llamar("CotriServicio", "iniciar", "{}");
        assertEquals("SIN_PERMISO", r.getJSONObject("error").getString("code"));

        concederPermisos();
        // The listener exists before the start, so event 0 is the start with corriendo true and
        // event 1 is the stop.
        String eventos = puente.escuchar("CotriServicio", "servicio");
        r = puente.llamar("CotriServicio", "iniciar", "{}");
        assertTrue(r.getJSONObject("data").getBoolean("corriendo"));
        servicio = puente.iniciarServicioGrabado(ServicioDisponible.class);
        assertTrue(puente.esperar(eventos, 0).getJSONObject("data").getBoolean("corriendo"));
        // The foreground notification is titled "Disponible", and its first action is "No
        // disponible".
        Notification aviso = shadowOf(servicio.get()).getLastForegroundNotification();
        assertEquals("Disponible", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("No disponible", aviso.actions[0].title.toString());

        puente.llamar("CotriServicio", "detener", "{}");
        assertFalse(puente.esperar(eventos, 1).getJSONObject("data").getBoolean("corriendo"));
        // detener makes the service stop itself.
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
    }

    @Test
    public void estadoSigueAlServicioYALosPuntos() throws Exception {
        JSONObject e = puente.llamar("CotriServicio", "estado", "{}").getJSONObject("data");
        assertFalse(e.getBoolean("corriendo"));
        // The sent count is read before the service starts and later compared as a difference of
        // one, not against zero.
        int enviadosAntes = e.getInt("puntosEnviados");

        iniciarConectado();
        // One fix is delivered. The test waits for the server to receive it and for the state to
        // count it as accepted.
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.1807, -78.4678));
        puente.esperarHasta(() -> servidor.ubicaciones().size() == 1);
        puente.esperarHasta(() -> {
            try {
                return puente.llamar("CotriServicio", "estado", "{}").getJSONObject("data")
                        .getInt("puntosAceptados") > 0;
            } catch (Exception ex) {
                // Checked exceptions inside the lambda are rethrown as AssertionError, so a
                // failing call fails the test.
                throw new AssertionError(ex);
            }
        });
        e = puente.llamar("CotriServicio", "estado", "{}").getJSONObject("data");
        assertTrue(e.getBoolean("corriendo"));
        assertTrue(e.getBoolean("enLinea"));
        assertTrue(e.getBoolean("conectado"));
        assertTrue(e.isNull("estadoCarrera"));
        assertEquals(enviadosAntes + 1, e.getInt("puntosEnviados"));
        // The state reports an accuracy of 8 m for the delivered fix and no ride state.
        assertEquals(8.0, e.getDouble("precisionM"), 0.01);
    }

    @Test
    public void ubicacionActualFrescaOGpsApagado() throws Exception {
        concederPermisos();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, the request fails at once with GPS_APAGADO.
        for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
        JSONObject r = puente.llamar("CotriServicio", "ubicacionActual", "{\"plazoMs\":3000}");
        assertEquals("GPS_APAGADO", r.getJSONObject("error").getString("code"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String id = puente.enviar("CotriServicio", "ubicacionActual", "{\"plazoMs\":3000}");
        // The test waits until a GPS location request is registered before delivering the fix, so
        // the fix reaches the pending call.
        puente.esperarHasta(() -> shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.2, -78.5));
        JSONObject punto = puente.esperar(id, 0).getJSONObject("data");
        assertEquals(-0.2, punto.getDouble("lat"), 1e-9);
        assertEquals(-78.5, punto.getDouble("lng"), 1e-9);
    }

    @Test
    public void panicoPropioEnviaPuntosConSeqCrecienteHastaCerrarse() throws Exception {
        // Without an id, panicoIniciado fails with ID_REQUERIDO.
        JSONObject r = puente.llamar("CotriServicio", "panicoIniciado", "{}");
        assertEquals("ID_REQUERIDO", r.getJSONObject("error").getString("code"));

        concederPermisos();
        servidor.cambiarEnLinea(false); // off shift: only the panic will keep the service
        String id = servidor.abrirPanicoPropio();
        r = puente.llamar("CotriServicio", "panicoIniciado", "{\"id\":\"" + id + "\"}");
        assertTrue(r.getJSONObject("data").getBoolean("ok"));
        servicio = puente.iniciarServicioGrabado(ServicioDisponible.class);
        puente.esperarHasta(() -> ConexionCotri.obtener(app).estaConectado());

        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.1807, -78.4678));
        puente.esperarHasta(() -> servidor.puntosPanico(id).size() == 1);
        // Advancing 2.1 s lets the second point through the 2 s limit, and its seq is exactly one
        // more than the first.
        puente.pasarTiempo(2_100); // the tracker sends at most one point every 2 s
        puente.entregarUbicacion(PuenteWeb.ubicacion(-0.1808, -78.4678));
        puente.esperarHasta(() -> servidor.puntosPanico(id).size() == 2);
        List<JSONObject> puntos = servidor.puntosPanico(id);
        assertEquals(puntos.get(0).getInt("seq") + 1, puntos.get(1).getInt("seq"));
        // Off shift, no driver location is sent.
        assertTrue(servidor.ubicaciones().isEmpty());

        // Closing the panic on the server makes the service stop itself. The first point's seq is
        // not 0.
        servidor.cerrarPanico(id);
        puente.esperarHasta(() -> shadowOf(servicio.get()).isStoppedBySelf());
        assertNotEquals(0, puntos.get(0).getInt("seq"));
    }
}
