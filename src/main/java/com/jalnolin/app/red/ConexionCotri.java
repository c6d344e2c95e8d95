/*
 * Keeps one shared WebSocket to the server open for as long as the screen side or the service side
 * is registered, and passes its events to whichever listeners are active. Connecting either side
 * opens the socket on a background executor unless it is already open or opening; disconnecting
 * both sides closes it. A main-thread handler runs the ping loop and the backoff retries, and
 * these are started or cancelled as the socket opens and closes. alAbrirSocket, alRecibirMensaje
 * and alCerrarSocket first check that their socket is still socketActivo, so events from a
 * replaced or closed socket are dropped. Listeners are called from snapshots taken under the lock,
 * outside it.
 */
package com.jalnolin.app.red;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalnolin.app.logica.MensajeServidor;
import com.jalnolin.app.logica.Reintentos;
import com.jalnolin.app.logica.RelojServidor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Un ÚNICO WebSocket hacia el servidor que comparten la pantalla y el
 * servicio.
 *
 * Dos interlocutores registran oyente:
 *   · OyentePantalla: recibe apertura, mensajes y cierre del socket.
 *   · OyenteServicio: recibe los mensajes válidos, los cambios de conexión,
 *     la sesión caída (401 / 4001) y el estado del conductor por REST.
 *
 * Al abrirse, si el servicio está activo, pide el estado del conductor por
 * REST. Reconecta con backoff ante un corte y al volver la red.
 */
public final class ConexionCotri {

    public interface OyentePantalla {
        void onAbierto(String idPantalla);
        void onMensaje(String idPantalla, String texto);
        void onCerrado(String idPantalla, int codigo, String razon);
    }

    public interface OyenteServicio {
        void onMensaje(MensajeServidor mensaje, String texto);
        void onCambioConexion(boolean conectado);
        void onSesionTerminada(int codigo);
        /** Respuesta del REST de estado del conductor. */
        void onEstadoSincronizado(int codigo, String cuerpo);
    }

    /**
     * The two limits work together: with a ping every 25 s, the 45 s limit is crossed at the
     * second tick that has no message. For example, with the last message at 0, the tick at 25 s
     * sees 25 s and sends a ping, and the tick at 50 s sees 50 s and forces a reconnection.
     */
    private static final long INTERVALO_PING_MS = 25_000L;
    private static final long TIMEOUT_SILENCIO_MS = 45_000L;

    /**
     * volatile so the double-checked creation in obtener publishes a fully built instance.
     */
    private static volatile ConexionCotri instancia;

    private final Context appContext;
    /**
     * Pings, retries and the re-notifications in conectarPantalla and conectarServicio run on the
     * main looper. Socket callbacks and REST replies do not, so listeners are called on both kinds
     * of thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Reintentos reintentos = new Reintentos();

    private CotriConfig configCache;
    /**
     * Current socket. Stale callbacks are recognised by comparing against it, so it is set to null
     * before any deliberate close or cancel.
     */
    private WebSocket socketActivo;
    /**
     * True from the moment an open is queued until the socket opens, fails or is abandoned; it
     * stops a second open from starting in parallel.
     */
    private boolean abriendo = false;
    private boolean conectado = false;
    /**
     * Elapsed-realtime of the last open or received message, compared with TIMEOUT_SILENCIO_MS by
     * estaConectado, conectarPantalla and the ping loop.
     */
    private long ultimoMensajeMs = 0L;
    private Runnable tareaPing;
    private Runnable tareaReintento;

    private boolean pantallaActiva = false;
    private String idPantalla = "";
    private OyentePantalla oyentePantalla;

    private boolean servicioActivo = false;
    private OyenteServicio oyenteServicio;

    private boolean redRegistrada = false;

    private ConexionCotri(Context context) {
        this.appContext = context.getApplicationContext();
        registrarRedSiHaceFalta();
    }

    /**
     * Double-checked creation: only the first caller's context is used, reduced to the application
     * context, and later context arguments are ignored.
     */
    public static ConexionCotri obtener(Context context) {
        if (instancia == null) {
            synchronized (ConexionCotri.class) {
                if (instancia == null) instancia = new ConexionCotri(context);
            }
        }
        return instancia;
    }

    // ----------------------- Pantalla (alerta) -----------------------

