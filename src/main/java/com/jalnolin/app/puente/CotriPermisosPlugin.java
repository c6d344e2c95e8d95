/*
 * Reports and requests Android permissions for a Capacitor web layer: notifications, location (any
 * and precise), background location and exemption from battery optimization, each mapped to one of
 * the status strings. Every request method either resolves at once with construirEstado() or first
 * records in SharedPreferences that the permission was asked and then hands the call to
 * Capacitor's permission request, whose callback alResponderPermiso resolves with a freshly built
 * state. A permanent denial is inferred only when that "asked" flag is set and
 * shouldShowRequestPermissionRationale reports no explanation to show. Methods that open Settings
 * start activities as new tasks, swallow failures and fall back to the app details screen.
 */
package com.jalnolin.app.puente;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

/**
 * Plugin "CotriPermisos": informa el estado de los permisos de avisos, ubicación,
 * ubicación en segundo plano y batería, los pide al sistema y abre los ajustes de
 * la app o el ajuste específico del fabricante.
 *
 * Cada permiso se informa como "concedido", "negado", "negadoParaSiempre" o
 * "noAplica". "negadoParaSiempre" se deduce de haberlo pedido antes (marca en
 * SharedPreferences) y de que Android ya no muestre la explicación.
 */
@CapacitorPlugin(
    name = "CotriPermisos",
    permissions = {
        @Permission(
            alias = CotriPermisosPlugin.ALIAS_AVISOS,
            strings = { "android.permission.POST_NOTIFICATIONS" }
        ),
        @Permission(
            alias = CotriPermisosPlugin.ALIAS_UBICACION,
            strings = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
            }
        ),
        @Permission(
            alias = CotriPermisosPlugin.ALIAS_UBICACION_SIEMPRE,
            strings = { "android.permission.ACCESS_BACKGROUND_LOCATION" }
        )
    }
)
public class CotriPermisosPlugin extends Plugin {

    // Aliases must stay compile-time constants because the @Permission annotation above references
    // them, and requestPermissionForAlias looks permissions up by these same strings.
    static final String ALIAS_AVISOS = "avisos";
    static final String ALIAS_UBICACION = "ubicacion";
    static final String ALIAS_UBICACION_SIEMPRE = "ubicacionSiempre";

    // One preferences file holds a true flag per requested group; the shown code only ever sets
    // these keys, so once a group has been asked it stays marked as asked.
    private static final String PREFS_PERMISOS = "cotri_permisos_prefs";
    private static final String PREF_PEDIDO_AVISOS = "pedido_avisos";
    private static final String PREF_PEDIDO_UBICACION = "pedido_ubicacion";
    private static final String PREF_PEDIDO_UBICACION_SIEMPRE = "pedido_ubicacion_siempre";

    // Returns the same snapshot that every request path resolves with, so the web side reads one
    // shape everywhere.
    @PluginMethod
    public void estado(PluginCall call) {
        call.resolve(construirEstado());
    }

    // From API 33 notifications are a runtime permission and go through the dialog; below that
    // they can only be changed in Settings, so that path opens a screen and resolves without
    // waiting.
    @PluginMethod
    public void pedirAvisos(PluginCall call) {
        Context contexto = getContext();
        if (contexto == null) {
            call.resolve(construirEstado());
            return;
        }

        // API 33 is the first level where POST_NOTIFICATIONS exists as a runtime permission.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean yaConcedido = ContextCompat.checkSelfPermission(
                contexto,
                "android.permission.POST_NOTIFICATIONS"
            ) == PackageManager.PERMISSION_GRANTED;
            if (yaConcedido) {
                call.resolve(construirEstado());
                return;
            }

