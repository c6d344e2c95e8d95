/*
 * Keeps a foreground location service running while the driver is available or has a panic of
 * their own in progress. It sends GPS points to the server at a controlled rate and reacts to
 * messages from the server. Static entry points reach the single live instance through
 * instanciaActiva and the volatile corriendo flag, and hand UI and GPS work to mainHandler. Each
 * location fix flows through procesarUbicacionSistema: panic tracking, provider filtering,
 * movement detection and bridge listeners, then either offline buffering or a send when the
 * cadence allows it. HTTP calls run one after another on httpExecutor and post their effects back
 * to the main thread. A SharedPreferences flag records availability, and onStartCommand uses it to
 * decide whether a start in the background may resume.
 */
package com.jalnolin.app.servicio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.R;
import com.jalnolin.app.alerta.AlertaCarrera;
import com.jalnolin.app.alerta.panico.AlertaPanico;
import com.jalnolin.app.logica.AlertaPanicoActiva;
import com.jalnolin.app.logica.CadenciaGps;
import com.jalnolin.app.logica.EstadoConductor;
import com.jalnolin.app.logica.FuenteGps;
import com.jalnolin.app.logica.JsonSimple;
import com.jalnolin.app.logica.MensajeServidor;
import com.jalnolin.app.logica.ReanudarServicio;
import com.jalnolin.app.logica.RelojServidor;
import com.jalnolin.app.logica.SeguimientoVictimaPanico;
import com.jalnolin.app.red.ConexionCotri;
import com.jalnolin.app.red.CotriConfig;
import com.jalnolin.app.red.CotriHttp;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Servicio en primer plano de la jornada del conductor: se enciende al pasar a DISPONIBLE (o al
 * iniciar un pánico) y se apaga al volver a NO_DISPONIBLE o al terminar la sesión. Une:
 * <ul>
 *   <li>ConexionCotri: conexión con el servidor y mensajes en vivo.</li>
 *   <li>CadenciaGps: cuándo se envía cada punto GPS.</li>
 *   <li>EstadoConductor: ofertas y carrera activa.</li>
 *   <li>SeguimientoVictimaPanico: seguimiento GPS del pánico del propio conductor.</li>
 *   <li>AvisadorDeOfertas: muestra y cierra los avisos de ofertas.</li>
 * </ul>
 */
public final class ServicioDisponible extends Service implements ConexionCotri.OyenteServicio {

    /** SharedPreferences donde se graba si el conductor queda disponible, para reanudar tras reinicio/update. */
    public static final String PREFS_NOMBRE = "cotri_servicio_prefs";
    /**
     * Written true only by non-panic starts and false by every stop, logout or failed-resume path.
     * onStartCommand reads it when the service is started while the app is not visible.
     */
    public static final String PREF_ESTABA_DISPONIBLE = "estaba_disponible";

    /** Acción que prende o reanuda el servicio. */
    public static final String ACCION_INICIAR = "com.jalnolin.app.servicio.INICIAR";

    /** Acción que apaga el servicio. */
    public static final String ACCION_DETENER = "com.jalnolin.app.servicio.DETENER";

    /** Acción disparada por el botón NO_DISPONIBLE del aviso fijo. */
    public static final String ACCION_NO_DISPONIBLE = "com.jalnolin.app.servicio.NO_DISPONIBLE";

    /** Arranque del servicio en modo pánico. */
    public static final String ACCION_PANICO_INICIADO = "com.jalnolin.app.servicio.PANICO_INICIADO";

    /** Pánico terminado; si el conductor ya no estaba disponible el servicio se apaga. */
    public static final String ACCION_PANICO_TERMINADO = "com.jalnolin.app.servicio.PANICO_TERMINADO";

    /**
     * Carries the trimmed panic id that iniciarPanico puts on an ACCION_PANICO_INICIADO start.
     */
    public static final String EXTRA_PANIC_ID = "panicId";

    /** Canal del aviso FIJO que mantiene vivo al servicio (silencioso). */
    public static final String CANAL_SERVICIO_ID = "cotri_servicio";

    /** ID del aviso fijo. */
    public static final int ID_AVISO_FIJO = 2001;

    /** ID para el aviso de "sesión terminada". */
    public static final int ID_AVISO_SESION = 2003;

    /**
     * Compared against server-clock milliseconds. If the last check ran at time t, an unforced
     * call at t+9 s is skipped and one at t+10 s goes ahead.
     */
    private static final long COOLDOWN_VERIFICAR_PANICO_MS = 10_000L;

    /** Intervalo de GPS con la app en primer plano o en pánico. */
    private static final long INTERVALO_CON_PANTALLA_MS = 2_000L;

    /** Precisión "buena" para resolver de inmediato una ubicación única. */
    private static final double PRECISION_BUENA_M = 30.0;

    /**
     * Estado GPS vivo, leído por el puente y el resumen de estado. Volátil: basta con mostrar el
     * último punto.
     */
    private static volatile boolean corriendo = false;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object. Static
     * methods copy it into a local once, so a concurrent clear cannot turn it null between the
     * check and the use.
     */
    private static volatile ServicioDisponible instanciaActiva = null;
    /**
     * Last point that passed the mock and precision checks, shared by the service,
     * obtenerUbicacionActual and obtenerResumenEstado.
     */
    private static volatile CadenciaGps.PuntoGps ultimoPuntoValido = null;
    /**
     * elapsedRealtime stamp of ultimoPuntoValido, so its age does not change when the wall clock
     * is adjusted. The value 0 means no point yet.
     */
    private static volatile long ultimoPuntoMonotonicoMs = 0L;
    /**
     * Static counters that outlive a single instance. This one grows once per send attempt, before
     * the HTTP call runs.
     */
    private static final AtomicInteger totalEnviados = new AtomicInteger(0);
    /**
     * Grows only on a 2xx response from /api/driver/location whose body is not marked "ignored".
     */
    private static final AtomicInteger totalAceptados = new AtomicInteger(0);

    /** Oyentes del puente que reciben cada punto GPS y cada cambio del servicio. */
    private static final List<OyentePuente> oyentesPuente = new CopyOnWriteArrayList<>();

    /** Registra un oyente del puente; no lo duplica si ya estaba. */
    public static void agregarOyentePuente(OyentePuente oyente) {
        // A null listener is dropped. The copy-on-write list lets the notifier loops iterate while
        // listeners are added or removed.
        if (oyente != null && !oyentesPuente.contains(oyente)) {
            oyentesPuente.add(oyente);
        }
    }

    /** Da de baja a un oyente del puente. */
    public static void quitarOyentePuente(OyentePuente oyente) {
        // Removing a listener that is not registered leaves the list unchanged.
        oyentesPuente.remove(oyente);
    }

    /**
     * True from the first successful onStartCommand until detenerInterno or onDestroy clears it.
     */
    public static boolean estaCorriendo() {
        return corriendo;
    }

    /** Permisos para prender o reanudar el servicio (ubicación fina + notificaciones). */
    public static boolean tienePermisosParaIniciar(Context context) {
        // A null context counts as missing permissions.
        if (context == null) return false;
        boolean gps = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!gps) return false;
        // On API 33 and up, the notification permission is also required; below that, fine
        // location alone is enough. Background location is checked separately by
        // tieneUbicacionSiempre.
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /** ¿Tiene "Permitir siempre la ubicación"? (Android 10+). */
    public static boolean tieneUbicacionSiempre(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT < 29) return true; // Antes de Android 10 no existía "siempre".
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Prende el servicio solo si la app está en primer plano y hay permisos. */
    public static boolean iniciarDesdePrimerPlano(Context context) {
        // Never starts the service from the background. That case is left to the resume rules in
        // onStartCommand.
        if (context == null) return false;
        if (!VisibilidadApp.estaEnPrimerPlano()) return false;
        if (!tienePermisosParaIniciar(context)) return false;
        Intent intent = new Intent(context, ServicioDisponible.class);
        intent.setAction(ACCION_INICIAR);
        // On API 26 and up, startForegroundService requires startForeground to follow, and
        // onStartCommand does this for every start that passes its checks.
        if (Build.VERSION.SDK_INT >= 26) ContextCompat.startForegroundService(context, intent);
        else context.startService(intent);
        return true;
    }

