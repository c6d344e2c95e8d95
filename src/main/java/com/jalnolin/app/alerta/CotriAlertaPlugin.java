package com.jalnolin.app.alerta;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.alerta.panico.AlertaPanico;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Plugin con el que la web habla con la alerta nativa: reporta el estado del
 * dispositivo, programa los ensayos y ayuda a conceder permisos, con un acceso
 * directo propio para Xiaomi/Redmi/POCO.
 */
@CapacitorPlugin(name = "CotriAlerta")
public class CotriAlertaPlugin extends Plugin {

    private static final int REQ_POST_NOTIFICATIONS = 4203;

    /** Diagnóstico: permisos, volumen de alarma, "No molestar", marca y últimos ensayos. */
    @PluginMethod
    public void estado(PluginCall call) {
        Context context = getContext();
        if (context == null) { call.reject("NO_CONTEXT", "NO_CONTEXT"); return; }

        boolean pantallaCompleta = tienePermisoPantallaCompleta(context);
        boolean avisos = tienePermisoAvisos(context);
        int volumenAlarma = obtenerVolumenAlarma(context);
        int volumenAlarmaMax = obtenerVolumenAlarmaMax(context);
        boolean noMolestarActivo = estaNoMolestarActivo(context);
        String marca = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        boolean esXiaomi = detectarXiaomi(marca, Build.BRAND);

        JSObject ret = new JSObject();
        ret.put("pantallaCompleta", pantallaCompleta);
        ret.put("avisos", avisos);
        ret.put("volumenAlarma", volumenAlarma);
        ret.put("volumenAlarmaMax", volumenAlarmaMax);
        ret.put("noMolestar", noMolestarActivo);
        ret.put("marca", marca);
        ret.put("esXiaomi", esXiaomi);
        ret.put("ultimaPrueba", leerUltimaPrueba(context));
        ret.put("ultimaPruebaPanico", leerUltimaPruebaPanico(context));
        call.resolve(ret);
    }

