/*
 * Native networking bridge for Capacitor: each JS call is checked, then handed to a shared thread
 * pool so blocking HTTP, socket and cookie work runs off the caller's thread. Configuration is
 * loaded lazily once and cached; every HTTP request and external link is built from its apiOrigin
 * plus a path that has passed RutaPermitida. Socket callbacks from ConexionCotri come back through
 * one listener that turns them into JS events. On destroy the current screen connection is dropped
 * and the pool is stopped, so later calls cannot run.
 */
package com.jalnolin.app.red;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.jalnolin.app.logica.RelojServidor;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Puente de red nativa para la variante Android. Expone al JS los metodos
// request/socketOpen/socketSend/socketClose/sessionPresent/info/openExternal, y los
// eventos disparados al JS son socketOpen/socketMessage/socketClose. Toda peticion
// se valida con RutaPermitida y el origen se toma SIEMPRE de CotriConfig; el JS
// nunca envia la URL.
@CapacitorPlugin(name = "CotriNet")
public class CotriNetPlugin extends Plugin {

    private static final String TAG = "CotriNet";

    /**
     * Cached pool: each plugin call becomes its own task, so a slow request does not block the
     * others. It is shut down in handleOnDestroy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Read without a lock on the fast path; volatile lets the double-checked initialisation in
     * getCotriConfig publish a fully built object.
     */
    private volatile CotriConfig cachedConfig;
    /**
     * Id of the last screen passed to socketOpen; handleOnDestroy uses it to disconnect.
     */
    private volatile String activeId = "";

    /**
     * Forwards connection callbacks to JS listeners. Null strings become "" so the JS side always
     * gets strings.
     */
    private final ConexionCotri.OyentePantalla oyentePantalla = new ConexionCotri.OyentePantalla() {
        @Override
        public void onAbierto(String id) {
            JSObject d = new JSObject();
            d.put("id", id == null ? "" : id);
            notifyListeners("socketOpen", d);
        }

        @Override
        public void onMensaje(String id, String data) {
            JSObject d = new JSObject();
            d.put("id", id == null ? "" : id);
            d.put("data", data == null ? "" : data);
            notifyListeners("socketMessage", d);
        }

        @Override
        public void onCerrado(String id, int code, String reason) {
            JSObject d = new JSObject();
            d.put("id", id == null ? "" : id);
            d.put("code", code);
            d.put("reason", reason == null ? "" : reason);
            notifyListeners("socketClose", d);
        }
    };

    @Override
    public void load() {
        super.load();
        // Precalentar la config; si falla se vuelve a intentar en la primera llamada.
        try {
            getCotriConfig();
        } catch (Exception ignored) {
        }
    }

    /**
     * Double-checked locking: only the first caller builds the config, and it sets the HTTP app
     * version before publishing the cache. If fromContext throws, the cache stays null and the
     * next call tries again.
     */
    private CotriConfig getCotriConfig() throws IOException {
        CotriConfig c = cachedConfig;
        if (c == null) {
            synchronized (this) {
                c = cachedConfig;
                if (c == null) {
                    c = CotriConfig.fromContext(getContext());
                    CotriHttp.setAppVersion(c.version);
                    cachedConfig = c;
                }
            }
        }
        return c;
    }

