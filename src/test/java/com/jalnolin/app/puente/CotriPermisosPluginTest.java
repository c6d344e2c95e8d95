/*
 * Checks the CotriPermisos bridge on a bridge started without a server. It covers permission
 * state, the location request with a denied system dialog, the battery-optimization request, and
 * the brand-specific settings screen. The brand test makes Robolectric refuse activity starts that
 * nothing resolves, so the screens it should reach are registered first through instalarPantalla.
 */
package com.jalnolin.app.puente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.jalnolin.app.PuenteWeb;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CotriPermisosPluginTest {

    private PuenteWeb puente;

    @Before
    public void arrancar() throws Exception {
        puente = PuenteWeb.arrancar(null);
    }

    /** The host's part: an installed screen that answers the intent. */
    private void instalarPantalla(Intent intent, String paquete, String clase) {
        // Registers one resolvable activity for the intent, so that starting it succeeds once
        // checkActivities is on.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = paquete;
        info.activityInfo.name = clase;
        shadowOf(puente.actividad.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @After
    public void parar() {
        puente.cerrar();
    }

    @Test
    public void estadoYPedirUbicacionHastaNegadoParaSiempre() throws Exception {
        // On a fresh device both location and notifications read "negado"; granting the
        // notification permission turns only that one to "concedido".
        JSONObject e = puente.llamar("CotriPermisos", "estado", "{}").getJSONObject("data");
        assertEquals("negado", e.getString("ubicacion"));
        assertEquals("negado", e.getString("avisos"));
        puente.concederPermisos(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("concedido", puente.llamar("CotriPermisos", "estado", "{}")
                .getJSONObject("data").getString("avisos"));

        // The system dialog asks for fine and coarse location; the user denies it.
        String id = puente.enviar("CotriPermisos", "pedirUbicacion", "{}");
        puente.esperarHasta(() -> shadowOf(puente.actividad).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest pedido = shadowOf(puente.actividad).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, pedido.requestedPermissions);
        // Both permissions are denied and the result goes to the activity, which lets the pending
        // call resolve with "negadoParaSiempre".
        puente.actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("negadoParaSiempre", puente.esperar(id, 0).getJSONObject("data").getString("ubicacion"));

        // Granting fine location alone makes location and precise location "concedido", while
        // background location stays "negado".
        puente.concederPermisos(Manifest.permission.ACCESS_FINE_LOCATION);
        e = puente.llamar("CotriPermisos", "estado", "{}").getJSONObject("data");
        assertEquals("concedido", e.getString("ubicacion"));
        assertEquals("concedido", e.getString("ubicacionPrecisa"));
        assertEquals("negado", e.getString("ubicacionSiempre"));
    }

    @Test
    public void bateriaYAjustesDeLaMarca() throws Exception {
        // The battery request opens the ignore-optimizations screen for this package's URI.
        puente.llamar("CotriPermisos", "pedirBateriaSinRestriccion", "{}");
        Intent bateria = shadowOf(puente.actividad.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:com.jalnolin.app", bateria.getDataString());

        // A Xiaomi without MIUI's screens: as on a device, starting one that nothing provides fails.
        ShadowBuild.setManufacturer("Xiaomi");
        // From here on, starting an activity that nothing resolves fails as it would on a device.
        // Only the app-details screen is registered, so the call reports no brand-specific screen
        // and opens app details.
        shadowOf(puente.actividad.getApplication()).checkActivities(true);
        instalarPantalla(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", "com.jalnolin.app", null)), "com.android.settings", "Detalles");
        JSONObject r = puente.llamar("CotriPermisos", "abrirAjusteDeLaMarca", "{}").getJSONObject("data");
        assertEquals(false, r.getBoolean("especificoMarca"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(puente.actividad.getApplication()).getNextStartedActivity().getAction());

        // With MIUI's permission editor installed, that screen opens instead.
        instalarPantalla(new Intent("miui.intent.action.APP_PERM_EDITOR"), "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // With the MIUI permission editor registered, the call reports a brand-specific screen and
        // opens it with the package name as an extra.
        r = puente.llamar("CotriPermisos", "abrirAjusteDeLaMarca", "{}").getJSONObject("data");
        assertTrue(r.getBoolean("especificoMarca"));
        Intent miui = shadowOf(puente.actividad.getApplication()).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.getAction());
        assertEquals("com.jalnolin.app", miui.getStringExtra("extra_pkgname"));
    }
}
