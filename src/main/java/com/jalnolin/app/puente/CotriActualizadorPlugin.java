/*
 * Exposes an in-app update flow to the Capacitor web layer. consultar fetches the version manifest
 * from the configured server and compares it with the installed build. descargarEInstalar
 * downloads the APK into the cache, checks its size, SHA-256 and signing certificate, and then
 * hands it to the system installer. Network work runs on a background thread pool, and the
 * PluginCall is settled from there. The last manifest seen is kept in ultimaFicha, an
 * AtomicBoolean lets one download run at a time, and progress reaches listeners as "progreso"
 * events.
 */
package com.jalnolin.app.puente;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.jalnolin.app.logica.FichaActualizacion;
import com.jalnolin.app.red.CotriConfig;
import com.jalnolin.app.red.CotriHttp;
import com.jalnolin.app.red.RutaPermitida;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@CapacitorPlugin(name = "CotriActualizador")
public class CotriActualizadorPlugin extends Plugin {

    /**
     * Path relative to the configured server, handed to CotriHttp.buildHttpRequest; a 404 there is
     * read as "nothing published", not as an error.
     */
    private static final String RUTA_VERSION = "/app/version.json";
    /**
     * Subfolder of the app cache dir that limpiarCarpeta empties before each download, and the APK
     * is always written under the same fixed name inside it.
     */
    private static final String CARPETA_CACHE = "actualizacion";
    private static final String NOMBRE_APK = "jalnolin-actualizacion.apk";
    /**
     * 15 s limit used only for the manifest query; the APK download builds its own client with
     * longer limits.
     */
    private static final int TIMEOUT_CONSULTA_MS = 15000;

    /**
     * A cached pool creates threads on demand, so a query and a download can run at the same time
     * without blocking the caller's thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Flipped by compareAndSet when a download is accepted and cleared in that worker's finally
     * block.
     */
    private final AtomicBoolean descargando = new AtomicBoolean(false);

    /**
     * Written and read from different pool threads, so volatile makes the latest manifest visible
     * to whichever method runs next; null after consultar sees a 404.
     */
    private volatile FichaActualizacion ultimaFicha;

    /**
     * Code and name of the running build, taken from PackageManager with config values as
     * fallback.
     */
    private static final class VersionInstalada {
        final int versionCode;
        final String versionName;

        VersionInstalada(int versionCode, String versionName) {
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }

    /**
     * publicada false means the server answered 404 and ficha is null; true always carries a
     * parsed manifest whose url passed RutaPermitida.
     */
    private static final class ResultadoConsulta {
        final boolean publicada;
        final FichaActualizacion ficha;

        ResultadoConsulta(boolean publicada, FichaActualizacion ficha) {
            this.publicada = publicada;
            this.ficha = ficha;
        }
    }

    @PluginMethod
    public void consultar(PluginCall call) {
        Context ctx = getContext();
        // getContext can be null when the plugin is not attached, so the call is rejected before
        // any work is scheduled.
        if (ctx == null) {
            call.reject("Contexto de Android no disponible.");
            return;
        }
        executor.execute(() -> {
            try {
                CotriConfig config = CotriConfig.fromContext(ctx);
                VersionInstalada instalada = obtenerVersionInstalada(ctx, config);

                ResultadoConsulta resultado = pedirFichaAlServidor(config);
                // Clearing the cached manifest here makes a later descargarEInstalar reject
                // instead of downloading a version the server no longer publishes; evaluar still
                // runs with null so the reply reports the installed version.
                if (!resultado.publicada) {
                    ultimaFicha = null;
                    FichaActualizacion.Decision sinPublicar = FichaActualizacion.evaluar(
                            instalada.versionCode, instalada.versionName, null);
                    call.resolve(construirRespuestaConsulta(sinPublicar));
                    return;
                }

                ultimaFicha = resultado.ficha;
                FichaActualizacion.Decision decision = FichaActualizacion.evaluar(
                        instalada.versionCode, instalada.versionName, resultado.ficha);
                call.resolve(construirRespuestaConsulta(decision));
            } catch (SocketTimeoutException e) {
                call.reject("El servidor tardó demasiado en responder. Inténtalo de nuevo.");
            } catch (InterruptedIOException e) {
                call.reject("El servidor tardó demasiado en responder. Inténtalo de nuevo.");
            } catch (IOException e) {
                call.reject("Sin conexión para buscar actualizaciones. Revisa tu señal e inténtalo de nuevo.");
            } catch (IllegalArgumentException e) {
                call.reject("La información de la actualización no es válida.");
            } catch (Throwable t) {
                call.reject("No se pudo buscar actualizaciones. Inténtalo de nuevo.");
            }
        });
    }

