/*
 * Imitates the app's backend for tests with okhttp's MockWebServer over HTTPS, keeping one
 * driver's sessions, offers, ride, locations, panic incidents and published update in memory under
 * this object's monitor. iniciar must come first: it reuses or makes a per-JVM localhost
 * certificate held in a system property, writes a PKCS12 trust store and points the javax.net.ssl
 * trust properties at it, then starts serving with itself as dispatcher. dispatch logs every
 * request, answers 401 without a known session cookie, upgrades WebSocket requests and routes the
 * rest by method and path in atender. The public test methods change the state and queue pushes
 * through emitir on one single-thread sender, so pushes and socket closes leave in order, some
 * after a delay. detener closes open sockets and stops the sender and the server.
 */
package com.jalnolin.app.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * STAND-IN for the app's backend (the real server can't be had here). It serves, over HTTPS on
 * https://localhost:8443 (the apiOrigin of app-config.json), the REST calls and the WebSocket that
 * the app makes, on in-memory state: one driver, their sessions, offers, ride, locations, panic
 * incidents and the published update. What other parties do (a dispatcher offering a ride, another
 * driver pressing panic, the web logging in, publishing an update, ending the session, switching
 * the system off) are plain Java calls for tests and the README start.
 * Built on okhttp's mockwebserver and okhttp-tls; the certificate it makes for localhost is
 * trusted through a trust store it writes and the javax.net.ssl.trustStore properties.
 */
public final class ServidorCotri extends Dispatcher {

    public static final int PUERTO = 8443;
    public static final String ORIGEN = "https://localhost:" + PUERTO;
    public static final String COOKIE = "cotri_sid";
    /** Window of the location rate rule, on the server clock. */
    private static final long VENTANA_UBICACION_MS = 60_000L;
    private static final DateTimeFormatter FECHA_HTTP =
            DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final Pattern OFERTA = Pattern.compile("^/api/driver/offers/([^/]+)/(accept|reject)$");
    private static final Pattern PANICO = Pattern.compile("^/api/panic/([^/]+)/(point|respond)$");
    /** How long a push caused by a request waits, so that the request's answer leaves first. */
    private static final long ESPERA_TRAS_RESPUESTA_MS = 200L;

    private final MockWebServer servidor = new MockWebServer();
    private final Set<String> sesiones = new HashSet<>();
    private final List<WebSocket> sockets = new ArrayList<>();
    private final List<String> peticiones = new ArrayList<>();
    /** One ordered sender for all pushes and socket closes. */
    private final ExecutorService enviador = Executors.newSingleThreadExecutor();

    private boolean enLinea = false;
    private final Map<String, JSONObject> ofertas = new LinkedHashMap<>();
    private final Map<String, String> estadoOferta = new LinkedHashMap<>();
    private JSONObject carrera = null;
    private final List<JSONObject> ubicaciones = new ArrayList<>();
    private final Deque<Long> tiemposUbicacion = new ArrayDeque<>();
    private int maxUbicacionesPorMinuto = 60;
    private final Map<String, JSONObject> panicos = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> puntosPanico = new LinkedHashMap<>();
    private JSONObject ficha = null;
    private byte[] archivoVersion = null;

    /** Starts serving on https://localhost:8443. */
    public static ServidorCotri iniciar() throws Exception {
        ServidorCotri s = new ServidorCotri();
        HeldCertificate certificado = certificado();
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(certificado)
                .build();
        confiarEn(certificado);
        s.servidor.useHttps(tls.sslSocketFactory(), false);
        s.servidor.setDispatcher(s);
        s.servidor.start(InetAddress.getByName("localhost"), PUERTO);
        return s;
    }

    public void detener() throws IOException {
        synchronized (this) {
            for (WebSocket ws : sockets) ws.close(1001, "SHUTDOWN");
            sockets.clear();
        }
        enviador.shutdownNow();
        servidor.shutdown();
    }

