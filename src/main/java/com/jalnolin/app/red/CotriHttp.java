/*
 * Builds the OkHttp client and the requests sent to the configured API origin. getClient creates
 * one shared client on first use. Its interceptor resets Accept, X-Cotri and User-Agent on every
 * call and drops Origin and Referer. buildHttpRequest and buildWebSocketRequest set the same
 * headers themselves and store config.version in appVersion, which the interceptor reads at send
 * time. getClientWithTimeout derives per-call clients from the shared one through newBuilder, so
 * they keep its cookie jar and interceptor.
 */
package com.jalnolin.app.red;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Cliente OkHttp hacia la API: sin cabeceras Origin/Referer y con un cookie jar propio
 * ({@link GalletasWebkit}) para enviar y recibir las galletas del backend.
 */
public final class CotriHttp {

    /**
     * Media type given to every JSON request body built here.
     */
    public static final MediaType MEDIA_JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Bounds that getClientWithTimeout clamps requested timeouts to.
     */
    private static final int MIN_TIMEOUT_MS = 3_000;
    private static final int MAX_TIMEOUT_MS = 90_000;

    /**
     * Volatile because setAppVersion may write it from any thread while the interceptor reads it
     * on OkHttp threads.
     */
    private static volatile String appVersion = "0.1.0";
    private static volatile OkHttpClient client;

    private CotriHttp() {
    }

    /**
     * Null or blank input is ignored, so the last good version stays.
     */
    public static void setAppVersion(String version) {
        if (version != null && !version.trim().isEmpty()) {
            appVersion = version.trim();
        }
    }

    /** Cliente base compartido con los timeouts por defecto. */
    public static OkHttpClient getClient() {
        // Double-checked locking on the volatile field: the second check inside the lock means
        // racing threads build only one client.
        if (client == null) {
            synchronized (CotriHttp.class) {
                if (client == null) {
                    Interceptor uaFix = chain -> {
                        Request req = chain.request();
                        Request.Builder b = req.newBuilder()
                                .header("Accept", "application/json")
                                .header("X-Cotri", "1")
                                .header("User-Agent", buildUserAgent(appVersion))
                                .removeHeader("Origin")
                                .removeHeader("Referer");
                        // A zero-length body, such as the empty POST body below, gets no
                        // Content-Type. An unknown length (-1) still gets it.
                        if (req.body() != null && req.body().contentLength() != 0) {
                            b.header("Content-Type", "application/json; charset=utf-8");
                        }
                        return chain.proceed(b.build());
                    };
                    // Redirects are off for both HTTP and HTTPS, so 3xx responses reach the caller
                    // unchanged.
                    client = new OkHttpClient.Builder()
                            .cookieJar(new GalletasWebkit())
                            .followRedirects(false)
                            .followSslRedirects(false)
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .addInterceptor(uaFix)
                            .build();
                }
            }
        }
        return client;
    }

    /**
     * Devuelve un cliente con timeouts de lectura, escritura y llamada iguales a {@code timeoutMs},
     * acotado entre 3 y 90 segundos; sin valor, devuelve el cliente base.
     */
    public static OkHttpClient getClientWithTimeout(Integer timeoutMs) {
        OkHttpClient base = getClient();
        if (timeoutMs == null) {
            return base;
        }
        // Clamps the value: 500 becomes 3000, 120000 becomes 90000, and 15000 stays. The connect
        // timeout keeps the base 10 seconds.
        int ms = Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, timeoutMs));
        return base.newBuilder()
                .readTimeout(ms, TimeUnit.MILLISECONDS)
                .writeTimeout(ms, TimeUnit.MILLISECONDS)
                .callTimeout(ms, TimeUnit.MILLISECONDS)
                .build();
    }

    public static Request buildHttpRequest(CotriConfig config, String method, String path, String bodyJson) {
        // The path is checked first, since the URL is formed by plain concatenation of origin and
        // path.
        if (!RutaPermitida.esValida(path)) {
            throw new IllegalArgumentException("Ruta no permitida");
        }
        setAppVersion(config.version);
        // A null method means GET, and case and spaces are normalized, so " post " becomes "POST".
        String m = method == null ? "GET" : method.trim().toUpperCase();
        String url = config.apiOrigin + path;
        Request.Builder b = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-Cotri", "1")
                .header("User-Agent", buildUserAgent(config.version))
                .removeHeader("Origin")
                .removeHeader("Referer");

        // withBody is used only for DELETE; POST and PUT check bodyJson for null, so an empty
        // string becomes a zero-byte JSON body.
        boolean withBody = bodyJson != null && !bodyJson.isEmpty();
        if ("GET".equals(m)) {
            b.get();
        } else if ("DELETE".equals(m)) {
            if (withBody) {
                b.header("Content-Type", "application/json; charset=utf-8");
                b.delete(RequestBody.create(bodyJson.getBytes(StandardCharsets.UTF_8), MEDIA_JSON));
            } else {
                b.delete();
            }
        } else if ("POST".equals(m) || "PUT".equals(m)) {
            RequestBody rb;
            if (bodyJson != null) {
                b.header("Content-Type", "application/json; charset=utf-8");
                rb = RequestBody.create(bodyJson.getBytes(StandardCharsets.UTF_8), MEDIA_JSON);
            } else {
                // POST and PUT require a body in OkHttp, so a null body becomes an empty one with
                // no media type.
                rb = RequestBody.create(new byte[0], null);
            }
            b.method(m, rb);
        } else {
            // Any other method, such as PATCH, throws.
            throw new IllegalArgumentException("Método no soportado");
        }
        return b.build();
    }

    public static Request buildWebSocketRequest(CotriConfig config) {
        setAppVersion(config.version);
        String wsUrl = config.apiOrigin.replaceFirst("^https://", "wss://") + "/";
        return new Request.Builder()
                .url(wsUrl)
                .header("Accept", "application/json")
                .header("X-Cotri", "1")
                .header("User-Agent", buildUserAgent(config.version))
                .removeHeader("Origin")
                .removeHeader("Referer")
                .build();
    }

    /** User-Agent con ASCII seguro (sin tildes en marca/modelo). */
    public static String buildUserAgent(String version) {
        // Produces "JALNOLIN-Android/<version> (<manufacturer> <model>; Android <release>)", with
        // "0.1.0" used for a null or empty version.
        return "JALNOLIN-Android/" + sanitizeAscii(version != null && !version.isEmpty() ? version : "0.1.0")
                + " (" + sanitizeAscii(Build.MANUFACTURER) + " " + sanitizeAscii(Build.MODEL)
                + "; Android " + sanitizeAscii(Build.VERSION.RELEASE)
                + ")";
    }

    /**
     * Quita caracteres fuera de ASCII imprimible para que la cabecera {@code User-Agent} sea válida en HTTP/OkHttp.
     */
    private static String sanitizeAscii(String value) {
        // Keeps only characters 0x20–0x7E and trims, so "Télé" becomes "Tl"; null, empty or fully
        // stripped input becomes "Android".
        if (value == null || value.isEmpty()) {
            return "Android";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x20 && c <= 0x7E) {
                sb.append(c);
            }
        }
        String out = sb.toString().trim();
        return out.isEmpty() ? "Android" : out;
    }
}
