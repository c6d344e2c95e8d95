package com.jalnolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The web's part in tests: starts MainActivity as Android would and calls plugin methods through
 * the bridge's real "androidBridge" interface, reading the answers the bridge evaluates in the
 * WebView ({@code window.Capacitor.fromNative({...})}).
 */
public final class PuenteWeb {

    public final ActivityController<MainActivity> controlador;
    public final MainActivity actividad;
    public final WebView webView;
    private final Object manejador;
    private final Method postMessage;
    private final List<JSONObject> respuestas = new ArrayList<>();
    private int siguienteId = 0;
    private String ultimoEvaluado;

    private PuenteWeb(ActivityController<MainActivity> controlador) throws Exception {
        this.controlador = controlador;
        this.actividad = controlador.get();
        this.webView = actividad.getBridge().getWebView();
        this.manejador = shadowOf(webView).getJavascriptInterface("androidBridge");
        this.postMessage = manejador.getClass().getMethod("postMessage", String.class);
    }

    public static PuenteWeb arrancar(Intent intent) throws Exception {
        PackageInfo webViewPkg = new PackageInfo();
        webViewPkg.packageName = "com.google.android.webview";
        webViewPkg.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPkg);
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        PuenteWeb puente = new PuenteWeb(c.setup());
        puente.bombear();
        return puente;
    }

    /** The user leaves the app: the activity is paused, stopped and destroyed. */
    public void cerrar() {
        if (!actividad.isDestroyed()) controlador.pause().stop().destroy();
        bombear();
    }

    /** Starts the app and does the web's login on the stand-in: its session cookie goes to WebKit. */
    public static PuenteWeb arrancarConSesion(com.jalnolin.app.stubs.ServidorCotri servidor) throws Exception {
        PuenteWeb puente = arrancar(null);
        android.webkit.CookieManager.getInstance().setCookie(
                com.jalnolin.app.stubs.ServidorCotri.ORIGEN, servidor.iniciarSesion());
        return puente;
    }

    /** Runs the main looper's due tasks one by one, keeping every answer the bridge evaluates. */
    public void bombear() {
        registrarEvaluado();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            registrarEvaluado();
        }
    }

    /** Keeps the last script the WebView evaluated, once, when it is a bridge answer. */
    private void registrarEvaluado() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || js == ultimoEvaluado) return;
        ultimoEvaluado = js;
        if (!js.startsWith("window.Capacitor.fromNative(")) return;
        try {
            respuestas.add(new JSONObject(
                    js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)));
        } catch (Exception ignored) {
        }
    }

    /**
     * The host's part for a service: the start intent the app recorded creates the service and
     * is delivered to it as Android would.
     */
    public <T extends android.app.Service> ServiceController<T> iniciarServicioGrabado(Class<T> clase) {
        Intent intent = shadowOf(actividad.getApplication()).getNextStartedService();
        if (intent == null) throw new AssertionError("No se pidió iniciar " + clase.getSimpleName());
        ServiceController<T> c = Robolectric.buildService(clase, intent).create();
        c.withIntent(intent).startCommand(0, 1);
        bombear();
        return c;
    }

    /**
     * The user grants location and notifications, the web calls CotriServicio.iniciar and the host
     * starts the service, until it is in sync with the server.
     */
    public ServiceController<com.jalnolin.app.servicio.ServicioDisponible> iniciarServicioDisponible(
            com.jalnolin.app.stubs.ServidorCotri servidor) throws Exception {
        concederPermisos(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        llamar("CotriServicio", "iniciar", "{}");
        ServiceController<com.jalnolin.app.servicio.ServicioDisponible> c =
                iniciarServicioGrabado(com.jalnolin.app.servicio.ServicioDisponible.class);
        esperarHasta(() -> com.jalnolin.app.red.ConexionCotri.obtener(actividad.getApplication()).estaConectado()
                && servidor.peticiones().contains("GET /api/driver/state"));
        pasarTiempo(300); // the state answer is applied on the app's side
        return c;
    }

    /** Pumps the main looper until the condition holds, waiting up to 10 s of real time. */
    public void esperarHasta(java.util.function.BooleanSupplier condicion) throws Exception {
        long limite = System.currentTimeMillis() + 10_000;
        while (true) {
            bombear();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("La condición no se cumplió");
            Thread.sleep(10);
        }
    }

    /** Lets time pass on both clocks: the real one (server time) and Android's looper clock. */
    public void pasarTiempo(long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        bombear();
    }

    /** Grants the permissions as the user would in the system dialog. */
    public void concederPermisos(String... permisos) {
        shadowOf(actividad.getApplication()).grantPermissions(permisos);
    }

    /** A real-looking GPS fix taken now, 8 m accuracy. */
    public static android.location.Location ubicacion(double lat, double lng) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The host's part: the location provider delivers a fix to whoever listens. */
    public void entregarUbicacion(android.location.Location l) {
        android.location.LocationManager lm = (android.location.LocationManager)
                actividad.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        bombear();
    }

    /** Posts a plugin call as the web does and returns its callback id without waiting. */
    public String enviar(String plugin, String metodo, String opcionesJson) throws Exception {
        String id = "c" + (++siguienteId);
        String mensaje = "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":"
                + (opcionesJson == null ? "{}" : opcionesJson) + "}";
        postMessage.invoke(manejador, mensaje);
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success:false, error}. */
    public JSONObject llamar(String plugin, String metodo, String opcionesJson) throws Exception {
        return esperar(enviar(plugin, metodo, opcionesJson), 0);
    }

    /** Registers a listener as the web's addListener does; its events arrive under the id. */
    public String escuchar(String plugin, String evento) throws Exception {
        return enviar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
    }

    /** The n-th answer (0 first) received under the callback id, waiting up to 10 s for it. */
    public JSONObject esperar(String callbackId, int n) throws Exception {
        esperarHasta(() -> recibidas(callbackId).size() > n);
        return recibidas(callbackId).get(n);
    }

    /** Every answer received so far under the callback id. */
    public List<JSONObject> recibidas(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : respuestas) {
            if (callbackId.equals(r.optString("callbackId"))) out.add(r);
        }
        return out;
    }
}