    public synchronized void conectarPantalla(String id, OyentePantalla oyente) {
        this.idPantalla = id == null ? "" : id;
        this.oyentePantalla = oyente;
        this.pantallaActiva = true;
        registrarRedSiHaceFalta();
        long ahora = SystemClock.elapsedRealtime();
        // With a live socket, the screen is not reconnected but told again that the socket is
        // open, unless the socket has been silent for too long.
        if (conectado && socketActivo != null) {
            // Un socket sin mensajes durante demasiado tiempo se da por
            // muerto y se fuerza la reconexión.
            if (ahora - ultimoMensajeMs > TIMEOUT_SILENCIO_MS) {
                forzarReconexion();
                return;
            }
            final String id2 = idPantalla;
            final OyentePantalla oy = oyentePantalla;
            final WebSocket ws = socketActivo;
            if (oy != null) {
                // Posted to the main handler so the listener and the send run after this lock is
                // released.
                handler.post(() -> {
                    oy.onAbierto(id2);
                    // Ping inmediato, sin esperar a la siguiente vuelta.
                    try { ws.send("ping"); } catch (Throwable ignored) {}
                });
            }
            return;
        }
        // An explicit connect resets the backoff and drops any pending retry, so the open is
        // attempted at once.
        cancelarReintento();
        reintentos.reiniciar();
        abrirSocketSiCorresponde();
    }

    public synchronized void desconectarPantalla(String id) {
        // A null id always disconnects. A non-matching id is ignored, so a late disconnect from an
        // earlier screen does not detach the current one.
        if (id != null && !id.equals(idPantalla)) return;
        pantallaActiva = false;
        idPantalla = "";
        oyentePantalla = null;
        cerrarSiNadieLoUsa();
    }

    // ----------------------- Servicio -----------------------

    public synchronized void conectarServicio(OyenteServicio oyente) {
        this.oyenteServicio = oyente;
        this.servicioActivo = true;
        registrarRedSiHaceFalta();
        if (conectado && socketActivo != null) {
            // As with the screen, a service joining an open socket is told it is connected and
            // resyncs driver state; this path has no silence check.
            if (oyente != null) handler.post(() -> oyente.onCambioConexion(true));
            pedirEstadoConductorAsync();
            return;
        }
        cancelarReintento();
        reintentos.reiniciar();
        abrirSocketSiCorresponde();
    }

    public synchronized void desconectarServicio() {
        servicioActivo = false;
        oyenteServicio = null;
        cerrarSiNadieLoUsa();
    }

    public synchronized boolean estaConectado() {
        // Openness alone is not enough. For example, with the last message at 100000 ms and now at
        // 146000 ms, the gap is 46000 > 45000, so the result is false.
        return conectado && socketActivo != null
                && SystemClock.elapsedRealtime() - ultimoMensajeMs <= TIMEOUT_SILENCIO_MS;
    }

    // ----------------------- Estado por REST -----------------------