    // ── Pánico del conductor ──────────────────────────────────────────────────────────────
    /**
     * Activa el pánico del conductor. Si el servicio ya corre, lo activa directamente; si no,
     * solo lo prende desde primer plano.
     */
    public static boolean iniciarPanico(Context context, String panicId) {
        // Rejects a null or whitespace-only id. Permissions are required even when the service is
        // already running.
        if (context == null || panicId == null || panicId.trim().isEmpty()) return false;
        if (!tienePermisosParaIniciar(context)) return false;
        String id = panicId.trim();
        ServicioDisponible instancia = instanciaActiva;
        // With a live, running instance, the panic is started in-process without an Intent, so
        // this path also works while the app is in the background.
        if (corriendo && instancia != null) {
            instancia.activarPanicoInterno(id);
            return true;
        }
        // Starting a new service for the panic needs the app to be visible, as with
        // iniciarDesdePrimerPlano.
        if (!VisibilidadApp.estaEnPrimerPlano()) return false;
        Intent intent = new Intent(context, ServicioDisponible.class);
        intent.setAction(ACCION_PANICO_INICIADO);
        intent.putExtra(EXTRA_PANIC_ID, id);
        if (Build.VERSION.SDK_INT >= 26) ContextCompat.startForegroundService(context, intent);
        else context.startService(intent);
        return true;
    }

    /** Termina el pánico local del conductor en la instancia viva, si la hay. */
    public static void terminarPanico(Context context) {
        // The context is not used. With no live instance this does nothing.
        ServicioDisponible instancia = instanciaActiva;
        if (instancia != null) {
            instancia.terminarPanicoInterno();
        }
    }

    /**
     * Apaga el servicio. Con pánico activo solo deja al conductor fuera de línea y mantiene el
     * servicio para el seguimiento del pánico.
     */
    public static void detenerServicio(Context context) {
        if (context == null) return;
        // Cleared first so that a later restart in the background will not resume availability.
        guardarMarcaDisponible(context, false);
        ServicioDisponible instancia = instanciaActiva;
        if (instancia != null) {
            // An active panic keeps the service alive: only the online state drops, and the notice
            // is rebuilt on the main thread without the NO_DISPONIBLE button's conditions
            // changing.
            if (instancia.panicoVictima.estaActivo()) {
                instancia.estadoConductor.fijarEnLinea(false);
                instancia.mainHandler.post(instancia::actualizarAvisoFijo);
                return;
            } else {
                instancia.detenerInterno();
            }
        } else {
            // With no instance, stopService still asks the system to stop any start that is
            // pending.
            context.stopService(new Intent(context, ServicioDisponible.class));
        }
    }

    /**
     * La app entró en primer plano: las ofertas se avisan dentro de la app, así que se cierra el
     * aviso de ofertas (y la alerta de pánico local si el conductor está en primer plano).
     */
    public static void alEntrarAppEnPrimerPlano() {
        ServicioDisponible instancia = instanciaActiva;
        if (instancia != null && instancia.avisadorOfertas != null) {
            // A null ride id asks the notifier to close whatever offer notice is showing.
            instancia.avisadorOfertas.cerrar(null, "foreground");
        }
        // The local panic alert is closed only when MainActivity reports the driver screen in
        // front, not for every foreground entry.
        if (instancia != null && MainActivity.estaConductorEnPrimerPlano()) {
            AlertaPanico.cerrarLocal(instancia, null, "foreground");
        }
        // Visibility is re-evaluated because being in the foreground caps the GPS interval at
        // INTERVALO_CON_PANTALLA_MS.
        alCambiarVisibilidad();
    }

    /** La visibilidad de la app cambió: reevaluar ya la cadencia GPS. */
    public static void alCambiarVisibilidad() {
        ServicioDisponible instancia = instanciaActiva;
        if (corriendo && instancia != null) {
            // Posted so that the GPS bookkeeping fields are only touched on the main looper.
            instancia.mainHandler.post(instancia::reconfigurarGpsSiCambioEstado);
        }
    }

    /** La app salió del primer plano: si hay una oferta sonando, se muestra con el avisador. */
    public static void alSalirAppDePrimerPlano() {
        ServicioDisponible instancia = instanciaActiva;
        if (!corriendo || instancia == null || instancia.avisadorOfertas == null) return;
        // Only the offer currently ringing in EstadoConductor is shown. Nothing is shown when no
        // offer is ringing.
        final EstadoConductor.Oferta oferta = instancia.estadoConductor.ofertaSonando();
        if (oferta == null) return;
        instancia.mainHandler.post(() -> instancia.avisadorOfertas.mostrar(oferta));
    }

    /** Pide de nuevo el estado del conductor al servidor. */
    public static void refrescarEstado() {
        ServicioDisponible instancia = instanciaActiva;
        if (!corriendo || instancia == null) return;
        // The result comes back later through onEstadoSincronizado.
        ConexionCotri.obtener(instancia).pedirEstadoConductorAsync();
    }

    /** Resumen de solo lectura del estado del servicio. */
    public static final class ResumenEstado {
        public final boolean corriendo;
        public final boolean enLinea;
        public final String estadoCarrera;
        public final Long edadUltimoPuntoMs;
        public final Double precisionM;
        public final boolean conectado;
        public final int puntosEnviados;
        public final int puntosAceptados;

        public ResumenEstado(boolean corriendo, boolean enLinea, String estadoCarrera, Long edadUltimoPuntoMs,
                      Double precisionM, boolean conectado, int puntosEnviados, int puntosAceptados) {
            this.corriendo = corriendo;
            this.enLinea = enLinea;
            this.estadoCarrera = estadoCarrera;
            this.edadUltimoPuntoMs = edadUltimoPuntoMs;
            this.precisionM = precisionM;
            this.conectado = conectado;
            this.puntosEnviados = puntosEnviados;
            this.puntosAceptados = puntosAceptados;
        }
    }

    /**
     * enLinea and estadoCarrera come from the instance only when the service is running. conectado
     * is read from ConexionCotri even when it is not.
     */
    public static ResumenEstado obtenerResumenEstado(Context context) {
        ServicioDisponible instancia = instanciaActiva;
        boolean activo = corriendo && instancia != null;
        boolean enLinea = activo && instancia.estadoConductor.enLinea();
        String estadoCarrera = activo ? instancia.estadoConductor.estadoCarrera() : null;
        boolean conectado = ConexionCotri.obtener(context).estaConectado();
        CadenciaGps.PuntoGps punto = ultimoPuntoValido;
        Long edad = null;
        Double precision = null;
        // Age is clamped at zero. For example, a point stamped at 100 000 ms of elapsedRealtime,
        // read at 103 500 ms, gives 3 500 ms.
        if (punto != null && ultimoPuntoMonotonicoMs > 0L) {
            edad = Math.max(0L, SystemClock.elapsedRealtime() - ultimoPuntoMonotonicoMs);
            precision = punto.precisionM;
        }
        return new ResumenEstado(activo, enLinea, estadoCarrera, edad, precision,
                conectado, totalEnviados.get(), totalAceptados.get());
    }

    /**
     * Receives exactly one result per request: a point with a null error, or a null point with
     * SIN_PERMISO, SIN_UBICACION, GPS_APAGADO or TIMEOUT_UBICACION.
     */
    public interface CallbackUbicacionUnica {
        void onResultado(CadenciaGps.PuntoGps punto, String error);
    }