    /**
     * One certificate per JVM, kept in a system property, so every client built in this JVM
     * keeps trusting the server across restarts.
     */
    private static HeldCertificate certificado() {
        String pem = System.getProperty("cotri.stub.certificado");
        if (pem != null) return HeldCertificate.decode(pem);
        HeldCertificate nuevo = new HeldCertificate.Builder()
                .commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        System.setProperty("cotri.stub.certificado",
                nuevo.certificatePem() + nuevo.privateKeyPkcs8Pem());
        return nuevo;
    }

    /** Writes a trust store with the certificate and points the JVM's default trust at it. */
    private static void confiarEn(HeldCertificate certificado) throws Exception {
        File archivo = new File(System.getProperty("java.io.tmpdir"), "cotri-stub-confianza.p12");
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        almacen.load(null, null);
        almacen.setCertificateEntry("servidor-cotri", certificado.certificate());
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            almacen.store(salida, "cotri".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", archivo.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "cotri");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    // ── What other parties do ───────────────────────────────────────────────────────────

    /** The web logs in: returns the session cookie as "cotri_sid=value". */
    public synchronized String iniciarSesion() {
        String sid = UUID.randomUUID().toString();
        sesiones.add(sid);
        return COOKIE + "=" + sid;
    }

    /** The session ends: later requests get 401 and open sockets are closed with 4001. */
    public synchronized void terminarSesion() {
        sesiones.clear();
        List<WebSocket> abiertos = new ArrayList<>(sockets);
        sockets.clear();
        enviador.execute(() -> {
            for (WebSocket ws : abiertos) ws.close(4001, "SESSION_ENDED");
        });
    }

    /** A dispatcher offers a ride that stays open for {@code segundos}; returns the OFFER pushed. */
    public synchronized String ofrecerCarrera(String rideId, String pasajero, String lugar,
                                            String referencia, int metros, int minutos, int segundos) {
        long ahora = ahora();
        JSONObject o = objeto("rideId", rideId, "offeredAt", ahora,
                "expiresAt", ahora + segundos * 1000L, "searchSeconds", segundos,
                "client", objeto("firstName", pasajero),
                "pickup", objeto("label", lugar, "note", referencia, "lat", -0.1807, "lng", -78.4678),
                "distanceToPickupM", metros, "etaMinutes", minutos);
        ofertas.put(rideId, o);
        estadoOferta.put(rideId, "OPEN");
        return emitir("OFFER", o);
    }

    /** The offer is withdrawn (taken by another driver, cancelled). */
    public synchronized void cerrarOferta(String rideId, String motivo) {
        if (ofertas.containsKey(rideId)) estadoOferta.put(rideId, "CLOSED");
        emitir("OFFER_CLOSED", objeto("rideId", rideId, "reason", motivo));
    }

    /** The ride advances (ARRIVED, IN_PROGRESS, COMPLETED...). */
    public synchronized void cambiarEstadoCarrera(String status) {
        if (carrera == null) return;
        poner(carrera, "status", status);
        emitir("RIDE_UPDATED", carrera);
    }

    /** Dispatch takes the ride back from the driver. */
    public synchronized void liberarCarrera() {
        if (carrera == null) return;
        String id = carrera.optString("id");
        carrera = null;
        emitir("RIDE_RELEASED", objeto("rideId", id));
    }

    /** An operator switches the driver on or off line. */
    public synchronized void cambiarEnLinea(boolean online) {
        enLinea = online;
        emitir("DRIVER_STATUS_CHANGED", objeto("online", online));
    }

    /** An operator switches the whole system on or off. */
    public synchronized void cambiarSistema(boolean habilitado) {
        emitir("SYSTEM_STATUS", objeto("enabled", habilitado));
    }

    /** Another driver presses panic: returns the PANIC_ALERT pushed (its data carries the id). */
    public synchronized String panicoDeCompanero(String unidad, String nombre, String apellido,
                                                 String placa, double metros, boolean simulacro) {
        String id = "p-" + UUID.randomUUID();
        long ahora = ahora();
        JSONObject inc = objeto("id", id, "mine", false, "status", "ACTIVE", "drill", simulacro,
                "createdAt", ahora, "okAt", JSONObject.NULL, "myAnswer", JSONObject.NULL,
                "goingCount", 0,
                "victim", objeto("unitNumber", unidad, "firstName", nombre, "lastName", apellido,
                        "plate", placa, "phone", "0990000000"),
                "location", objeto("lat", -0.1807, "lng", -78.4678, "accuracy", 8.0, "at", ahora),
                "meters", metros);
        panicos.put(id, inc);
        puntosPanico.put(id, new ArrayList<>());
        return emitir("PANIC_ALERT", inc);
    }

    /** The web opens the driver's own panic: returns the incident id. */
    public synchronized String abrirPanicoPropio() {
        String id = "p-" + UUID.randomUUID();
        JSONObject inc = objeto("id", id, "mine", true, "status", "ACTIVE", "drill", false,
                "createdAt", ahora(), "okAt", JSONObject.NULL, "myAnswer", JSONObject.NULL,
                "goingCount", 0, "victim", objeto("unitNumber", "01"));
        panicos.put(id, inc);
        puntosPanico.put(id, new ArrayList<>());
        emitir("PANIC_ALERT", inc);
        return id;
    }

    /** The colleague's signal moves: new distance and signal time; returns the PANIC_UPDATED. */
    public synchronized String moverPanico(String id, double metros) {
        JSONObject inc = panicos.get(id);
        poner(inc, "meters", metros);
        poner(inc.optJSONObject("location"), "at", ahora());
        return emitir("PANIC_UPDATED", inc);
    }

    /** The incident ends; returns the PANIC_CLOSED pushed. */
    public synchronized String cerrarPanico(String id) {
        JSONObject inc = panicos.get(id);
        poner(inc, "status", "CLOSED");
        JSONObject victima = inc.optJSONObject("victim");
        return emitir("PANIC_CLOSED", objeto("id", id, "drill", inc.optBoolean("drill"),
                "unitNumber", victima != null ? victima.optString("unitNumber") : ""));
    }

    /** Publishes an update: /app/version.json names the file served at /app/android. */
    public synchronized void publicarVersion(int versionCode, String versionName, byte[] archivo,
                                             boolean obligatoria) throws Exception {
        archivoVersion = archivo;
        ficha = objeto("versionCode", versionCode, "versionName", versionName, "url", "/app/android",
                "size", archivo.length, "sha256", hex(MessageDigest.getInstance("SHA-256").digest(archivo)),
                "mandatory", obligatoria);
    }

    /** Serves other bytes at the published url while the ficha stays (a damaged download). */
    public synchronized void reemplazarArchivoPublicado(byte[] archivo) {
        archivoVersion = archivo;
    }

    /** The server's location rate rule: at most this many per minute, then 429. */
    public synchronized void limitarUbicacionesPorMinuto(int maximo) {
        maxUbicacionesPorMinuto = maximo;
    }

    // ── What tests read ─────────────────────────────────────────────────────────────────

    /** "METHOD path body" of every request received, in order. */
    public synchronized List<String> peticiones() {
        return new ArrayList<>(peticiones);
    }

    public synchronized List<JSONObject> ubicaciones() {
        return new ArrayList<>(ubicaciones);
    }

    public synchronized List<JSONObject> puntosPanico(String id) {
        List<JSONObject> p = puntosPanico.get(id);
        return p == null ? new ArrayList<>() : new ArrayList<>(p);
    }

    public synchronized JSONObject panico(String id) {
        return panicos.get(id);
    }

    public synchronized boolean enLinea() {
        return enLinea;
    }

    public synchronized String estadoCarrera() {
        return carrera == null ? null : carrera.optString("status");
    }

    // ── Serving ─────────────────────────────────────────────────────────────────────────

    @Override
    public MockResponse dispatch(RecordedRequest peticion) {
        String ruta = peticion.getPath() == null ? "" : peticion.getPath();
        String metodo = peticion.getMethod();
        String cuerpo = peticion.getBody().readUtf8();
        synchronized (this) {
            peticiones.add(metodo + " " + ruta + (cuerpo.isEmpty() ? "" : " " + cuerpo));
            if (!sesionValida(peticion.getHeader("Cookie"))) {
                return respuesta(401, objeto("error", "UNAUTHENTICATED"));
            }
            try {
                if ("websocket".equalsIgnoreCase(peticion.getHeader("Upgrade"))) {
                    return fechar(new MockResponse().withWebSocketUpgrade(new OyenteSocket()));
                }
                JSONObject json = cuerpo.isEmpty() ? new JSONObject() : new JSONObject(cuerpo);
                return atender(metodo, ruta, json);
            } catch (JSONException e) {
                return respuesta(400, objeto("error", "BAD_JSON"));
            }
        }
    }

    private MockResponse atender(String metodo, String ruta, JSONObject json) throws JSONException {
        long ahora = ahora();
        if ("GET".equals(metodo) && "/api/driver/state".equals(ruta)) {
            JSONArray abiertas = new JSONArray();
            for (String id : ofertas.keySet()) {
                if (ofertaAbierta(id, ahora)) abiertas.put(ofertas.get(id));
            }
            return respuesta(200, objeto("driver", objeto("online", enLinea),
                    "ride", carrera == null ? JSONObject.NULL : carrera, "offers", abiertas));
        }
        if ("POST".equals(metodo) && "/api/driver/online".equals(ruta)) {
            enLinea = json.getBoolean("online");
            return respuesta(200, objeto("online", enLinea));
        }
        if ("POST".equals(metodo) && "/api/driver/location".equals(ruta)) {
            while (!tiemposUbicacion.isEmpty() && ahora - tiemposUbicacion.peekFirst() >= VENTANA_UBICACION_MS) {
                tiemposUbicacion.pollFirst();
            }
            if (tiemposUbicacion.size() >= maxUbicacionesPorMinuto) {
                return respuesta(429, objeto("error", "RATE_LIMITED"));
            }
            tiemposUbicacion.addLast(ahora);
            json.getDouble("lat");
            json.getDouble("lng");
            ubicaciones.add(json);
            return respuesta(200, objeto("rideStatus",
                    carrera == null ? JSONObject.NULL : carrera.getString("status")));
        }
        Matcher oferta = OFERTA.matcher(ruta);
        if ("POST".equals(metodo) && oferta.matches()) {
            String id = oferta.group(1);
            if (!ofertaAbierta(id, ahora)) return respuesta(409, objeto("error", "OFFER_NOT_AVAILABLE"));
            if ("reject".equals(oferta.group(2))) {
                estadoOferta.put(id, "REJECTED");
                return respuesta(200, objeto("ok", true));
            }
            estadoOferta.put(id, "ACCEPTED");
            JSONObject o = ofertas.get(id);
            carrera = objeto("id", id, "status", "ACCEPTED",
                    "pickup", objeto("label", o.getJSONObject("pickup").getString("label")));
            // Published once the accept is answered, as a server does after it commits.
            emitir("RIDE_UPDATED", carrera, ESPERA_TRAS_RESPUESTA_MS);
            return respuesta(200, objeto("ride", carrera));
        }
        if ("GET".equals(metodo) && "/api/panic/active".equals(ruta)) {
            JSONArray activos = new JSONArray();
            for (JSONObject inc : panicos.values()) {
                if (!"CLOSED".equals(inc.getString("status"))) activos.put(inc);
            }
            return respuesta(200, objeto("incidents", activos));
        }
        Matcher panico = PANICO.matcher(ruta);
        if ("POST".equals(metodo) && panico.matches()) {
            JSONObject inc = panicos.get(panico.group(1));
            if (inc == null) return respuesta(404, objeto("error", "NOT_FOUND"));
            if ("CLOSED".equals(inc.getString("status"))) return respuesta(409, objeto("error", "PANIC_CLOSED"));
            if ("respond".equals(panico.group(2))) {
                String respuesta = json.getString("answer");
                if (!"GOING".equals(respuesta) && !"CANT".equals(respuesta)) {
                    return respuesta(400, objeto("error", "BAD_ANSWER"));
                }
                inc.put("myAnswer", respuesta);
                if ("GOING".equals(respuesta)) inc.put("goingCount", inc.getInt("goingCount") + 1);
                return respuesta(200, inc);
            }
            List<JSONObject> puntos = puntosPanico.get(inc.getString("id"));
            int seq = json.getInt("seq");
            if (!puntos.isEmpty() && seq <= puntos.get(puntos.size() - 1).getInt("seq")) {
                return respuesta(409, objeto("error", "SEQ_NOT_RISING"));
            }
            puntos.add(json);
            return respuesta(200, objeto("ok", true, "seq", seq));
        }
        if ("GET".equals(metodo) && "/app/version.json".equals(ruta)) {
            return ficha == null ? respuesta(404, objeto("error", "NOT_PUBLISHED")) : respuesta(200, ficha);
        }
        if ("GET".equals(metodo) && ficha != null && ficha.getString("url").equals(ruta)) {
            return fechar(new MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(archivoVersion)));
        }
        return respuesta(404, objeto("error", "NOT_FOUND"));
    }

    /** The server's clock. */
    private static long ahora() {
        return System.currentTimeMillis();
    }

    private boolean ofertaAbierta(String id, long ahora) {
        JSONObject o = ofertas.get(id);
        return o != null && "OPEN".equals(estadoOferta.get(id)) && ahora <= o.optLong("expiresAt");
    }

    private boolean sesionValida(String cabeceraCookie) {
        if (cabeceraCookie == null) return false;
        for (String parte : cabeceraCookie.split(";")) {
            String p = parte.trim();
            if (p.startsWith(COOKIE + "=") && sesiones.contains(p.substring(COOKIE.length() + 1))) {
                return true;
            }
        }
        return false;
    }

    private final class OyenteSocket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (ServidorCotri.this) {
                sockets.add(webSocket);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if ("ping".equals(text)) webSocket.send("pong");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
            quitar(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            quitar(webSocket);
        }

        private void quitar(WebSocket webSocket) {
            synchronized (ServidorCotri.this) {
                sockets.remove(webSocket);
            }
        }
    }

    private String emitir(String tipo, JSONObject datos) {
        return emitir(tipo, datos, 0L);
    }

    /** Queues the push for the open sockets; the sender waits {@code esperaMs} before sending it. */
    private String emitir(String tipo, JSONObject datos, long esperaMs) {
        String texto = objeto("type", tipo, "data", datos, "at", ahora()).toString();
        List<WebSocket> destinos = new ArrayList<>(sockets);
        enviador.execute(() -> {
            try {
                Thread.sleep(esperaMs);
            } catch (InterruptedException e) {
                return;
            }
            for (WebSocket ws : destinos) ws.send(texto);
        });
        return texto;
    }

    private MockResponse respuesta(int codigo, JSONObject cuerpo) {
        return fechar(new MockResponse().setResponseCode(codigo)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(cuerpo.toString()));
    }

    private MockResponse fechar(MockResponse r) {
        return r.setHeader("Date", FECHA_HTTP.format(Instant.ofEpochMilli(ahora())));
    }

    private static JSONObject objeto(Object... claveValor) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < claveValor.length; i += 2) poner(o, (String) claveValor[i], claveValor[i + 1]);
        return o;
    }

    private static void poner(JSONObject o, String clave, Object valor) {
        try {
            o.put(clave, valor);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