    /**
     * La web avisa si la pantalla del conductor está activa (por defecto sí).
     * Las alertas la toman como visible solo si además la activity está en
     * primer plano.
     */
    @PluginMethod
    public void pantallaConductorActiva(PluginCall call) {
        Context context = getContext();
        // A missing "activa" defaults to true. Boolean.TRUE.equals turns an explicit null into
        // false.
        boolean visible = Boolean.TRUE.equals(call.getBoolean("activa", true));
        // Both alert types get the same value, and it is true only when the web says visible and
        // the activity is in the foreground.
        boolean enPrimerPlano = visible && MainActivity.estaEnPrimerPlano();
        AlertaCarrera.setPantallaConductorVisible(enPrimerPlano);
        AlertaPanico.setPantallaConductorVisible(enPrimerPlano);
        // Con la pantalla activa, se pide el permiso de avisos si todavía falta.
        if (visible && context != null) solicitarPermisoAvisosSiFalta(context, getActivity());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /** Olvida la alerta de pánico pendiente con el id indicado. */
    @PluginMethod
    public void panicoSinRelevo(PluginCall call) {
        AlertaPanico.olvidarPendiente(call.getString("id", null));
        call.resolve();
    }

    /**
     * Botón de ayuda del diagnóstico: abre, en este orden y hasta que uno
     * funcione, los ajustes de notificaciones de la app (si faltan avisos), el
     * permiso de pantalla completa (Android 14+), el editor de permisos de MIUI
     * (Xiaomi) o la pantalla general de la app en Ajustes.
     */
    @PluginMethod
    public void pedirPantallaCompleta(PluginCall call) {
        Context context = getContext();
        if (context == null) { call.reject("NO_CONTEXT", "NO_CONTEXT"); return; }
        boolean avisos = tienePermisoAvisos(context);
        // The runtime prompt and the settings screen below can both appear in the same call.
        if (!avisos) solicitarPermisoAvisosSiFalta(context, getActivity());
        boolean abierto = false;
        // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26.
        if (!avisos && Build.VERSION.SDK_INT >= 26) {
            try {
                Intent intent =
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                // NEW_TASK is required because getContext() may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                abierto = true;
            } catch (Throwable t) {
                abierto = false;
            }
        }
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34.
        if (!abierto && Build.VERSION.SDK_INT >= 34) {
            try {
                Intent intentCompleta =
                    new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + context.getPackageName()));
                intentCompleta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentCompleta);
                abierto = true;
            } catch (Throwable t) {
                // NO_CRASH: seguimos por el siguiente camino.
            }
        }
        // Build.MANUFACTURER may be null here; detectarXiaomi treats null as "".
        if (!abierto && detectarXiaomi(Build.MANUFACTURER, Build.BRAND)) {
            try {
                Intent intentMiui =
                    new Intent("miui.intent.action.APP_PERM_EDITOR");
                intentMiui.putExtra("extra_pkgname", context.getPackageName());
                intentMiui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentMiui);
                abierto = true;
            } catch (Throwable t) {
                abierto = false;
            }
        }
        // Last resort, tried only if every earlier startActivity failed or was skipped.
        if (!abierto) {
            try {
                Intent intentAjustes =
                    new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName()));
                intentAjustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentAjustes);
                abierto = true;
            } catch (Throwable t) {
                // NO_CRASH.
            }
        }
        JSObject ret = new JSObject();
        // false only when every attempted startActivity threw.
        ret.put("ok", abierto);
        call.resolve(ret);
    }

    /** Programa un ensayo de la alerta de carrera a N segundos (1 a 30, por defecto 5). */
    @PluginMethod
    public void probar(PluginCall call) {
        Context context = getContext();
        if (context == null) { call.reject("NO_CONTEXT", "NO_CONTEXT"); return; }
        solicitarPermisoAvisosSiFalta(context, getActivity());
        Integer pedido = call.getInt("segundos", 5);
        int segundos = 5;
        // Anything outside 1..30, or a missing value, falls back to 5 rather than being clamped.
        // For example, 0 and 45 both give 5.
        if (pedido != null && pedido > 0 && pedido <= 30) segundos = pedido;
        AlertaCarrera.programarEnsayo(context, segundos);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("segundos", segundos);
        call.resolve(ret);
    }

    /** Mismo ensayo, pero de la alerta de pánico. */
    @PluginMethod
    public void probarPanico(PluginCall call) {
        Context context = getContext();
        if (context == null) { call.reject("NO_CONTEXT", "NO_CONTEXT"); return; }
        solicitarPermisoAvisosSiFalta(context, getActivity());
        Integer pedido = call.getInt("segundos", 5);
        int segundos = 5;
        if (pedido != null && pedido > 0 && pedido <= 30) segundos = pedido;
        AlertaPanico.programarEnsayo(context, segundos);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("segundos", segundos);
        call.resolve(ret);
    }

    // ── helpers ────────────────────────────────────────────────────────────

    /** En Android 13+ pide POST_NOTIFICATIONS si todavía no está concedido; necesita una activity. */
    private static void solicitarPermisoAvisosSiFalta(Context context, Activity activity) {
        // Below API 33 there is no runtime prompt for notifications, and without an activity the
        // request cannot be shown.
        if (Build.VERSION.SDK_INT < 33 || activity == null) return;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
            ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIFICATIONS);
        } catch (Throwable t) {
            // NO_CRASH: sin el permiso la app sigue, solo que sin avisos.
        }
    }

    private static boolean tienePermisoAvisos(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            }
            // On API 33+ both the runtime permission and the app-level notification switch must be
            // on.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Throwable t) {
            // A failed check reports true, so an error never shows up as notifications being off.
            return true;
        }
    }

    private static boolean tienePermisoPantallaCompleta(Context context) {
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) return nm.canUseFullScreenIntent();
            } catch (Throwable t) {
                // NO_CRASH.
            }
        }
        // Also returns true when the manager is null or the call throws.
        return true; // antes de Android 14 no hace falta pedirlo
    }

    /** Volumen actual del canal de alarma; 1 si no se puede leer. */
    private static int obtenerVolumenAlarma(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A failed read gives 1, never 0, so it does not look like a muted alarm.
            return am != null ? am.getStreamVolume(AudioManager.STREAM_ALARM) : 1;
        } catch (Throwable t) {
            return 1;
        }
    }

    /** Volumen máximo del canal de alarma; 7 si no se puede leer. */
    private static int obtenerVolumenAlarmaMax(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am != null ? am.getStreamMaxVolume(AudioManager.STREAM_ALARM) : 7;
        } catch (Throwable t) {
            return 7;
        }
    }

    /** "No molestar" está activo si el filtro de interrupciones no es ALL ni UNKNOWN. */
    private static boolean estaNoMolestarActivo(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                int filtro = nm.getCurrentInterruptionFilter();
                // PRIORITY, ALARMS and NONE count as active; UNKNOWN counts as off.
                if (filtro != NotificationManager.INTERRUPTION_FILTER_ALL
                    && filtro != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return true;
            }
        } catch (Throwable t) {
            // NO_CRASH.
        }
        return false;
    }

    private static boolean detectarXiaomi(String manufacturer, String brand) {
        // Locale.ROOT keeps lowercasing independent of the device language. Matching is by
        // substring, so any name containing "poco" matches.
        String m = (manufacturer == null ? "" : manufacturer).toLowerCase(Locale.ROOT);
        String b = (brand == null ? "" : brand).toLowerCase(Locale.ROOT);
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")
            || b.contains("xiaomi") || b.contains("redmi") || b.contains("poco");
    }

    /** Lee de prefs el resultado del último ensayo de la alerta de carrera. */
    private static JSObject leerUltimaPrueba(Context context) {
        // Missing keys give the defaults ("ninguna", -1, false).
        SharedPreferences p = context.getSharedPreferences(
                AlertaCarrera.PREFS_DIAGNOSTICO, Context.MODE_PRIVATE);
        boolean realizada = p.getBoolean(AlertaCarrera.PREF_ENSAYO_REALIZADO, false);
        boolean cerradaPorUsuario = p.getBoolean(AlertaCarrera.PREF_ENSAYO_CERRADO_USUARIO, false);
        // -1 means no duration was recorded.
        long tardoMs = p.getLong(AlertaCarrera.PREF_ENSAYO_TARDO_MS, -1L);
        String estado = p.getString(AlertaCarrera.PREF_ENSAYO_ESTADO, "ninguna");
        JSObject o = new JSObject();
        o.put("realizada", realizada);
        o.put("cerradaPorUsuario", cerradaPorUsuario);
        o.put("tardoMs", tardoMs);
        if (tardoMs >= 0) {
            // Rounds to one decimal. For example, 12345 ms → round(123.45) = 123 → 12.3 s. The -1
            // sentinel is passed through unchanged as an integer.
            o.put("tardoSegundos", Math.round(tardoMs / 100.0) / 10.0);
        } else {
            o.put("tardoSegundos", -1);
        }
        o.put("estado", estado != null ? estado : "ninguna");
        return o;
    }

    /** Igual que la de la carrera, pero para el ensayo de la alerta de pánico. */
    private static JSObject leerUltimaPruebaPanico(Context context) {
        SharedPreferences p = context.getSharedPreferences(
                AlertaCarrera.PREFS_DIAGNOSTICO, Context.MODE_PRIVATE);
        // Same prefs file as the race test, with keys under the "ensayo_panico_" prefix.
        boolean realizada = p.getBoolean(AlertaPanico.PREF_ENSAYO_PANICO_REALIZADO, false);
        boolean cerradaPorUsuario = p.getBoolean(AlertaPanico.PREF_ENSAYO_PANICO_CERRADO_USUARIO, false);
        long tardoMs = p.getLong(AlertaPanico.PREF_ENSAYO_PANICO_TARDO_MS, -1L);
        String estado = p.getString(AlertaPanico.PREF_ENSAYO_PANICO_ESTADO, "ninguna");
        JSObject o = new JSObject();
        o.put("realizada", realizada);
        o.put("cerradaPorUsuario", cerradaPorUsuario);
        o.put("tardoMs", tardoMs);
        if (tardoMs >= 0) {
            o.put("tardoSegundos", Math.round(tardoMs / 100.0) / 10.0);
        } else {
            o.put("tardoSegundos", -1);
        }
        o.put("estado", estado != null ? estado : "ninguna");
        return o;
    }
}