    /**
     * Obtiene una ubicación única. Usa el último punto del servicio si es reciente, luego la
     * mejor ubicación conocida reciente, y si no escucha los proveedores hasta un tiempo acotado
     * (2–20 s): resuelve al llegar una muestra de ≤30 m o, al vencer, con la mejor de ≤100 m.
     */
    public static void obtenerUbicacionActual(final Context context,
                                              final long timeoutSolicitadoMs,
                                              final CallbackUbicacionUnica callback) {
        // The callback must not be null. Early answers are delivered synchronously on the caller's
        // thread, and later ones on the main looper.
        if (context == null) { callback.onResultado(null, "SIN_PERMISO"); return; }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onResultado(null, "SIN_PERMISO"); return;
        }
        CadenciaGps.PuntoGps punto = ultimoPuntoValido;
        long edad = SystemClock.elapsedRealtime() - ultimoPuntoMonotonicoMs;
        // The service's own point is reused only if it is not mocked, is within PRECISION_MAX_M
        // and is at most 8 s old. For example, stamped at 50 000 ms and read at 57 000 ms it is
        // used; read at 58 500 ms it is not.
        if (punto != null && !punto.simulada && punto.precisionM <= CadenciaGps.PRECISION_MAX_M
                && ultimoPuntoMonotonicoMs > 0L && edad >= 0L && edad <= 8_000L) {
            // A copy is returned with a fresh server-clock time instead of the original fix time.
            callback.onResultado(new CadenciaGps.PuntoGps(punto.lat, punto.lng, punto.precisionM,
                    RelojServidor.ahoraServidor(), false), null);
            return;
        }
        final LocationManager lm = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { callback.onResultado(null, "SIN_UBICACION"); return; }
        // The last-known candidate already passed EDAD_MAX_MS and PRECISION_MAX_M, but it is used
        // at once only at 30 m or better. It then also becomes the shared last valid point.
        Location cache = buscarMejorConocidaReciente(lm);
        if (cache != null) {
            CadenciaGps.PuntoGps cachePunto = convertirLocation(cache);
            if (!cachePunto.simulada && cachePunto.precisionM <= PRECISION_BUENA_M) {
                ultimoPuntoValido = cachePunto;
                ultimoPuntoMonotonicoMs = SystemClock.elapsedRealtime();
                callback.onResultado(cachePunto, null);
                return;
            }
        }
        // The one-element arrays let the anonymous listener and the lambdas share mutable state.
        // resuelto makes sure that only one of these reports: first good sample, no enabled
        // provider, security error, or timeout.
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean resuelto = new AtomicBoolean(false);
        final Location[] mejor = new Location[1];
        final LocationListener[] ref = new LocationListener[1];
        ref[0] = new LocationListener() {
            @Override public void onLocationChanged(Location ubicacion) {
                if (ubicacion == null || esUbicacionSimulada(ubicacion)) return;
                // A fix with no accuracy is treated as 999 m, so it can never resolve the request
                // early.
                double precision = ubicacion.hasAccuracy() ? ubicacion.getAccuracy() : 999.0;
                Location actual = mejor[0];
                // The most accurate fix seen so far is kept whatever its quality, to serve as the
                // fallback at timeout.
                if (actual == null || precision < actual.getAccuracy()) mejor[0] = ubicacion;
                // Only a sample at 30 m or better resolves, and only the first such sample wins
                // the compareAndSet.
                if (precision > PRECISION_BUENA_M || !resuelto.compareAndSet(false, true)) return;
                // A single removeUpdates by listener unregisters every provider it was requested
                // from.
                try { lm.removeUpdates(this); } catch (SecurityException ignorada) { }
                CadenciaGps.PuntoGps listo = convertirLocation(ubicacion);
                ultimoPuntoValido = listo;
                ultimoPuntoMonotonicoMs = SystemClock.elapsedRealtime();
                callback.onResultado(listo, null);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        };
        // Clamps the requested wait to 2–20 s. For example, 500 becomes 2 000, 60 000 becomes 20
        // 000, and 5 000 stays 5 000.
        long timeout = Math.max(2_000L, Math.min(20_000L, timeoutSolicitadoMs));
        // Registration runs on the main looper, which is the same looper that delivers the updates
        // and the timeout.
        handler.post(() -> {
            try {
                List<String> proveedores = lm.getAllProviders();
                String[] posibles = new String[]{
                        LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
                };
                boolean habilitoAlguno = false;
                for (String proveedor : posibles) {
                    if (proveedores != null && proveedores.contains(proveedor)) {
                        try {
                            // Disabled providers are skipped, so a device with every provider off
                            // ends up with GPS_APAGADO.
                            if (!lm.isProviderEnabled(proveedor)) continue;
                            // A 500 ms minimum interval and 0 m distance ask for samples as fast
                            // as possible while waiting.
                            lm.requestLocationUpdates(proveedor, 500L, 0f, ref[0],
                                    Looper.getMainLooper());
                            habilitoAlguno = true;
                        } catch (Throwable ignorado) { }
                    }
                }
                // When no provider was registered, the request resolves immediately and no timeout
                // is scheduled.
                if (!habilitoAlguno && resuelto.compareAndSet(false, true)) {
                    callback.onResultado(null, "GPS_APAGADO");
                    return;
                }
            } catch (SecurityException sinPermiso) {
                if (resuelto.compareAndSet(false, true)) callback.onResultado(null, "SIN_PERMISO");
                return;
            }
            // The timeout is only scheduled after at least one provider has been registered.
            handler.postDelayed(() -> {
                if (!resuelto.compareAndSet(false, true)) return;
                try { lm.removeUpdates(ref[0]); } catch (Throwable ignorada) { }
                Location parcial = mejor[0];
                // The fallback accepts the best fix only if it is not mocked, has an accuracy and
                // is within PRECISION_MAX_M. Otherwise the answer is TIMEOUT_UBICACION.
                if (parcial == null || esUbicacionSimulada(parcial) || !parcial.hasAccuracy()
                        || parcial.getAccuracy() > CadenciaGps.PRECISION_MAX_M) {
                    callback.onResultado(null, "TIMEOUT_UBICACION");
                    return;
                }
                CadenciaGps.PuntoGps listo = convertirLocation(parcial);
                ultimoPuntoValido = listo;
                ultimoPuntoMonotonicoMs = SystemClock.elapsedRealtime();
                callback.onResultado(listo, null);
            }, timeout);
        });
    }

    /**
     * Picks the most accurate last-known fix among the three providers that passes the mock,
     * accuracy, age and precision filters. Returns null if none qualifies.
     */
    private static Location buscarMejorConocidaReciente(LocationManager lm) {
        Location mejor = null;
        long ahoraNs = SystemClock.elapsedRealtimeNanos();
        for (String provider : new String[]{
                LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location conocida = lm.getLastKnownLocation(provider);
                if (conocida == null || esUbicacionSimulada(conocida) || !conocida.hasAccuracy()) continue;
                // Age is measured in nanoseconds on the same elapsed clock, then divided to
                // milliseconds. For example, now 10 000 000 000 ns and fix at 7 000 000 000 ns
                // gives 3 000 ms. A negative age is skipped.
                long edad = (ahoraNs - conocida.getElapsedRealtimeNanos()) / 1_000_000L;
                if (edad < 0 || edad > CadenciaGps.EDAD_MAX_MS
                        || conocida.getAccuracy() > CadenciaGps.PRECISION_MAX_M) continue;
                if (mejor == null || conocida.getAccuracy() < mejor.getAccuracy()) mejor = conocida;
            } catch (Throwable ignorada) { }
        }
        return mejor;
    }

    /**
     * API 31 and up use isMock. Older releases fall back to isFromMockProvider, and any throwable
     * counts as not mocked.
     */
    public static boolean esUbicacionSimulada(Location ubicacion) {
        if (ubicacion == null) return false;
        if (Build.VERSION.SDK_INT >= 31 && ubicacion.isMock()) return true;
        try { return ubicacion.isFromMockProvider(); } catch (Throwable ignorada) { return false; }
    }

    private static CadenciaGps.PuntoGps convertirLocation(Location ubicacion) {
        // A missing accuracy becomes 999 m. The time stamp is the current server-clock time, not
        // the fix's own time.
        double precision = ubicacion.hasAccuracy() ? ubicacion.getAccuracy() : 999.0;
        boolean simulada = esUbicacionSimulada(ubicacion);
        long tiempo = RelojServidor.ahoraServidor();
        return new CadenciaGps.PuntoGps(ubicacion.getLatitude(), ubicacion.getLongitude(),
                precision, tiempo, simulada);
    }