    @PluginMethod
    public void descargarEInstalar(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Contexto de Android no disponible.");
            return;
        }
        // Only one caller can move the flag from false to true; a second request while a download
        // runs is rejected with code EN_CURSO without touching the flag.
        if (!descargando.compareAndSet(false, true)) {
            call.reject("Ya hay una descarga en curso.", "EN_CURSO");
            return;
        }
        executor.execute(() -> {
            File destino = null;
            try {
                CotriConfig config = CotriConfig.fromContext(ctx);

                // The manifest is fetched again so the download uses current data; on a 404 it
                // falls back to the one kept from an earlier query, if any.
                ResultadoConsulta consulta = pedirFichaAlServidor(config);
                FichaActualizacion ficha = consulta.publicada ? consulta.ficha : ultimaFicha;
                if (ficha == null) {
                    call.reject("No hay una versión publicada para descargar.");
                    return;
                }
                // Stored so that a retry after a 404 can still fall back to this manifest.
                ultimaFicha = ficha;

                // Límite de 100 MiB para el APK
                if (ficha.size <= 0 || ficha.size > 104857600L
                        || !FichaActualizacion.esUrlDescargaValida(ficha.url)
                        || !RutaPermitida.esValida(ficha.url)) {
                    call.reject("La descarga no es válida. Inténtalo de nuevo.");
                    return;
                }

                // The folder is created on first use; if it is missing and mkdirs fails, nothing
                // is downloaded.
                File carpeta = new File(ctx.getCacheDir(), CARPETA_CACHE);
                if (!carpeta.exists() && !carpeta.mkdirs()) {
                    call.reject("No se pudo preparar el espacio para la descarga.");
                    return;
                }
                // Removes anything left from earlier attempts, including a previous APK, before
                // the new file is opened.
                limpiarCarpeta(carpeta);
                destino = new File(carpeta, NOMBRE_APK);

                // Starts from the standard request CotriHttp builds for this url and only replaces
                // the Accept header.
                Request request = CotriHttp.buildHttpRequest(config, "GET", ficha.url, null)
                        .newBuilder()
                        .header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                        .build();

                // Derived client: 60 s allowed between reads and 300 s for the whole call, while
                // the shared client's other settings are kept.
                OkHttpClient cliente = CotriHttp.getClient().newBuilder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .callTimeout(300, TimeUnit.SECONDS)
                        .build();

                try (Response response = cliente.newCall(request).execute()) {
                    // At this point destino has not been created yet, so borrarSilencioso simply
                    // returns.
                    if (response.code() != 200 || response.body() == null) {
                        borrarSilencioso(destino);
                        call.reject("La descarga no es válida. Inténtalo de nuevo.");
                        return;
                    }
                    // contentLength is -1 when the server sends no length; then only the streaming
                    // checks apply. A header of 5000 with ficha.size 4800 is rejected here, while
                    // -1 passes.
                    long tamanoCabecera = response.body().contentLength();
                    if (tamanoCabecera > 104857600L
                            || (tamanoCabecera > 0 && tamanoCabecera != ficha.size)) {
                        borrarSilencioso(destino);
                        call.reject("La descarga no es válida. Inténtalo de nuevo.");
                        return;
                    }

                    // The hash is fed chunk by chunk while streaming, so the file never has to be
                    // reread to compute it.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long descargados = 0;
                    // A negative result means there is no percentage to report yet; the else
                    // branch normalizes any negative value to -1 as the baseline for later calls.
                    int ultimoPorcentaje = FichaActualizacion.siguientePorcentajeProgreso(0, ficha.size, -1);

                    if (ultimoPorcentaje >= 0) {
                        emitirProgreso(0, ficha.size);
                    } else {
                        ultimoPorcentaje = -1;
                    }

                    try (InputStream entrada = response.body().byteStream();
                         FileOutputStream salida = new FileOutputStream(destino)) {
                        byte[] buffer = new byte[8192];
                        int leido;
                        // Bytes are counted before they are written, so the file never grows past
                        // the declared size. With size 10000, a first read of 8192 passes, and a
                        // second 8192 brings the total to 16384, which is rejected before those
                        // bytes are written.
                        while ((leido = entrada.read(buffer)) != -1) {
                            descargados += leido;
                            if (descargados > 104857600L
                                    || descargados > ficha.size) {
                                // Closed before deleting so the handle is released; the
                                // try-with-resources close that follows is then a no-op.
                                salida.close();
                                borrarSilencioso(destino);
                                call.reject("La descarga no es válida. Inténtalo de nuevo.");
                                return;
                            }
                            digest.update(buffer, 0, leido);
                            salida.write(buffer, 0, leido);

                            // An event is sent only when a non-negative percentage comes back, and
                            // that value becomes the new baseline for the next chunk.
                            int porcentajeActual = FichaActualizacion.siguientePorcentajeProgreso(
                                    descargados, ficha.size, ultimoPorcentaje);
                            if (porcentajeActual >= 0) {
                                ultimoPorcentaje = porcentajeActual;
                                emitirProgreso(descargados, ficha.size);
                            }
                        }
                        // Forces the data to disk before the file's length and signature are read
                        // back.
                        salida.getFD().sync();
                    }

                    // The download is accepted only if the counted bytes equal the declared size
                    // and verificarDescarga accepts the on-disk length (-1 if the file is gone),
                    // the computed hash and both certificate digests, either of which can be null
                    // when unreadable.
                    String shaCalculado = FichaActualizacion.bytesAHex(digest.digest());
                    long tamanoReal = destino.exists() ? destino.length() : -1;
                    String firmaInstalada = obtenerFirmaInstalada(ctx);
                    String firmaDescargado = obtenerFirmaArchivoApk(ctx, destino);
                    boolean esValido = descargados == ficha.size
                            && ficha.verificarDescarga(tamanoReal, shaCalculado,
                            firmaDescargado, firmaInstalada);
                    if (!esValido) {
                        borrarSilencioso(destino);
                        call.reject("La descarga no es válida. Inténtalo de nuevo.");
                        return;
                    }
                }

                // The authority must match a FileProvider declared as package name plus
                // ".fileprovider"; if no provider path covers the file, getUriForFile throws
                // IllegalArgumentException, which ends in the invalid-download rejection below.
                Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", destino);
                Intent instalar = new Intent(Intent.ACTION_VIEW);
                instalar.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK is needed
                // because the activity is started from a Context rather than an Activity.
                instalar.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                instalar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(instalar);
                JSObject resp = new JSObject();
                resp.put("ok", true);
                resp.put("versionCode", ficha.versionCode);
                resp.put("versionName", ficha.versionName);
                // Resolves once the installer screen has been launched, not when installation
                // finishes.
                call.resolve(resp);
            } catch (IOException e) {
                borrarSilencioso(destino);
                call.reject("Se interrumpió la descarga. Revisa tu conexión e inténtalo de nuevo.");
            } catch (IllegalArgumentException e) {
                borrarSilencioso(destino);
                call.reject("La descarga no es válida. Inténtalo de nuevo.");
            } catch (Throwable t) {
                borrarSilencioso(destino);
                call.reject("La descarga no es válida. Inténtalo de nuevo.");
            } finally {
                // Runs on every path, including the early returns inside try, so the next download
                // can be accepted.
                descargando.set(false);
            }
        });
    }