    /** GET /api/driver/state en hilo de fondo; el resultado al oyente. */
    public void pedirEstadoConductorAsync() {
        // Runs on the executor and calls the service listener from that thread. Any exception,
        // including a network failure, is swallowed, so in that case the listener gets no
        // callback.
        executor.execute(() -> {
            try {
                CotriConfig cfg = obtenerConfig();
                Request request = CotriHttp.buildHttpRequest(cfg, "GET", "/api/driver/state", null);
                try (Response response = CotriHttp.getClient().newCall(request).execute()) {
                    int codigo = response.code();
                    String fecha = response.header("Date");
                    if (fecha != null) RelojServidor.observarCabeceraFecha(fecha);
                    String cuerpo = response.body() != null ? response.body().string() : "";
                    OyenteServicio oy;
                    // The listener is read at reply time, so a service that disconnected during
                    // the request gets no callback.
                    synchronized (this) { oy = oyenteServicio; }
                    if (oy != null) {
                        // Only 401 is reported as session end; every other status, errors
                        // included, goes to onEstadoSincronizado with the body.
                        if (codigo == 401) oy.onSesionTerminada(401);
                        else oy.onEstadoSincronizado(codigo, cuerpo);
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    // ----------------------- Ciclo interno -----------------------

    /** Vive mientras lo usa la pantalla o el servicio. */
    private synchronized boolean debeVivir() {
        return pantallaActiva || servicioActivo;
    }

    private synchronized void cerrarSiNadieLoUsa() {
        if (debeVivir()) return;
        cancelarPing();
        cancelarReintento();
        abriendo = false;
        conectado = false;
        // Nulling first makes callbacks from the closing socket fail the identity check, so this
        // close schedules no retry and notifies no listener.
        WebSocket ws = socketActivo;
        socketActivo = null;
        if (ws != null) {
            // 1000 is the WebSocket normal-closure code.
            try { ws.close(1000, "idle"); } catch (Throwable ignored) {}
        }
    }

    private synchronized void forzarReconexion() {
        cancelarPing();
        cancelarReintento();
        abriendo = false;
        conectado = false;
        WebSocket ws = socketActivo;
        socketActivo = null;
        if (ws != null) {
            // cancel drops the connection at once instead of waiting for a close handshake with a
            // server that is presumed dead.
            try { ws.cancel(); } catch (Throwable ignored) {}
        }
        // Reopens immediately, with no backoff delay.
        abrirSocketSiCorresponde();
    }

    private synchronized void abrirSocketSiCorresponde() {
        // One open at a time, and none while connected or while no side needs the connection.
        if (!debeVivir() || conectado || abriendo) return;
        abriendo = true;
        executor.execute(() -> {
            try {
                CotriConfig cfg = obtenerConfig();
                final Request request = CotriHttp.buildWebSocketRequest(cfg);
                // The assignment happens under the lock, and each handler takes the same lock
                // before comparing sockets, so an early onOpen waits until socketActivo holds this
                // socket. The recheck catches both sides disconnecting while the config and
                // request were being built.
                synchronized (this) {
                    if (!debeVivir()) { abriendo = false; return; }
                    final AtomicBoolean cierreNotificado = new AtomicBoolean(false);
                    socketActivo = CotriHttp.getClient().newWebSocket(request, new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            if (response != null) {
                                String fecha = response.header("Date");
                                if (fecha != null) RelojServidor.observarCabeceraFecha(fecha);
                            }
                            alAbrirSocket(webSocket);
                        }
                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            alRecibirMensaje(webSocket, text);
                        }
                        @Override
                        public void onClosing(WebSocket webSocket, int codigo, String razon) {
                            // Replies to the server's close so the closing handshake completes.
                            try { webSocket.close(codigo, razon); } catch (Throwable ignored) {}
                            alCerrarSocket(webSocket, codigo, razon, cierreNotificado);
                        }
                        @Override
                        public void onClosed(WebSocket webSocket, int codigo, String razon) {
                            alCerrarSocket(webSocket, codigo, razon, cierreNotificado);
                        }
                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            // A 401 handshake response becomes 4001, the same code a server close
                            // uses for a dead session; other failures use 1006, the standard
                            // abnormal-closure code.
                            int codigo = response != null && response.code() == 401 ? 4001 : 1006;
                            alCerrarSocket(webSocket, codigo, "failure", cierreNotificado);
                        }
                    });
                }
            } catch (Exception e) {
                // A failure to load the config or build the request counts as a disconnect and is
                // retried with backoff.
                synchronized (this) {
                    abriendo = false;
                    programarReintento(SystemClock.elapsedRealtime());
                }
            }
        });
    }

    private void alAbrirSocket(WebSocket webSocket) {
        final OyentePantalla oyP; final OyenteServicio oyS; final String idP;
        final boolean servicioVivo;
        synchronized (this) {
            if (webSocket != socketActivo) return;
            long ahora = SystemClock.elapsedRealtime();
            abriendo = false;
            conectado = true;
            ultimoMensajeMs = ahora;
            reintentos.marcarConectado(ahora);
            iniciarPing();
            oyP = pantallaActiva ? oyentePantalla : null;
            idP = idPantalla;
            servicioVivo = servicioActivo;
            oyS = servicioVivo ? oyenteServicio : null;
        }
        // Listeners run on the socket's callback thread, outside the lock.
        if (oyP != null) oyP.onAbierto(idP);
        if (oyS != null) oyS.onCambioConexion(true);
        // Every open, reconnects included, resyncs driver state by REST while the service is
        // active.
        if (servicioVivo) pedirEstadoConductorAsync();
    }

    private void alRecibirMensaje(WebSocket webSocket, String text) {
        final OyentePantalla oyP; final OyenteServicio oyS; final String idP;
        synchronized (this) {
            if (webSocket != socketActivo) return;
            // Any message, including a reply to a ping, counts as a sign of life for the silence
            // check.
            ultimoMensajeMs = SystemClock.elapsedRealtime();
            oyP = pantallaActiva ? oyentePantalla : null;
            idP = idPantalla;
            oyS = servicioActivo ? oyenteServicio : null;
        }
        MensajeServidor mensaje = MensajeServidor.leer(text);
        if (mensaje.en != null) RelojServidor.observarHoraServidor(mensaje.en);
        // The screen gets every raw text; the service gets only messages that MensajeServidor.leer
        // marks valid.
        if (oyP != null) oyP.onMensaje(idP, text != null ? text : "");
        if (oyS != null && mensaje.valido) oyS.onMensaje(mensaje, text != null ? text : "");
    }

    private void alCerrarSocket(WebSocket webSocket,
                                int codigo, String razon, AtomicBoolean cierreNotificado) {
        final boolean autenticacion = codigo == 4001;
        final OyentePantalla oyP; final OyenteServicio oyS; final String idP;
        synchronized (this) {
            if (webSocket != socketActivo) return;
            socketActivo = null;
            abriendo = false;
            conectado = false;
            cancelarPing();
            long ahora = SystemClock.elapsedRealtime();
            oyP = pantallaActiva ? oyentePantalla : null;
            idP = idPantalla;
            oyS = servicioActivo ? oyenteServicio : null;
            // 4001 means the session is over, so no retry is scheduled. Other codes retry while a
            // side still uses the connection.
            if (autenticacion) {
                reintentos.marcarDesconectado(ahora);
            } else if (debeVivir()) {
                programarReintento(ahora);
            } else {
                reintentos.marcarDesconectado(ahora);
            }
        }
        // Se notifica una sola vez por socket, aunque lleguen varios avisos
        // de cierre.
        if (cierreNotificado.compareAndSet(false, true)) {
            if (oyP != null) oyP.onCerrado(idP, codigo, razon != null ? razon : "");
            if (oyS != null) {
                oyS.onCambioConexion(false);
                if (autenticacion) oyS.onSesionTerminada(4001);
            }
        }
    }

    private synchronized void iniciarPing() {
        // Cancels first, so each instance runs at most one ping loop.
        cancelarPing();
        tareaPing = new Runnable() {
            @Override public void run() {
                long ahora = SystemClock.elapsedRealtime();
                WebSocket ws;
                synchronized (ConexionCotri.this) {
                    if (!conectado || socketActivo == null) return;
                    // Silencio largo = socket muerto: se fuerza la reconexión.
                    if (ahora - ultimoMensajeMs > TIMEOUT_SILENCIO_MS) {
                        forzarReconexion();
                        return;
                    }
                    ws = socketActivo;
                    // The task reposts itself before sending. cancelarPing removes that same
                    // Runnable, which stops the loop.
                    handler.postDelayed(this, INTERVALO_PING_MS);
                }
                if (ws != null) {
                    try { ws.send("ping"); } catch (Throwable ignored) {}
                }
            }
        };
        // First tick after 100 ms, then every INTERVALO_PING_MS.
        handler.postDelayed(tareaPing, 100L);
    }

    private synchronized void cancelarPing() {
        if (tareaPing != null) {
            handler.removeCallbacks(tareaPing);
            tareaPing = null;
        }
    }

    private synchronized void programarReintento(long ahora) {
        cancelarReintento();
        // When no side needs the connection, only the disconnect is recorded and nothing is
        // scheduled.
        if (!debeVivir()) {
            reintentos.marcarDesconectado(ahora);
            return;
        }
        long espera = reintentos.siguienteEsperaMsAlDesconectar(ahora);
        tareaReintento = () -> {
            synchronized (ConexionCotri.this) {
                // Cleared before opening, so a later cancelarReintento does not try to remove a
                // task that is already running.
                tareaReintento = null;
                abrirSocketSiCorresponde();
            }
        };
        handler.postDelayed(tareaReintento, espera);
    }

    private synchronized void cancelarReintento() {
        if (tareaReintento != null) {
            handler.removeCallbacks(tareaReintento);
            tareaReintento = null;
        }
    }

    /**
     * Called from the constructor and from both connect methods. A failed registration leaves
     * redRegistrada false, so the next call tries again.
     */
    private synchronized void registrarRedSiHaceFalta() {
        if (redRegistrada) return;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    synchronized (ConexionCotri.this) {
                        // Acts only when idle and needed: a returning network skips the remaining
                        // backoff and opens at once.
                        if (!debeVivir() || conectado || abriendo) return;
                        cancelarReintento();
                        reintentos.reiniciar();
                        abrirSocketSiCorresponde();
                    }
                }
            });
            redRegistrada = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lock-free fast path once cached. The first load passes its version to
     * CotriHttp.setAppVersion before caching, and a load that throws is tried again on the next
     * call.
     */
    private CotriConfig obtenerConfig() throws Exception {
        CotriConfig actual = configCache;
        if (actual != null) return actual;
        synchronized (this) {
            if (configCache == null) {
                CotriConfig nueva = CotriConfig.fromContext(appContext);
                CotriHttp.setAppVersion(nueva.version);
                configCache = nueva;
            }
            return configCache;
        }
    }
}