    /**
     * Graba si el conductor "estaba disponible", para reanudar el servicio tras reiniciar el
     * teléfono o actualizar la app. false al apagarlo o cerrar sesión.
     */
    public static void guardarMarcaDisponible(Context context, boolean disponible) {
        if (context == null) return;
        // apply writes asynchronously. The application context is used so the preferences lookup
        // does not hold on to the caller.
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NOMBRE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_ESTABA_DISPONIBLE, disponible)
                .apply();
    }

    /**
     * Returns false when the flag was never written or the context is null.
     */
    public static boolean leerMarcaDisponible(Context context) {
        if (context == null) return false;
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NOMBRE, Context.MODE_PRIVATE)
                .getBoolean(PREF_ESTABA_DISPONIBLE, false);
    }

    // ── campos ────────────────────────────────────────────────────────────────────────────
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every HTTP call in submission order. It is shut down in onDestroy,
     * which still lets tasks already queued finish.
     */
    private final ExecutorService httpExecutor = Executors.newSingleThreadExecutor();
    private final CadenciaGps cadenciaGps = new CadenciaGps();
    private final FuenteGps fuenteGps = new FuenteGps();
    private final EstadoConductor estadoConductor = new EstadoConductor();
    private final SeguimientoVictimaPanico panicoVictima = new SeguimientoVictimaPanico();
    /**
     * Server-clock time of the last panic check, 0 before the first. Volatile because it is
     * written from the main thread and from the executor.
     */
    private volatile long ultimaVerificacionPanicoMs = 0L;

    /**
     * Obtained in onCreate. While it is null, GPS reprogramming does nothing.
     */
    private LocationManager locationManager;
    /**
     * Created in onCreate as an AvisadorAlertaCarrera. It can be replaced through
     * fijarAvisadorDeOfertas.
     */
    private AvisadorDeOfertas avisadorOfertas;

    // Estado de cadencia con el que está programado el GPS (null = sin programar).
    private CadenciaGps.Estado estadoGpsActual = null;

    // Modo pánico aplicado en la última programación del GPS.
    private boolean gpsEnModoPanico = false;

    // Primer plano según la última programación del GPS.
    private boolean gpsConPantalla = false;

    // Ancla del último punto para detectar si el conductor se desplazó (≥ 15 m o la precisión).
    private CadenciaGps.PuntoGps anclaMovimiento = null;
    /**
     * Feeds calcularEstadoCadencia; set when the driver moves away from the anchor and cleared
     * after 60 s without movement.
     */
    private boolean enMovimientoReciente = false;
    /**
     * elapsedRealtime of the last detected movement, used for the 60 s expiry.
     */
    private long ultimoMovimientoMs = 0L;

    /**
     * A null argument is ignored, so the notifier is never cleared through this method.
     */
    public void fijarAvisadorDeOfertas(AvisadorDeOfertas avisador) {
        if (avisador != null) {
            this.avisadorOfertas = avisador;
        }
    }

    // ── ciclo de vida ─────────────────────────────────────────────────────────────────────
    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any start command runs, so the static entry points can reach the
        // service.
        instanciaActiva = this;
        // Alert timing follows the server-adjusted clock rather than the device clock.
        AlertaCarrera.setReloj(RelojServidor::ahoraServidor);
        AlertaPanico.setReloj(RelojServidor::ahoraServidor);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        avisadorOfertas = new AvisadorAlertaCarrera(this);
        // Borra el canal antiguo "cotri_carreras" si quedó de una instalación anterior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel("cotri_carreras") != null) {
                nm.deleteNotificationChannel("cotri_carreras");
            }
        }
        // The service channel must exist before construirAvisoFijo and startForeground use
        // CANAL_SERVICIO_ID.
        asegurarCanalServicio();
        AlertaCarrera.asegurarCanalCarreras(this);
        AlertaPanico.asegurarCanalPanico(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service. That null action then
        // goes through the resume check below.
        String accion = (intent != null) ? intent.getAction() : null;

        // Apagado. Con pánico activo el conductor queda fuera de línea pero el servicio sigue.
        if (ACCION_DETENER.equals(accion)) {
            // The stop request always clears the availability flag, even when an active panic
            // keeps the service running.
            guardarMarcaDisponible(this, false);
            if (panicoVictima.estaActivo()) {
                estadoConductor.fijarEnLinea(false);
                actualizarAvisoFijo();
                return START_NOT_STICKY;
            }
            detenerInterno();
            return START_NOT_STICKY;
        }

        if (ACCION_PANICO_TERMINADO.equals(accion)) {
            // Whether the service survives is decided inside terminarPanicoInterno.
            terminarPanicoInterno();
            return START_NOT_STICKY;
        }

        if (ACCION_NO_DISPONIBLE.equals(accion)) {
            // Handled before any permission or resume check, so the button works even while the
            // app is in the background.
            alTocarBotonNoDisponible();
            return START_NOT_STICKY;
        }

        // Arranque sin la app visible y sin servicio corriendo: solo sigue si se puede reanudar.
        boolean puedeReanudar = false;
        // The resume rules apply only to a fresh start with the app not visible. A running service
        // or a visible app skips them.
        if (!corriendo && !VisibilidadApp.estaEnPrimerPlano()) {
            puedeReanudar = ReanudarServicio.puedeReanudar(
                    accion,
                    leerMarcaDisponible(this),
                    tienePermisosParaIniciar(this),
                    tieneUbicacionSiempre(this));
            if (!puedeReanudar) {
                // Se borra la marca para no reintentar en bucle una reanudación imposible.
                guardarMarcaDisponible(this, false);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Checked on every start path, including starts while the app is visible.
        if (!tienePermisosParaIniciar(this)) {
            guardarMarcaDisponible(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A panic start does not mark the driver available and never requests a sticky restart.
        boolean esPanicoIniciado = ACCION_PANICO_INICIADO.equals(accion);

        if (esPanicoIniciado) {
            String panicId = intent != null ? intent.getStringExtra(EXTRA_PANIC_ID) : null;
            // Records whether the driver was already working, so that ending the panic can decide
            // whether to keep the service.
            boolean estabaEnJornada = corriendo && estadoConductor.debeSeguirCorriendoServicio();
            // The starting sequence number is derived from the wall clock by the tracker.
            int seqInicial = SeguimientoVictimaPanico.seqInicialPorReloj(System.currentTimeMillis());
            boolean listo = panicoVictima.iniciar(
                    panicId,
                    estabaEnJornada,
                    seqInicial);
            // If the tracker refuses the start, a service that was not running stops itself, while
            // a running one continues unchanged.
            if (!listo) {
                if (!corriendo) stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            // Any other action, including ACCION_INICIAR, null or an unknown action, puts the
            // driver online.
            estadoConductor.fijarEnLinea(true);
            panicoVictima.marcarConductorDisponible(true);
        }

        // startForeground is called on every accepted start, including when the service is already
        // running, so the notice always reflects the current state.
        Notification aviso = construirAvisoFijo();
        try {
            // On API 29 and up the service declares the location type for its foreground use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_AVISO_FIJO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID_AVISO_FIJO, aviso);
            }
        } catch (Throwable startForegroundProhibido) {
            // If a background resume fails, the driver is told to go available again. If a normal
            // start fails, the availability flag is cleared. A failed panic start leaves the flag
            // as it was.
            if (puedeReanudar) {
                // No se pudo reanudar en segundo plano: se le pide al conductor volver a DISPONIBLE.
                ReceptorArranque.avisarVolverADisponible(this);
            } else if (!esPanicoIniciado) {
                guardarMarcaDisponible(this, false);
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!corriendo) {
            // The flag is set before reconfigurarGpsSiCambioEstado, because that method returns
            // early while the service is not running.
            corriendo = true;
            if (!esPanicoIniciado) {
                // El pánico no marca disponibilidad.
                guardarMarcaDisponible(this, true);
            }
            notificarPuenteServicio(true);
            reconfigurarGpsSiCambioEstado(); // arranca la escucha con la cadencia del estado.
            // Registers this service as the connection's listener, which then drives
            // onCambioConexion, onMensaje and onEstadoSincronizado.
            ConexionCotri.obtener(this).conectarServicio(this);
        } else {
            if (!esPanicoIniciado) guardarMarcaDisponible(this, true);
            // A repeat start only refreshes the notice and the GPS programming; it does not
            // reconnect.
            actualizarAvisoFijo();
            reconfigurarGpsSiCambioEstado();
        }

        // Solo se pide reinicio automático fuera del pánico y con ubicación "siempre" (Android 10+).
        return esPanicoIniciado
                || !tieneUbicacionSiempre(this)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? START_NOT_STICKY
                : START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors detenerInterno without stopForeground, because the system is already
        // destroying the service.
        detenerEscuchaGps();
        if (avisadorOfertas != null) avisadorOfertas.cerrar(null, "destroy");
        ConexionCotri.obtener(this).desconectarServicio();
        boolean estabaCorriendo = corriendo;
        corriendo = false;
        // Cleared only if still this object, so a destroy arriving late cannot erase a newer
        // instance.
        if (instanciaActiva == this) instanciaActiva = null;
        // Bridge listeners are notified only if detenerInterno had not already done so.
        if (estabaCorriendo) notificarPuenteServicio(false);
        httpExecutor.shutdown();
        super.onDestroy();
    }

    // ── reglas de negocio ─────────────────────────────────────────────────────────────────
    private void activarPanicoInterno(String panicId) {
        // Called on the thread that invoked iniciarPanico. Notice and GPS changes are posted to
        // the main thread.
        boolean estabaEnJornada = estadoConductor.debeSeguirCorriendoServicio();
        int seqInicial = SeguimientoVictimaPanico.seqInicialPorReloj(System.currentTimeMillis());
        boolean cambio = panicoVictima.iniciar(panicId, estabaEnJornada, seqInicial);
        // No change in the tracker means no change in the notice or the GPS.
        if (!cambio) return;
        mainHandler.post(() -> {
            actualizarAvisoFijo();
            reconfigurarGpsSiCambioEstado();
        });
    }

    private void terminarPanicoInterno() {
        boolean estabaEnJornada = estadoConductor.debeSeguirCorriendoServicio();
        // The tracker reports whether the panic ended and whether the service should stop with it.
        SeguimientoVictimaPanico.ResultadoTerminar terminado =
                panicoVictima.terminar(estabaEnJornada);
        if (!terminado.termino) return;
        mainHandler.post(() -> {
            // Re-checked on the main thread against the driver state at that moment. Staying alive
            // needs both a tracker that does not ask to stop and a driver still working.
            if (!terminado.debeDetenerServicio && estadoConductor.debeSeguirCorriendoServicio()) {
                actualizarAvisoFijo();
                reconfigurarGpsSiCambioEstado();
            } else {
                guardarMarcaDisponible(this, false);
                detenerInterno();
            }
        });
    }

    /** Apagado común: GPS off, pánico terminado, avisos cerrados, conexión off, foreground fuera. */
    private void detenerInterno() {
        detenerEscuchaGps();
        // Passing false tells the tracker the driver is no longer working, since the whole service
        // is going down.
        panicoVictima.terminar(false);
        if (avisadorOfertas != null) avisadorOfertas.cerrar(null, "stopped");
        ConexionCotri.obtener(this).desconectarServicio();
        boolean estabaCorriendo = corriendo;
        corriendo = false;
        try {
            // true also removes the fixed notice. Failures are ignored so that stopSelf still
            // runs.
            stopForeground(true);
        } catch (Throwable ignorado) {
        }
        stopSelf();
        // The bridge is notified only on a real running-to-stopped change, so repeated calls do
        // not announce twice.
        if (estabaCorriendo) notificarPuenteServicio(false);
    }

    /**
     * Botón NO_DISPONIBLE del aviso. Con carrera activa o pánico solo se refresca el aviso; si no,
     * se quita la marca, se avisa al servidor y se apaga el servicio.
     */
    private void alTocarBotonNoDisponible() {
        // With an active ride or panic, the button only rebuilds the notice, and the rebuilt
        // notice has no NO_DISPONIBLE button.
        if (estadoConductor.tieneCarreraActiva() || panicoVictima.estaActivo()) {
            actualizarAvisoFijo();
            return;
        }
        guardarMarcaDisponible(this, false);
        // The server is told the driver went offline on the executor thread. The Date header, when
        // present, updates the server clock.
        httpExecutor.execute(() -> {
            try {
                Request req = CotriHttp.buildHttpRequest(
                        CotriConfig.fromContext(getApplicationContext()),
                        "POST", "/api/driver/online", "{\"online\":false}");
                try (Response resp = CotriHttp.getClient().newCall(req).execute()) {
                    String date = resp.header("Date");
                    if (date != null) RelojServidor.observarCabeceraFecha(date);
                }
            } catch (Throwable ignorado) {
                // Aun sin respuesta del servidor, el servicio se apaga.
            }
            // Runs whether the request succeeded, failed or threw.
            mainHandler.post(this::detenerInterno);
        });
    }

    // ── GPS ───────────────────────────────────────────────────────────────────────────────
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Updates arrive on the main looper, because every registration below passes
            // Looper.getMainLooper().
            procesarUbicacionSistema(location);
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    private void procesarUbicacionSistema(Location location) {
        // Fixes that arrive after the service stopped are dropped.
        if (location == null) return;
        if (!corriendo) return;
        // Panic tracking sees every non-mocked fix before the FuenteGps filter, so the panic trail
        // does not depend on the cadence rules.
        if (!esUbicacionSimulada(location) && panicoVictima.estaActivo()) {
            Double precision = location.hasAccuracy()
                    ? (double) location.getAccuracy()
                    : null;
            long tiempo = RelojServidor.ahoraServidor();
            boolean conectado = ConexionCotri.obtener(this).estaConectado();
            // The same server-clock time is passed in both time positions. A null result means the
            // tracker has nothing to send yet.
            SeguimientoVictimaPanico.EnvioPunto punto = panicoVictima.registrarPunto(
                    location.getLatitude(),
                    location.getLongitude(),
                    precision,
                    tiempo,
                    conectado,
                    tiempo);
            if (punto != null) enviarPuntoPanicoAlServidor(punto);
        }

        // A missing accuracy is passed as NaN. FuenteGps decides, from provider, accuracy and
        // elapsed time, whether the fix continues; a rejected fix never reaches the bridge or the
        // server.
        double acc = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
        if (!fuenteGps.aceptar(location.getProvider(), acc, SystemClock.elapsedRealtime())) return;

        CadenciaGps.PuntoGps punto = convertirLocation(location);
        // Mocked or imprecise points do not move the anchor or the last valid point, but they
        // still reach the bridge below.
        if (!punto.simulada && punto.precisionM <= CadenciaGps.PRECISION_MAX_M) {
            // En movimiento si se desplazó ≥ 15 m (o la precisión, lo que sea mayor) desde el ancla;
            // deja de estarlo tras 60 s sin desplazamiento.
            if (anclaMovimiento == null) {
                anclaMovimiento = punto;
            } else {
                double despMetros = CadenciaGps.distanciaMetros(
                        anclaMovimiento.lat, anclaMovimiento.lng, punto.lat, punto.lng);
                // The threshold is the larger of 15 m and the fix accuracy. At 40 m accuracy a 22
                // m jump is not movement; at 8 m accuracy the threshold is 15 m and that jump
                // counts.
                double umbral = Math.max(15.0, punto.precisionM);
                if (despMetros >= umbral) {
                    enMovimientoReciente = true;
                    ultimoMovimientoMs = SystemClock.elapsedRealtime();
                    anclaMovimiento = punto;
                } else if (SystemClock.elapsedRealtime() - ultimoMovimientoMs > 60_000L) {
                    enMovimientoReciente = false;
                }
            }
            // Only points that pass the checks become the shared last point used by
            // obtenerUbicacionActual and the summary.
            ultimoPuntoValido = punto;
            ultimoPuntoMonotonicoMs = SystemClock.elapsedRealtime();
        }

        // Listeners receive every point accepted by FuenteGps, mocked ones included, with the
        // simulada flag set.
        notificarPuenteUbicacion(punto);

        // Server sending stops here for mocked points, or when EstadoConductor says the driver is
        // no longer working.
        if (punto.simulada || !estadoConductor.debeSeguirCorriendoServicio()) return;

        // Reprogramming runs first because the movement flag may just have changed the cadence
        // state.
        reconfigurarGpsSiCambioEstado();
        CadenciaGps.Estado estado = calcularEstadoCadencia();
        long ahora = RelojServidor.ahoraServidor();

        // Sin conexión: se guarda el punto para enviarlo al reconectar.
        ConexionCotri conexionApp = ConexionCotri.obtener(this);
        // While disconnected, the point is held by cadenciaGps. onCambioConexion later asks it for
        // a pending point.
        if (!conexionApp.estaConectado()) {
            cadenciaGps.guardarSinRed(punto, ahora);
            return;
        }

        // cadenciaGps decides from state, point and time whether this point is due.
        boolean permitir = cadenciaGps.evaluarEnvio(estado, punto, ahora);

        if (permitir) {
            enviarUbicacionAlServidor(punto);
        }
    }

    /**
     * Envía un punto del pánico. 401 cierra la sesión, 429 registra el límite y 404/409 fuerzan
     * verificar el pánico activo; un fallo de red se le informa al seguimiento.
     */
    private void enviarPuntoPanicoAlServidor(SeguimientoVictimaPanico.EnvioPunto punto) {
        // A 404 or 409 forces a check on the executor thread. That check queues its request behind
        // the current task.
        if (punto == null) return;
        httpExecutor.execute(() -> {
            try {
                Request req = CotriHttp.buildHttpRequest(
                        CotriConfig.fromContext(getApplicationContext()),
                        "POST",
                        "/api/panic/" + Uri.encode(punto.incidentId) + "/point",
                        punto.comoJson());
                try (Response res = CotriHttp.getClient().newCall(req).execute()) {
                    int codigo = res.code();
                    String date = res.header("Date");
                    if (date != null) RelojServidor.observarCabeceraFecha(date);
                    // The session handling runs on the main thread, and no other code is examined
                    // for this response.
                    if (codigo == 401) {
                        mainHandler.post(this::manejarSesionTerminada);
                        return;
                    }
                    if (codigo == 429) {
                        panicoVictima.registrar429(RelojServidor.ahoraServidor());
                        return;
                    }
                    if (codigo == 404 || codigo == 409) {
                        // Forced, so the 10 s spacing between checks does not apply.
                        verificarPanicoActivoEnServidor(true);
                    }
                }
            } catch (Exception e) {
                // Only Exception is caught. The unsent point goes back to the tracker.
                panicoVictima.alFallarEnvioPorRed(punto);
            }
        });
    }

    /**
     * Unforced variant, subject to COOLDOWN_VERIFICAR_PANICO_MS.
     */
    private void verificarPanicoActivoEnServidor() {
        verificarPanicoActivoEnServidor(false);
    }

    /** Consulta los pánicos activos en el servidor (con espera mínima entre consultas salvo forzado). */
    private void verificarPanicoActivoEnServidor(boolean forzado) {
        // Without an active panic, no request is made.
        if (!panicoVictima.estaActivo()) return;
        long ahora = RelojServidor.ahoraServidor();
        if (!forzado
                && ultimaVerificacionPanicoMs > 0
                && ahora - ultimaVerificacionPanicoMs < COOLDOWN_VERIFICAR_PANICO_MS) {
            return;
        }
        // Stamped before the request, so calls within the next 10 s skip even if this request
        // fails.
        ultimaVerificacionPanicoMs = ahora;
        httpExecutor.execute(() -> {
            try {
                Request req = CotriHttp.buildHttpRequest(
                        CotriConfig.fromContext(getApplicationContext()),
                        "GET",
                        "/api/panic/active",
                        null);
                try (Response res = CotriHttp.getClient().newCall(req).execute()) {
                    int codigo = res.code();
                    String date = res.header("Date");
                    if (date != null) RelojServidor.observarCabeceraFecha(date);
                    if (codigo == 401) {
                        mainHandler.post(this::manejarSesionTerminada);
                        return;
                    }
                    // A non-2xx response other than 401 leaves the panic state as it is.
                    if (codigo < 200 || codigo >= 300) return;
                    String cuerpo = res.body() != null ? res.body().string() : "";
                    // The tracker compares the server's list of active panics with the local
                    // panic, given whether the driver is still working.
                    SeguimientoVictimaPanico.ResultadoTerminar resultado =
                            panicoVictima.evaluarRespuestaActivas(
                                    cuerpo, estadoConductor.debeSeguirCorriendoServicio());
                    if (resultado.termino) {
                        mainHandler.post(() -> {
                            // Same keep-or-stop rule as terminarPanicoInterno, evaluated on the
                            // main thread.
                            if (!resultado.debeDetenerServicio && estadoConductor.debeSeguirCorriendoServicio()) {
                                actualizarAvisoFijo();
                                reconfigurarGpsSiCambioEstado();
                            } else {
                                guardarMarcaDisponible(this, false);
                                detenerInterno();
                            }
                        });
                    }
                }
            } catch (Exception ignorada) {
                // Con error de red se mantiene el pánico local.
            }
        });
    }

    /**
     * Envía un punto GPS a /api/driver/location. 401 cierra la sesión, 429 baja la cadencia y
     * una respuesta OK puede traer el rideStatus; un fallo de red guarda el punto para después.
     */
    private void enviarUbicacionAlServidor(CadenciaGps.PuntoGps punto) {
        // Mocked points are never sent. The counter grows before the network call, so failed sends
        // still count as sent.
        if (punto == null || punto.simulada) return;
        totalEnviados.incrementAndGet();
        // Locale.US forces dot decimals whatever the device locale. For example, lat -12.0464, lng
        // -77.0428, accuracy 7.34 and time 123456 give
        // {"lat":-12.046400,"lng":-77.042800,"accuracy":7.3,"recordedAt":123456}.
        String cuerpoJson = String.format(Locale.US,
                "{\"lat\":%.6f,\"lng\":%.6f,\"accuracy\":%.1f,\"recordedAt\":%d}",
                punto.lat,
                punto.lng,
                punto.precisionM,
                punto.tiempoMs);

        httpExecutor.execute(() -> {
            try {
                Request req = CotriHttp.buildHttpRequest(
                        CotriConfig.fromContext(getApplicationContext()),
                        "POST",
                        "/api/driver/location",
                        cuerpoJson);
                try (Response res = CotriHttp.getClient().newCall(req).execute()) {
                    int codigo = res.code();
                    String date = res.header("Date");
                    if (date != null) RelojServidor.observarCabeceraFecha(date);
                    // The body is read before the status is examined.
                    String cuerpo = (res.body() != null) ? res.body().string() : "";

                    if (codigo == 401) {
                        mainHandler.post(this::manejarSesionTerminada);
                    } else if (codigo == 429) {
                        cadenciaGps.registrar429(RelojServidor.ahoraServidor());
                    } else if (codigo >= 200 && codigo < 300) {
                        Map<String, Object> resp = JsonSimple.parseObjetoSeguro(cuerpo);
                        // Counted as accepted unless the body's "ignored" field reads as true, so
                        // an unparseable body still counts.
                        Boolean ignorado = resp != null ? JsonSimple.comoBooleano(resp.get("ignored")) : null;
                        if (!Boolean.TRUE.equals(ignorado)) totalAceptados.incrementAndGet();
                        if (resp != null && resp.containsKey("rideStatus")) {
                            String rideStatus = JsonSimple.comoTexto(resp.get("rideStatus"));
                            // The ride state before the update is captured, so a change in active
                            // ride can refresh the notice.
                            boolean habiaActiva = estadoConductor.tieneCarreraActiva();
                            estadoConductor.actualizarEstadoCarreraDesdeUbicacion(rideStatus);
                            if (habiaActiva != estadoConductor.tieneCarreraActiva()) {
                                mainHandler.post(this::actualizarAvisoFijo);
                            }
                            // Reprogramming is posted whenever the server returns a rideStatus. It
                            // only re-registers GPS if the state actually changed.
                            mainHandler.post(this::reconfigurarGpsSiCambioEstado);
                        }
                    }
                }
            } catch (Exception e) {
                // On a network failure the point is kept for the next connection instead of being
                // dropped.
                cadenciaGps.guardarSinRed(punto, RelojServidor.ahoraServidor());
            }
        });
    }

    /** Estado de cadencia según la carrera y el movimiento reciente. */
    private CadenciaGps.Estado calcularEstadoCadencia() {
        // Combines the ride state from EstadoConductor with the movement flag kept by
        // procesarUbicacionSistema.
        return CadenciaGps.estadoSegunCarrera(estadoConductor.estadoCarrera(), enMovimientoReciente);
    }

    /** Recalcula el intervalo con el estado actual; solo reprograma el GPS si cambió. */
    private void reconfigurarGpsSiCambioEstado() {
        if (!corriendo || locationManager == null) {
            return;
        }
        boolean modoPanico = panicoVictima.estaActivo();
        boolean enPrimerPlano = VisibilidadApp.estaEnPrimerPlano();
        CadenciaGps.Estado nuevo = calcularEstadoCadencia();
        // GPS is re-registered only when one of these changes: the cadence state, the panic mode
        // or the foreground flag.
        if (nuevo == estadoGpsActual && modoPanico == gpsEnModoPanico && enPrimerPlano == gpsConPantalla) {
            return;
        }
        estadoGpsActual = nuevo;
        gpsEnModoPanico = modoPanico;
        gpsConPantalla = enPrimerPlano;
        // Pánico o primer plano: como mucho 2 s; si no, el intervalo del estado de cadencia.
        final long baseGpsMs = modoPanico ? INTERVALO_CON_PANTALLA_MS : nuevo.intervaloGpsMs();
        final long intervaloGpsMs = enPrimerPlano
                ? Math.min(baseGpsMs, INTERVALO_CON_PANTALLA_MS)
                : baseGpsMs;

        // The fields above are updated before posting, so a second call made before this runs sees
        // the new values and returns.
        mainHandler.post(() -> {
            if (!corriendo || locationManager == null) {
                return;
            }
            try {
                // Existing registrations are removed first so the listener is not registered twice
                // per provider.
                locationManager.removeUpdates(locationListener);
                List<String> providers = locationManager.getAllProviders();
                String[] candidatos = {
                        LocationManager.FUSED_PROVIDER,
                        LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER
                };
                // Every present provider is registered with the same listener, whether or not it
                // is enabled. Which fixes are used is left to fuenteGps.aceptar.
                for (String provider : candidatos) {
                    if (providers == null || !providers.contains(provider)) {
                        continue;
                    }
                    try {
                        locationManager.requestLocationUpdates(
                                provider,
                                intervaloGpsMs,
                                0f,
                                locationListener,
                                Looper.getMainLooper());
                    } catch (Throwable ignorado) {
                        // El fallo de un proveedor no impide registrar los demás.
                    }
                }
            } catch (SecurityException ignorado) {
                // Sin permiso de ubicación no se registra el GPS.
            }
        });
    }

    private void detenerEscuchaGps() {
        // Resetting the recorded state forces the next reconfiguration to register again.
        estadoGpsActual = null;
        gpsEnModoPanico = false;
        gpsConPantalla = false;
        // With the anchor cleared, the next start's first accepted point becomes the new anchor.
        anclaMovimiento = null; // se vuelve a sembrar con la primera ubicación del próximo arranque.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Throwable ignorado) {
                // ya estaba apagado.
            }
        }
    }

    // ── ConexionCotri.OyenteServicio ──────────────────────────────────────────────────────
    @Override
    public void onCambioConexion(boolean conectado) {
        // Only a new connection while the service is running triggers the catch-up below.
        if (!conectado || !corriendo) return;
        long ahora = RelojServidor.ahoraServidor();
        if (panicoVictima.estaActivo()) {
            // A pending panic point is sent first, then the server's active panics are checked,
            // subject to the cooldown.
            SeguimientoVictimaPanico.EnvioPunto punto =
                    panicoVictima.tomarPendienteListo(true, ahora);
            if (punto != null) enviarPuntoPanicoAlServidor(punto);
            verificarPanicoActivoEnServidor();
        }
        // Regular points are sent only while the driver is still working.
        if (!estadoConductor.debeSeguirCorriendoServicio()) return;
        CadenciaGps.Estado estado = calcularEstadoCadencia();
        // cadenciaGps hands back at most one buffered point for the current state and time.
        CadenciaGps.PuntoGps punto = cadenciaGps.tomarPendienteParaEnviar(estado, ahora);
        if (punto != null) enviarUbicacionAlServidor(punto);
    }

    /**
     * Mensaje del servidor: actualiza el pánico propio, las alertas de pánico de otros, el estado
     * del conductor y los avisos de ofertas.
     */
    @Override
    public void onMensaje(MensajeServidor mensaje, String raw) {
        // Messages after stopping, null messages or messages marked invalid are ignored.
        if (!corriendo || mensaje == null || !mensaje.valido) return;

        // Pánico propio: el servidor puede cerrarlo o actualizarlo.
        if (panicoVictima.estaActivo()
                && ("PANIC_CLOSED".equals(mensaje.tipo) || "PANIC_UPDATED".equals(mensaje.tipo))) {
            // The tracker decides from the message whether the local panic ended, given whether
            // the driver is still working.
            SeguimientoVictimaPanico.ResultadoTerminar resultado =
                    panicoVictima.evaluarMensajeServidor(
                            mensaje, estadoConductor.debeSeguirCorriendoServicio());
            if (resultado.termino) {
                mainHandler.post(() -> {
                    if (!resultado.debeDetenerServicio && estadoConductor.debeSeguirCorriendoServicio()) {
                        actualizarAvisoFijo();
                        reconfigurarGpsSiCambioEstado();
                    } else {
                        guardarMarcaDisponible(this, false);
                        detenerInterno();
                    }
                });
            }
        }

        // Alertas de pánico de otros conductores.
        if ("PANIC_ALERT".equals(mensaje.tipo)) {
            final AlertaPanicoActiva.IncidentePanico incidente = AlertaPanicoActiva.leerMensaje(mensaje);
            // Incidents marked mine are not shown as alerts here.
            if (incidente != null && !incidente.mine) {
                mainHandler.post(() -> AlertaPanico.mostrar(this, incidente));
            }
        } else if ("PANIC_UPDATED".equals(mensaje.tipo)) {
            final AlertaPanicoActiva.IncidentePanico incidente = AlertaPanicoActiva.leerMensaje(mensaje);
            if (incidente != null && !incidente.mine) {
                mainHandler.post(() -> AlertaPanico.actualizar(this, incidente));
            }
        } else if ("PANIC_CLOSED".equals(mensaje.tipo)) {
            final Map<String, Object> datos = mensaje.datos;
            // Closing is passed the raw data whether or not the incident was the driver's own.
            mainHandler.post(() -> AlertaPanico.cerrar(this, datos));
        }

        // State is captured before aplicarMensaje so ride and offer transitions can be detected
        // afterwards.
        boolean habiaActiva = estadoConductor.tieneCarreraActiva();
        EstadoConductor.Oferta ofertaAntes = estadoConductor.ofertaSonando();
        estadoConductor.aplicarMensaje(mensaje);

        if ("OFFER".equals(mensaje.tipo)) {
            // Read after aplicarMensaje, so the offer shown is the one the message made ring.
            EstadoConductor.Oferta oferta = estadoConductor.ofertaSonando();
            if (oferta != null && avisadorOfertas != null) {
                mainHandler.post(() -> avisadorOfertas.mostrar(oferta));
            }
        } else if ("OFFER_CLOSED".equals(mensaje.tipo)) {
            // The server's reason is passed along when the offer notice is closed.
            String closedId = JsonSimple.comoTexto(mensaje.datos.get("rideId"));
            String motivo = JsonSimple.comoTexto(mensaje.datos.get("reason"));
            if (avisadorOfertas != null) {
                mainHandler.post(() -> avisadorOfertas.cerrar(closedId, motivo));
            }
        } else if ("RIDE_UPDATED".equals(mensaje.tipo)
                && ofertaAntes != null
                && estadoConductor.ofertaSonando() == null
                && avisadorOfertas != null) {
            // A ride update that silenced the ringing offer closes that offer's notice.
            mainHandler.post(() -> avisadorOfertas.cerrar(ofertaAntes.rideId, "ride_updated"));
        }

        boolean habiaActivaDespues = estadoConductor.tieneCarreraActiva();
        if (habiaActiva != habiaActivaDespues) {
            // The notice changes only when the active-ride state flipped.
            mainHandler.post(this::actualizarAvisoFijo);
        }
        // Posted for every message; it only re-registers GPS if the cadence inputs changed.
        mainHandler.post(this::reconfigurarGpsSiCambioEstado);
        if (estadoConductor.consumirRequiereRefrescar()) {
            // A new state request is sent when EstadoConductor asks for a refresh after applying
            // the message.
            ConexionCotri.obtener(this).pedirEstadoConductorAsync();
        }
        // El servidor dejó al conductor sin jornada: se apaga salvo que haya pánico activo.
        if ("SYSTEM_STATUS".equals(mensaje.tipo) && !estadoConductor.debeSeguirCorriendoServicio()) {
            // The flag is cleared even when a panic keeps the service running.
            guardarMarcaDisponible(this, false);
            if (panicoVictima.estaActivo()) {
                mainHandler.post(this::actualizarAvisoFijo);
                mainHandler.post(this::reconfigurarGpsSiCambioEstado);
            } else {
                mainHandler.post(this::detenerInterno);
            }
        }
    }

    /** Estado del conductor recibido del servidor. */
    @Override
    public void onEstadoSincronizado(int codigo, String cuerpo) {
        if (!corriendo) return;
        // A 401 on the state request ends the session like the HTTP paths do.
        if (codigo == 401) {
            mainHandler.post(this::manejarSesionTerminada);
            return;
        }
        if (codigo < 200 || codigo >= 300) return;
        boolean habiaActiva = estadoConductor.tieneCarreraActiva();
        // A body that EstadoConductor does not accept changes nothing further.
        if (!estadoConductor.aplicarEstadoServidor(cuerpo)) return;
        if (panicoVictima.estaActivo()) {
            verificarPanicoActivoEnServidor();
        }
        // Same rule as SYSTEM_STATUS: off duty means the service stops unless a panic is active.
        if (!estadoConductor.debeSeguirCorriendoServicio()) {
            guardarMarcaDisponible(this, false);
            if (panicoVictima.estaActivo()) {
                mainHandler.post(this::actualizarAvisoFijo);
                mainHandler.post(this::reconfigurarGpsSiCambioEstado);
            } else {
                mainHandler.post(this::detenerInterno);
            }
            return;
        }
        // Tells the tracker the driver is available, which matters when the panic later ends.
        panicoVictima.marcarConductorDisponible(true);
        final EstadoConductor.Oferta oferta = estadoConductor.ofertaSonando();
        // The offer notice is made to match the synced state, shown if an offer is ringing and
        // closed otherwise.
        if (oferta != null && avisadorOfertas != null) {
            mainHandler.post(() -> avisadorOfertas.mostrar(oferta));
        } else if (oferta == null && avisadorOfertas != null) {
            mainHandler.post(() -> avisadorOfertas.cerrar(null, "state_sync"));
        }
        if (habiaActiva != estadoConductor.tieneCarreraActiva()) {
            mainHandler.post(this::actualizarAvisoFijo);
        }
        mainHandler.post(this::reconfigurarGpsSiCambioEstado);
    }

    @Override
    public void onSesionTerminada(int codigo) {
        // The code is not used. Handling always runs on the main thread.
        mainHandler.post(this::manejarSesionTerminada);
    }

    /** Sesión terminada: quita la marca, avisa al conductor y apaga el servicio. */
    private void manejarSesionTerminada() {
        // Clears the flag, then shows the notice, then stops, so a restart in the background will
        // not resume a dead session.
        guardarMarcaDisponible(this, false);
        mostrarAvisoSesionTerminada();
        detenerInterno();
    }

    // ── helpers ───────────────────────────────────────────────────────────────────────────
    /** Canal del aviso FIJO: silencioso, sin vibración, sin badge. */
    private void asegurarCanalServicio() {
        // Created only once. An existing channel is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CANAL_SERVICIO_ID) != null) return;
        NotificationChannel canal = new NotificationChannel(
                CANAL_SERVICIO_ID,
                getString(R.string.canal_servicio_nombre),
                NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Estado del conductor cuando está DISPONIBLE o en carrera");
        canal.setSound(null, null);
        canal.enableVibration(false);
        canal.setShowBadge(false);
        nm.createNotificationChannel(canal);
    }

    /** Aviso fijo: disponible, en carrera o pánico discreto. */
    private Notification construirAvisoFijo() {
        // The discreet panic text is used when the panic started the service on its own, or when
        // the driver is no longer working.
        boolean soloPanico = panicoVictima.estaActivo()
                && (panicoVictima.fueIniciadoSoloPorPanico()
                || !estadoConductor.debeSeguirCorriendoServicio());
        boolean enCarrera = estadoConductor.tieneCarreraActiva();
        String titulo;
        String texto;
        if (soloPanico) {
            titulo = getString(R.string.aviso_panico_discreto_titulo);
            texto = getString(R.string.aviso_panico_discreto_texto);
        } else {
            titulo = getString(enCarrera
                    ? R.string.aviso_en_carrera_titulo : R.string.aviso_disponible_titulo);
            texto = getString(enCarrera
                    ? R.string.aviso_en_carrera_texto : R.string.aviso_disponible_texto);
        }

        // Tocar el aviso abre la app.
        Intent abrirApp = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        abrirApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        PendingIntent abrirPI = PendingIntent.getActivity(
                this, ID_AVISO_FIJO, abrirApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing keeps the notice from being swiped away. setOnlyAlertOnce and setSilent keep
        // repeated refreshes from making sound.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_SERVICIO_ID)
                .setSmallIcon(R.drawable.ic_aviso_moto)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(abrirPI);

        // El botón NO_DISPONIBLE solo se ofrece sin carrera activa y sin pánico.
        if (!enCarrera && !panicoVictima.estaActivo()) {
            Intent nd = new Intent(this, ServicioDisponible.class);
            nd.setAction(ACCION_NO_DISPONIBLE);
            // The request code ID_AVISO_FIJO + 10 keeps this service PendingIntent separate from
            // the content intent.
            PendingIntent ndPI = PendingIntent.getService(
                    this, ID_AVISO_FIJO + 10, nd,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(0, getString(R.string.boton_no_disponible), ndPI);
        }

        return b.build();
    }

    /** Refresca el aviso fijo si el servicio sigue corriendo. */
    private void actualizarAvisoFijo() {
        // After stopping, the notice is not posted again, so a late refresh cannot bring it back.
        if (!corriendo) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_AVISO_FIJO, construirAvisoFijo());
    }

    /** Aviso de sesión terminada; al tocarlo se abre la app. */
    private void mostrarAvisoSesionTerminada() {
        // On API 33 and up, nothing is shown without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is ensured here too, because the notice can be built when the service
        // channel may not exist yet.
        asegurarCanalServicio();

        Intent abrirApp = new Intent(this, MainActivity.class);
        abrirApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                this, ID_AVISO_SESION, abrirApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_SERVICIO_ID)
                .setSmallIcon(R.drawable.ic_aviso_moto)
                .setContentTitle("MotoRed")
                .setContentText(getString(R.string.aviso_sesion_terminada))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // A separate id keeps this notice visible after stopForeground removes the fixed one.
        nm.notify(ID_AVISO_SESION, b.build());
    }

    // ── puente ────────────────────────────────────────────────────────────────────────────
    /** Envía el punto a todos los oyentes del puente; un oyente que falla no afecta a los demás. */
    private static void notificarPuenteUbicacion(CadenciaGps.PuntoGps punto) {
        // Runs on the calling thread, which for location updates is the main looper. A listener
        // that throws is skipped.
        for (OyentePuente o : oyentesPuente) {
            try {
                o.onUbicacion(punto.lat, punto.lng, punto.precisionM, punto.tiempoMs, punto.simulada);
            } catch (Throwable ignorado) {
            }
        }
    }

    /** Avisa a los oyentes del puente si el servicio arrancó o se detuvo. */
    private static void notificarPuenteServicio(boolean activo) {
        // Called on start, on detenerInterno and on onDestroy, only when corriendo actually
        // changed.
        for (OyentePuente o : oyentesPuente) {
            try {
                o.onServicio(activo);
            } catch (Throwable ignorado) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // servicio arrancado, no enlazado.
    }

    /**
     * Bridge callbacks run on the thread of the notifier. Implementations should return quickly,
     * because the GPS path waits for them.
     */
    public interface OyentePuente {
        void onServicio(boolean activo);

        void onUbicacion(double lat, double lng, double precisionM, long tiempoMs, boolean simulada);
    }
}