    /**
     * Below API 26 there is no per-app install permission, so true is reported; true is also
     * reported when no context is available.
     */
    @PluginMethod
    public void permisoInstalar(PluginCall call) {
        Context ctx = getContext();
        boolean concedido = true;
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            concedido = ctx.getPackageManager().canRequestPackageInstalls();
        }
        JSObject resp = new JSObject();
        resp.put("concedido", concedido);
        call.resolve(resp);
    }

    /**
     * Tries the app-specific unknown-sources page first and the general list if that fails;
     * resolves ok true even if neither could be opened.
     */
    @PluginMethod
    public void abrirAjusteInstalar(PluginCall call) {
        Context ctx = getContext();
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Throwable t) {
                try {
                    Intent general = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    general.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(general);
                } catch (Throwable ignorado) {
                }
            }
        }
        JSObject resp = new JSObject();
        resp.put("ok", true);
        call.resolve(resp);
    }

    /**
     * Payload carries bytes received so far and the declared total, both in bytes.
     */
    private void emitirProgreso(long bajados, long total) {
        JSObject datos = new JSObject();
        datos.put("bajados", bajados);
        datos.put("total", total);
        notifyListeners("progreso", datos);
    }

    /**
     * A 404 yields an unpublished result, and any other non-200 code becomes an IOException that
     * consultar reports as a connection problem. The url check here applies to both callers.
     */
    private static ResultadoConsulta pedirFichaAlServidor(CotriConfig config) throws IOException {
        Request request = CotriHttp.buildHttpRequest(config, "GET", RUTA_VERSION, null);
        OkHttpClient cliente = CotriHttp.getClientWithTimeout(TIMEOUT_CONSULTA_MS);
        try (Response response = cliente.newCall(request).execute()) {
            int codigo = response.code();
            if (codigo == 404) {
                return new ResultadoConsulta(false, null);
            }
            if (codigo != 200) {
                throw new IOException("Respuesta inesperada del servidor (" + codigo + ")");
            }
            String cuerpo = response.body() != null ? response.body().string() : "";
            FichaActualizacion ficha = FichaActualizacion.parse(cuerpo);
            if (!RutaPermitida.esValida(ficha.url)) {
                throw new IllegalArgumentException("Ruta de descarga no permitida");
            }
            return new ResultadoConsulta(true, ficha);
        }
    }

    /**
     * Maps a Decision to the JS reply; nueva is set to an explicit JSON null so the key is always
     * present.
     */
    private static JSObject construirRespuestaConsulta(FichaActualizacion.Decision d) {
        JSObject instalada = new JSObject();
        instalada.put("versionCode", d.instaladaVersionCode);
        instalada.put("versionName", d.instaladaVersionName);

        JSObject resp = new JSObject();
        resp.put("publicada", d.publicada);
        resp.put("hay", d.hay);
        resp.put("obligatoria", d.obligatoria);
        resp.put("instalada", instalada);

        if (d.nueva != null) {
            JSObject nueva = new JSObject();
            nueva.put("versionCode", d.nueva.versionCode);
            nueva.put("versionName", d.nueva.versionName);
            nueva.put("size", d.nueva.size);
            resp.put("nueva", nueva);
        } else {
            resp.put("nueva", JSObject.NULL);
        }
        return resp;
    }

    /**
     * Starts from config defaults (1 and "0.1.0" when config is null), then overrides them with
     * PackageManager values; any failure silently keeps the defaults. On API 28+ the long code is
     * narrowed to int, dropping its upper 32 bits.
     */
    private static VersionInstalada obtenerVersionInstalada(Context ctx, CotriConfig config) {
        int versionCode = (config != null) ? config.build : 1;
        String versionName = (config != null && config.version != null) ? config.version : "0.1.0";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (info != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = (int) info.getLongVersionCode();
                } else {
                    @SuppressWarnings("deprecation")
                    int codigoAntiguo = info.versionCode;
                    versionCode = codigoAntiguo;
                }
                if (info.versionName != null && !info.versionName.isEmpty()) {
                    versionName = info.versionName;
                }
            }
        } catch (Throwable ignorado) {
        }
        return new VersionInstalada(versionCode, versionName);
    }

    /**
     * SHA-256 hex of the running app's signing certificate, or null when it cannot be read.
     */
    private static String obtenerFirmaInstalada(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String paquete = ctx.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(paquete, PackageManager.GET_SIGNING_CERTIFICATES);
                return extraerSha256DePackageInfoP(pi);
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(paquete, PackageManager.GET_SIGNATURES);
                return extraerSha256DeFirmas(pi != null ? pi.signatures : null);
            }
        } catch (Throwable ignorado) {
            return null;
        }
    }

    /**
     * Reads certificates from the APK file without installing it; returns null if the archive
     * cannot be parsed or declares a package name other than this app's, so a foreign APK never
     * yields a fingerprint.
     */
    private static String obtenerFirmaArchivoApk(Context ctx, File apk) {
        if (apk == null || !apk.exists()) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            String ruta = apk.getAbsolutePath();
            String paquete = ctx.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageArchiveInfo(ruta, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi == null || !paquete.equals(pi.packageName)) {
                    return null;
                }
                return extraerSha256DePackageInfoP(pi);
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageArchiveInfo(ruta, PackageManager.GET_SIGNATURES);
                if (pi == null || !paquete.equals(pi.packageName)) {
                    return null;
                }
                return extraerSha256DeFirmas(pi.signatures);
            }
        } catch (Throwable ignorado) {
            return null;
        }
    }

    /**
     * With several signers, only a single-element signer array gives a digest; otherwise the first
     * current signer is used, falling back to the last entry of the signing certificate history.
     */
    private static String extraerSha256DePackageInfoP(PackageInfo pi) {
        if (pi == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        SigningInfo signingInfo = pi.signingInfo;
        if (signingInfo == null) {
            return null;
        }
        if (signingInfo.hasMultipleSigners()) {
            Signature[] firmas = signingInfo.getApkContentsSigners();
            return (firmas != null && firmas.length == 1 && firmas[0] != null)
                    ? FichaActualizacion.sha256Hex(firmas[0].toByteArray())
                    : null;
        } else {
            Signature[] firmas = signingInfo.getApkContentsSigners();
            if (firmas != null && firmas.length > 0 && firmas[0] != null) {
                return FichaActualizacion.sha256Hex(firmas[0].toByteArray());
            }
            Signature[] historia = signingInfo.getSigningCertificateHistory();
            if (historia != null && historia.length > 0 && historia[historia.length - 1] != null) {
                return FichaActualizacion.sha256Hex(historia[historia.length - 1].toByteArray());
            }
            return null;
        }
    }

    /**
     * Used before API 28: exactly one signature is required, and none or several give null.
     */
    private static String extraerSha256DeFirmas(Signature[] firmas) {
        if (firmas == null || firmas.length != 1 || firmas[0] == null) {
            return null;
        }
        return FichaActualizacion.sha256Hex(firmas[0].toByteArray());
    }

    /**
     * listFiles returns null when the folder is not a directory or cannot be read; only direct
     * children are passed to borrarSilencioso.
     */
    private static void limpiarCarpeta(File carpeta) {
        File[] archivos = carpeta.listFiles();
        if (archivos == null) {
            return;
        }
        for (File archivo : archivos) {
            borrarSilencioso(archivo);
        }
    }

    /**
     * Accepts null or missing files and ignores both the delete result and any exception, so
     * cleanup never interrupts the caller's rejection path.
     */
    private static void borrarSilencioso(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        try {
            archivo.delete();
        } catch (Throwable ignorado) {
        }
    }
}