            // Antes de mostrar el diálogo, marcar que ya preguntamos: así, si lo niegan
            // y después Android "baja" a "no preguntar de nuevo", ya sabemos que venía
            // de negado y no de "nunca se pidió".
            marcarPedido(contexto, PREF_PEDIDO_AVISOS);
            // The callback name must match the alResponderPermiso method exactly, or Capacitor
            // cannot route the user's answer back and the call is never resolved.
            requestPermissionForAlias(ALIAS_AVISOS, call, "alResponderPermiso");
            return;
        }

        // The state resolved right after launching Settings predates anything the user changes
        // there, so it still shows the old value.
        boolean avisosHabilitados = NotificationManagerCompat.from(contexto).areNotificationsEnabled();
        if (!avisosHabilitados) {
            abrirAjustesNotificacionesOApp(contexto);
        }
        call.resolve(construirEstado());
    }

    @PluginMethod
    public void pedirUbicacion(PluginCall call) {
        Context contexto = getContext();
        if (contexto == null) {
            call.resolve(construirEstado());
            return;
        }

        // Only precise location is checked here: a user holding just approximate location is asked
        // again for the whole group, which gives them the chance to upgrade to precise.
        boolean precisaConcedida = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;
        if (precisaConcedida) {
            // Ya tiene lo más importante. No insistimos para pedir "solo aproximada".
            call.resolve(construirEstado());
            return;
        }

        // The flag is written before the dialog so that a denial followed by "don't ask again" is
        // classified as negadoParaSiempre rather than never asked.
        marcarPedido(contexto, PREF_PEDIDO_UBICACION);
        requestPermissionForAlias(ALIAS_UBICACION, call, "alResponderPermiso");
    }

    @PluginMethod
    public void pedirUbicacionSiempre(PluginCall call) {
        Context contexto = getContext();
        // Below API 29 background location is not a separate permission; evaluarUbicacionSiempre
        // reports noAplica there.
        if (contexto == null || Build.VERSION.SDK_INT < 29) {
            call.resolve(construirEstado());
            return;
        }

        boolean tieneLoNormal = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;
        boolean yaSiempre = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_BACKGROUND_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;

        // En Android esta opción es delicada: primero necesita ubicación normal.
        // Si todavía no la tiene, no la molestamos con lo avanzado.
        if (!tieneLoNormal || yaSiempre) {
            call.resolve(construirEstado());
            return;
        }

        marcarPedido(contexto, PREF_PEDIDO_UBICACION_SIEMPRE);
        requestPermissionForAlias(ALIAS_UBICACION_SIEMPRE, call, "alResponderPermiso");
    }

    // Does not inspect the grant result itself; construirEstado re-reads every permission, so all
    // fields reflect whatever the user just chose.
    @PermissionCallback
    private void alResponderPermiso(PluginCall call) {
        call.resolve(construirEstado());
    }

    // If PowerManager is missing or the app is not yet exempt, asks directly for this package; any
    // throw falls back to the general exemption list. The state is built immediately, before the
    // user answers, so it usually still shows the previous value.
    @PluginMethod
    public void pedirBateriaSinRestriccion(PluginCall call) {
        Context contexto = getContext();
        if (contexto != null) {
            try {
                PowerManager pm = (PowerManager) contexto.getSystemService(Context.POWER_SERVICE);
                String paquete = contexto.getPackageName();
                if (pm == null || !pm.isIgnoringBatteryOptimizations(paquete)) {
                    Intent pedir = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    pedir.setData(Uri.parse("package:" + paquete));
                    pedir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contexto.startActivity(pedir);
                }
            } catch (Throwable ignorado) {
                try {
                    Intent listado = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    listado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contexto.startActivity(listado);
                } catch (Throwable ignorado2) {
                    // Si tampoco se abre la lista, se responde igual con el estado actual.
                }
            }
        }
        call.resolve(construirEstado());
    }

    // Reports ok true even when there is no context or Settings failed to open, because
    // abrirAjustesAppInterno swallows errors.
    @PluginMethod
    public void abrirAjustesDeLaApp(PluginCall call) {
        Context contexto = getContext();
        if (contexto != null) {
            abrirAjustesAppInterno(contexto);
        }
        JSObject respuesta = new JSObject();
        respuesta.put("ok", true);
        call.resolve(respuesta);
    }

    // especificoMarca is true only when a manufacturer screen was actually started; otherwise the
    // generic app details screen is tried and ok is still true.
    @PluginMethod
    public void abrirAjusteDeLaMarca(PluginCall call) {
        Context contexto = getContext();
        boolean abrioPantalla = false;
        if (contexto != null) {
            abrioPantalla = intentarAbrirAjusteDeMarca(contexto);
            if (!abrioPantalla) {
                abrirAjustesAppInterno(contexto);
            }
        }
        JSObject respuesta = new JSObject();
        respuesta.put("ok", true);
        respuesta.put("especificoMarca", abrioPantalla);
        call.resolve(respuesta);
    }

    // Each evaluator returns "negado" for a null context, so this never throws on a missing
    // context; marca falls back to "Android" and android to the SDK number as text, for example
    // "34", when the release string is null.
    private JSObject construirEstado() {
        Context contexto = getContext();
        JSObject estado = new JSObject();
        String marca = Build.MANUFACTURER != null ? Build.MANUFACTURER : "Android";
        String android = Build.VERSION.RELEASE != null
            ? Build.VERSION.RELEASE
            : String.valueOf(Build.VERSION.SDK_INT);

        estado.put("avisos", evaluarAvisos(contexto));
        estado.put("ubicacion", evaluarUbicacion(contexto));
        estado.put("ubicacionPrecisa", evaluarUbicacionPrecisa(contexto));
        estado.put("ubicacionSiempre", evaluarUbicacionSiempre(contexto));
        estado.put("bateriaSinRestriccion", evaluarBateria(contexto));
        estado.put("marca", marca);
        estado.put("android", android);
        return estado;
    }

    // On API 33+ concedido needs both the runtime permission and the app-level notification
    // switch. For example, permission granted but notifications turned off in Settings fails the
    // first test and, with the flag set and no rationale shown, is reported as negadoParaSiempre,
    // pointing the user to Settings.
    private String evaluarAvisos(Context contexto) {
        if (contexto == null) return "negado";

        boolean apps = NotificationManagerCompat.from(contexto).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= 33) {
            boolean permiso = ContextCompat.checkSelfPermission(
                contexto,
                "android.permission.POST_NOTIFICATIONS"
            ) == PackageManager.PERMISSION_GRANTED;

            if (permiso && apps) return "concedido";

            // Si ya lo pedimos y Android ya no muestra diálogo, conviene abrir Ajustes.
            if (fuePedido(contexto, PREF_PEDIDO_AVISOS) && !debeMostrarExplicacion("android.permission.POST_NOTIFICATIONS")) {
                return "negadoParaSiempre";
            }
            return "negado";
        }

        if (apps) return "concedido";
        // Before API 33 there is no dialog to repeat, so any disabled state is reported as
        // permanent whether or not it was ever asked.
        return "negadoParaSiempre"; // En versiones anteriores el control real está en Ajustes.
    }

    // Either precise or approximate counts as granted; a permanent denial requires that neither
    // permission would show a rationale.
    private String evaluarUbicacion(Context contexto) {
        if (contexto == null) return "negado";

        boolean precisa = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;
        boolean general = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_COARSE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;

        if (precisa || general) return "concedido";

        if (fuePedido(contexto, PREF_PEDIDO_UBICACION)
            && !debeMostrarExplicacion("android.permission.ACCESS_FINE_LOCATION")
            && !debeMostrarExplicacion("android.permission.ACCESS_COARSE_LOCATION")) {
            return "negadoParaSiempre";
        }

        return "negado";
    }

    // Shares the flag with general location because both are requested together under one alias.
    // For example, with only approximate granted, ubicacion is concedido while this can still
    // report negadoParaSiempre.
    private String evaluarUbicacionPrecisa(Context contexto) {
        if (contexto == null) return "negado";

        boolean precisa = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;

        if (precisa) return "concedido";

        if (fuePedido(contexto, PREF_PEDIDO_UBICACION)
            && !debeMostrarExplicacion("android.permission.ACCESS_FINE_LOCATION")) {
            return "negadoParaSiempre";
        }

        return "negado";
    }

    // The null check comes before the version check, so a missing context yields negado even on
    // versions where the result would be noAplica.
    private String evaluarUbicacionSiempre(Context contexto) {
        if (contexto == null) return "negado";
        if (Build.VERSION.SDK_INT < 29) return "noAplica";

        boolean permiso = ContextCompat.checkSelfPermission(
            contexto,
            "android.permission.ACCESS_BACKGROUND_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED;

        if (permiso) return "concedido";

        if (fuePedido(contexto, PREF_PEDIDO_UBICACION_SIEMPRE)
            && !debeMostrarExplicacion("android.permission.ACCESS_BACKGROUND_LOCATION")) {
            return "negadoParaSiempre";
        }

        return "negado";
    }

    // Never returns negadoParaSiempre since no flag is kept for the battery request; a null
    // PowerManager counts as not exempt.
    private String evaluarBateria(Context contexto) {
        if (contexto == null) return "negado";

        PowerManager pm = (PowerManager) contexto.getSystemService(Context.POWER_SERVICE);
        boolean exento = pm != null && pm.isIgnoringBatteryOptimizations(contexto.getPackageName());
        return exento ? "concedido" : "negado";
    }

    // Without an activity this returns false, which the evaluators read as "no explanation left";
    // combined with a set flag they then report negadoParaSiempre.
    private boolean debeMostrarExplicacion(String permisoAndroid) {
        AppCompatActivity actividad = getActivity();
        if (actividad == null) return false;
        return ActivityCompat.shouldShowRequestPermissionRationale(actividad, permisoAndroid);
    }

    // Uses the application context so the flag lands in the same preferences file whichever
    // context the caller holds; apply() updates the in-memory values at once, so an immediate
    // fuePedido sees the flag even before the disk write finishes.
    private static void marcarPedido(Context contexto, String clavePedido) {
        SharedPreferences prefs = contexto
            .getApplicationContext()
            .getSharedPreferences(PREFS_PERMISOS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(clavePedido, true).apply();
    }

    // Defaults to false, which is what distinguishes a permission never asked from one denied
    // permanently.
    private static boolean fuePedido(Context contexto, String clavePedido) {
        SharedPreferences prefs = contexto
            .getApplicationContext()
            .getSharedPreferences(PREFS_PERMISOS, Context.MODE_PRIVATE);
        return prefs.getBoolean(clavePedido, false);
    }

    // The URI uses the package scheme with this app's package name so the details screen opens for
    // this app; errors are swallowed, so callers cannot tell whether anything opened.
    private static void abrirAjustesAppInterno(Context contexto) {
        try {
            Intent intento = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intento.setData(Uri.fromParts("package", contexto.getPackageName(), null));
            intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contexto.startActivity(intento);
        } catch (Throwable ignorado) {
            // Si no se puede abrir Ajustes, se ignora.
        }
    }

    // The per-app notification screen exists only from API 26; older versions and any launch
    // failure both end on the app details screen.
    private static void abrirAjustesNotificacionesOApp(Context contexto) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent intento = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intento.putExtra(Settings.EXTRA_APP_PACKAGE, contexto.getPackageName());
                intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexto.startActivity(intento);
                return;
            } catch (Throwable ignorado) {
                // Cae al ajuste normal de la app.
            }
        }
        abrirAjustesAppInterno(contexto);
    }

    /**
     * Intenta abrir la pantalla específica del fabricante. Si no existe o el
     * sistema la prohíbe, devuelve false y se abre Ajustes normal.
     */
    private static boolean intentarAbrirAjusteDeMarca(Context contexto) {
        // Lower-casing with Locale.ROOT keeps the matching independent of the device language; a
        // null manufacturer becomes an empty string, which matches no group and ends in false.
        String fabricante = Build.MANUFACTURER != null
            ? Build.MANUFACTURER.toLowerCase(Locale.ROOT)
            : "";
        String paquete = contexto.getPackageName();

        // The groups are separate ifs, not else-ifs, so a name containing fragments of several
        // groups tries each group in order. This group first tries an action intent, then an
        // explicit component; resolveActivity avoids launching unresolvable intents and the try
        // covers exceptions such as SecurityException.
        if (fabricante.contains("xiaomi") || fabricante.contains("redmi") || fabricante.contains("poco")) {
            try {
                Intent a = new Intent("miui.intent.action.APP_PERM_EDITOR");
                a.putExtra("extra_pkgname", paquete);
                a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (a.resolveActivity(contexto.getPackageManager()) != null) {
                    contexto.startActivity(a);
                    return true;
                }
            } catch (Throwable ignorado) {
                // Se prueba la otra ruta de MIUI.
            }
            try {
                Intent a = new Intent();
                a.setComponent(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                ));
                a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (a.resolveActivity(contexto.getPackageManager()) != null) {
                    contexto.startActivity(a);
                    return true;
                }
            } catch (Throwable ignorado) {
                // Sigue con las demás comprobaciones.
            }
        }

        if (fabricante.contains("huawei") || fabricante.contains("honor")) {
            // Each candidate is a package and activity class pair tried in order; the first one
            // that resolves and starts ends the search with true.
            String[][] candidatos = {
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"}
            };
            for (String[] c : candidatos) {
                if (iniciarComponenteSiExiste(contexto, c[0], c[1])) return true;
            }
        }

        if (fabricante.contains("oppo") || fabricante.contains("realme") || fabricante.contains("oneplus")) {
            String[][] candidatos = {
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"}
            };
            for (String[] c : candidatos) {
                if (iniciarComponenteSiExiste(contexto, c[0], c[1])) return true;
            }
        }

        if (fabricante.contains("vivo")) {
            String[][] candidatos = {
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"}
            };
            for (String[] c : candidatos) {
                if (iniciarComponenteSiExiste(contexto, c[0], c[1])) return true;
            }
        }

        if (fabricante.contains("samsung")) {
            String[][] candidatos = {
                {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"},
                {"com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"}
            };
            for (String[] c : candidatos) {
                if (iniciarComponenteSiExiste(contexto, c[0], c[1])) return true;
            }
        }

        // Reaching here means no candidate started, and abrirAjusteDeLaMarca then opens the
        // generic app details screen.
        return false;
    }

    // Returns true only when the component resolves and startActivity does not throw; a throw
    // after a successful resolution still returns false so the caller moves on to the next
    // candidate.
    private static boolean iniciarComponenteSiExiste(Context contexto, String paquete, String clase) {
        try {
            Intent a = new Intent();
            a.setComponent(new ComponentName(paquete, clase));
            a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (a.resolveActivity(contexto.getPackageManager()) != null) {
                contexto.startActivity(a);
                return true;
            }
        } catch (Throwable ignorado) {
            // Pasa al siguiente candidato o al fallback.
        }
        return false;
    }
}