    /**
     * Checks the FLAG_DEBUGGABLE bit of the running app. Any failure counts as not debuggable, so
     * logging stays off.
     */
    private boolean isDebuggable() {
        try {
            Context ctx = getContext();
            return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void logRequest(String metodo, String ruta, int status, long ms) {
        if (!isDebuggable()) return;
        // Trazabilidad sin datos sensibles: metodo, ruta permitida, status, latencia.
        Log.d(TAG, metodo + " " + ruta + " -> " + status + " (" + ms + " ms)");
    }

    @PluginMethod
    public void request(final PluginCall call) {
        final String metodoRaw = call.getString("method", "GET");
        // Normalises the method: " post " becomes "POST". A missing value falls back to "GET".
        final String metodo = metodoRaw == null ? "GET" : metodoRaw.trim().toUpperCase();
        final String ruta = call.getString("path");
        final String cuerpo = call.getString("body", null);
        final Integer timeoutInt = call.getInt("timeoutMs");

        // Both checks reject at once, before any thread is used. An unsupported method, for
        // example "PATCH", gets the same BAD_PATH code as a bad path.
        if (!RutaPermitida.esValida(ruta)) {
            call.reject("BAD_PATH", "BAD_PATH");
            return;
        }
        if (!("GET".equals(metodo) || "POST".equals(metodo) || "PUT".equals(metodo) || "DELETE".equals(metodo))) {
            call.reject("BAD_PATH", "BAD_PATH");
            return;
        }

        // Work after validation runs on the pool; the call is settled from that thread with
        // resolve or reject.
        executor.execute(() -> {
            long inicio = SystemClock.elapsedRealtime();
            try {
                CotriConfig cfg = getCotriConfig();
                Request req = CotriHttp.buildHttpRequest(cfg, metodo, ruta, cuerpo);
                OkHttpClient base = CotriHttp.getClientWithTimeout(timeoutInt);
                // Try-with-resources closes the response after the body has been read in full as a
                // string. A missing body is sent to JS as "".
                try (Response resp = base.newCall(req).execute()) {
                    int status = resp.code();
                    String respBody = resp.body() != null ? resp.body().string() : "";
                    String date = resp.header("Date");
                    if (date != null) {
                        // The server Date header is passed to RelojServidor, when present, on
                        // every response, including error statuses.
                        RelojServidor.observarCabeceraFecha(date);
                    }
                    long ms = SystemClock.elapsedRealtime() - inicio;
                    logRequest(metodo, ruta, status, ms);
                    JSObject data = new JSObject();
                    data.put("status", status);
                    data.put("body", respBody);
                    data.put("date", date != null ? date : "");
                    call.resolve(data);
                }
            } catch (InterruptedIOException e) {
                long ms = SystemClock.elapsedRealtime() - inicio;
                logRequest(metodo, ruta, -1, ms);
                call.reject("TIMEOUT", "TIMEOUT");
            } catch (IOException e) {
                long ms = SystemClock.elapsedRealtime() - inicio;
                logRequest(metodo, ruta, 0, ms);
                call.reject("NETWORK", "NETWORK");
            } catch (Exception e) {
                call.reject("NETWORK", "NETWORK");
            }
        });
    }

    @PluginMethod
    public void socketOpen(final PluginCall call) {
        String id = call.getString("id", "");
        // Set before the async connect, so a second socketOpen replaces the id that destroy will
        // disconnect, even if the first connect has not finished.
        activeId = id != null ? id : "";
        final String idPantalla = activeId;
        executor.execute(() -> {
            try {
                // Loads the config before connecting, so a config failure rejects with NETWORK.
                getCotriConfig();
                ConexionCotri.obtener(getContext()).conectarPantalla(idPantalla, oyentePantalla);
                call.resolve();
            } catch (Exception e) {
                call.reject("NETWORK", "NETWORK");
            }
        });
    }

    @PluginMethod
    public void socketSend(final PluginCall call) {
        // Solo se acepta el ping; cualquier otro mensaje se rechaza.
        String texto = call.getString("text");
        // The comparison is exact and case-sensitive; a missing text is null and is rejected.
        // Accepted pings resolve at once, with no thread or connection used.
        if (!"ping".equals(texto)) {
            call.reject("BAD_MESSAGE", "BAD_MESSAGE");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void socketClose(final PluginCall call) {
        // The id may be null and is passed as is to desconectarPantalla.
        final String id = call.getString("id", null);
        executor.execute(() -> {
            try {
                ConexionCotri.obtener(getContext()).desconectarPantalla(id);
            } catch (Throwable ignored) {
            }
            // Resolves even if the disconnect threw, so JS always sees the close as done.
            call.resolve();
        });
    }

    @PluginMethod
    public void sessionPresent(final PluginCall call) {
        executor.execute(() -> {
            try {
                CotriConfig cfg = getCotriConfig();
                // Checks WebKit's cookie store for the configured origin, not OkHttp state. Any
                // error resolves with present=false instead of rejecting.
                boolean presente = GalletasWebkit.tieneSesion(cfg.apiOrigin);
                JSObject r = new JSObject();
                r.put("present", presente);
                call.resolve(r);
            } catch (Exception e) {
                JSObject r = new JSObject();
                r.put("present", false);
                call.resolve(r);
            }
        });
    }

    @PluginMethod
    public void info(final PluginCall call) {
        executor.execute(() -> {
            try {
                CotriConfig cfg = getCotriConfig();
                JSObject o = new JSObject();
                o.put("marca", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
                o.put("modelo", Build.MODEL != null ? Build.MODEL : "");
                o.put("android", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
                o.put("sdk", Build.VERSION.SDK_INT);
                // Resolved on every call, not cached.
                o.put("webview", resolveWebViewVersion());
                o.put("version", cfg.version);
                o.put("build", cfg.build);
                o.put("variante", cfg.variante);
                o.put("apiOrigin", cfg.apiOrigin);
                call.resolve(o);
            } catch (Exception e) {
                call.reject("CONFIG_ERROR", "CONFIG_ERROR");
            }
        });
    }

    @PluginMethod
    public void openExternal(final PluginCall call) {
        String ruta = call.getString("path");
        if (!RutaPermitida.esExternaValida(ruta)) {
            call.reject("BAD_PATH", "BAD_PATH");
            return;
        }
        try {
            CotriConfig cfg = getCotriConfig();
            // esExternaValida requires a leading '/' and rejects '//' and '@', so the appended
            // path, for example "/ayuda", follows the configured origin.
            Uri uri = Uri.parse(cfg.apiOrigin + ruta);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity be called from a context that is not an Activity. This
            // method runs on the caller's thread, not the pool.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) {
            call.reject("OPEN_EXTERNAL_ERROR", "OPEN_EXTERNAL_ERROR");
        }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Disconnects before shutdownNow, which interrupts running tasks and refuses new ones.
            ConexionCotri.obtener(getContext()).desconectarPantalla(activeId);
        } catch (Throwable ignored) {
        }
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    private String resolveWebViewVersion() {
        try {
            // API 26 and later report the active WebView provider directly. Otherwise, or if that
            // gives no version, the standard WebView package is looked up. If both fail,
            // "desconocida" is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo pi = WebView.getCurrentWebViewPackage();
                if (pi != null && pi.versionName != null) return pi.versionName;
            }
            Context ctx = getContext();
            if (ctx != null) {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                if (pi != null && pi.versionName != null) return pi.versionName;
            }
        } catch (Throwable ignored) {
        }
        return "desconocida";
    }
}
