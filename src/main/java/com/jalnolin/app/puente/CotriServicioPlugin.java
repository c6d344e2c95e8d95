package com.jalnolin.app.puente;

import com.jalnolin.app.servicio.ServicioDisponible;
import com.jalnolin.app.servicio.VisibilidadApp;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin "CotriServicio": controla el servicio de seguimiento y reenvía a la web
 * sus ubicaciones y cambios de estado.
 *
 * - iniciar(): prende el servicio en primer plano. Rechaza SIN_PERMISO si no
 *   tiene permisos o no se pudo iniciar.
 * - detener(): lo apaga.
 * - panicoIniciado({@code id}) / panicoTerminado(): inicia o termina el pánico.
 * - estado(): {@code {corriendo,enLinea,estadoCarrera,edadUltimoPuntoMs,precisionM,
 *   conectado,puntosEnviados,puntosAceptados}}.
 * - ubicacionActual({@code plazoMs}): una lectura fresca; rechaza con el código
 *   recibido o SIN_UBICACION.
 * - eventos "ubicacion": {@code {lat,lng,accuracy,recordedAt,simulada}} y
 *   "servicio": {@code {corriendo}}.
 */
@CapacitorPlugin(name = "CotriServicio")
public class CotriServicioPlugin extends Plugin {

    /**
     * The listener is kept in a field so that handleOnDestroy removes the same instance that load
     * added.
     */
    private final ServicioDisponible.OyentePuente oyentePuente =
        new ServicioDisponible.OyentePuente() {
            @Override
            public void onUbicacion(
                double latitud,
                double longitud,
                double precisionM,
                long tiempoMs,
                boolean simulada
            ) {
                JSObject evento = new JSObject();
                evento.put("lat", latitud);
                evento.put("lng", longitud);
                evento.put("accuracy", precisionM);
                evento.put("recordedAt", tiempoMs);
                evento.put("simulada", simulada);
                notifyListeners("ubicacion", evento);
            }

            @Override
            public void onServicio(boolean corriendo) {
                JSObject evento = new JSObject();
                evento.put("corriendo", corriendo);
                notifyListeners("servicio", evento);
            }

        };

    @Override
    public void load() {
        super.load();
        // Events reach the web only between load and handleOnDestroy.
        ServicioDisponible.agregarOyentePuente(oyentePuente);
    }

    @Override
    protected void handleOnDestroy() {
        ServicioDisponible.quitarOyentePuente(oyentePuente);
        super.handleOnDestroy();
    }

    @PluginMethod
    public void iniciar(PluginCall call) {
        // A missing permission is rejected before the app is marked as foreground.
        if (!ServicioDisponible.tienePermisosParaIniciar(getContext())) {
            call.reject("SIN_PERMISO", "SIN_PERMISO");
            return;
        }

        // Con la actividad visible, la app cuenta como en primer plano.
        if (getActivity() != null && !getActivity().isFinishing()) {
            VisibilidadApp.fijarEnPrimerPlano(true);
        }

        // Start failing even with permissions also gives SIN_PERMISO, so the web cannot tell the
        // two cases apart.
        if (!ServicioDisponible.iniciarDesdePrimerPlano(getContext())) {
            call.reject("SIN_PERMISO", "SIN_PERMISO");
            return;
        }

        JSObject respuesta = new JSObject();
        respuesta.put("corriendo", true);
        call.resolve(respuesta);
    }

    @PluginMethod
    public void detener(PluginCall call) {
        ServicioDisponible.detenerServicio(getContext());

        JSObject respuesta = new JSObject();
        respuesta.put("corriendo", false);
        call.resolve(respuesta);
    }

    /**
     * Inicia el pánico con el id recibido. Sin id, rechaza con ID_REQUERIDO.
     */
    @PluginMethod
    public void panicoIniciado(PluginCall call) {
        String id = call.getString("id");
        // A blank or whitespace-only id counts as missing. The trimmed id is both sent to the
        // service and echoed back.
        if (id == null || id.trim().isEmpty()) {
            call.reject("ID_REQUERIDO", "ID_REQUERIDO");
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            VisibilidadApp.fijarEnPrimerPlano(true);
        }

        boolean iniciado = ServicioDisponible.iniciarPanico(
            getContext(),
            id.trim()
        );

        JSObject respuesta = new JSObject();
        // A failed start still resolves, not rejects. "ok" carries the outcome.
        respuesta.put("ok", iniciado);
        respuesta.put("id", id.trim());
        call.resolve(respuesta);
    }

    /** Termina el pánico en curso. */
    @PluginMethod
    public void panicoTerminado(PluginCall call) {
        ServicioDisponible.terminarPanico(getContext());

        JSObject respuesta = new JSObject();
        respuesta.put("ok", true);
        call.resolve(respuesta);
    }

    /** Instantánea del estado del servicio sin exigir un listener armado. */
    @PluginMethod
    public void estado(PluginCall call) {
        ServicioDisponible.ResumenEstado estado =
            ServicioDisponible.obtenerResumenEstado(getContext());

        JSObject respuesta = new JSObject();
        respuesta.put("corriendo", estado.corriendo);
        respuesta.put("enLinea", estado.enLinea);
        // Absent values are sent as JSON null rather than omitted, so every key is always present.
        respuesta.put(
            "estadoCarrera",
            estado.estadoCarrera != null ? estado.estadoCarrera : JSObject.NULL
        );
        respuesta.put(
            "edadUltimoPuntoMs",
            estado.edadUltimoPuntoMs != null ? estado.edadUltimoPuntoMs : JSObject.NULL
        );
        respuesta.put(
            "precisionM",
            estado.precisionM != null ? estado.precisionM : JSObject.NULL
        );
        respuesta.put("conectado", estado.conectado);
        respuesta.put("puntosEnviados", estado.puntosEnviados);
        respuesta.put("puntosAceptados", estado.puntosAceptados);
        call.resolve(respuesta);
    }

    /** Lectura fresca de ubicación con un plazo en milisegundos (10000 por defecto). */
    @PluginMethod
    public void ubicacionActual(PluginCall call) {
        Integer plazoPlugin = call.getInt("plazoMs", 10000);
        // If getInt returns null, the wait falls back to 10000 ms.
        long plazoMs = plazoPlugin != null ? plazoPlugin : 10000;

        ServicioDisponible.obtenerUbicacionActual(getContext(), plazoMs, (gps, codigo) -> {
            if (gps != null) {
                JSObject respuesta = new JSObject();
                respuesta.put("lat", gps.lat);
                respuesta.put("lng", gps.lng);
                respuesta.put("accuracy", gps.precisionM);
                respuesta.put("recordedAt", gps.tiempoMs);
                call.resolve(respuesta);
                return;
            }

            // A null code becomes SIN_UBICACION, and the same text is used as both the code and
            // the message.
            String error = codigo != null ? codigo : "SIN_UBICACION";
            call.reject(error, error);
        });
    }

}
