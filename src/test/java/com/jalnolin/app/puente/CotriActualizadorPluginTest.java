/*
 * Exercises the CotriActualizador bridge against a version published on the stub server. It checks
 * the consult call, download-and-install with size, hash and signer checks, and the
 * install-permission queries. Robolectric cannot read signers from an archive, so the package
 * manager is given the signing info of the installed app and of the downloaded file before a
 * download. Each test gets a signed-in bridge, and the server stops after it.
 */
package com.jalnolin.app.puente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.jalnolin.app.PuenteWeb;
import com.jalnolin.app.stubs.ServidorCotri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class CotriActualizadorPluginTest {

    private ServidorCotri servidor;
    private PuenteWeb puente;
    private Application app;

    @Before
    public void arrancar() throws Exception {
        servidor = ServidorCotri.iniciar();
        puente = PuenteWeb.arrancarConSesion(servidor);
        app = puente.actividad.getApplication();
    }

    @After
    public void parar() throws Exception {
        puente.cerrar();
        servidor.detener();
    }

    /**
     * The host's part: the package manager knows the installed app's signing certificate and reads
     * the downloaded archive's. Robolectric can't read an archive's signer itself (its native zip
     * can't open v1 signatures and the v2 verifier needs java.nio internals the JVM hides), so the
     * archive's package and signer are registered for the path the app downloads to.
     */
    private void firmadasCon(HeldCertificate instalada, HeldCertificate archivo) throws Exception {
        // The signer of the installed package is replaced directly in Robolectric's mutable
        // package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = firmas(instalada);
        PackageInfo descargada = new PackageInfo();
        descargada.packageName = app.getPackageName();
        descargada.signingInfo = firmas(archivo);
        // The path has to match where the app saves its download, because the archive info is
        // registered by path.
        File destino = new File(new File(app.getCacheDir(), "actualizacion"), "jalnolin-actualizacion.apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(destino.getAbsolutePath(), descargada);
    }

    private static SigningInfo firmas(HeldCertificate firma) throws Exception {
        // SigningInfo is created and filled through its shadow, holding one signature made from
        // the certificate's encoded bytes.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo sombra = Shadow.extract(info);
        sombra.setSignatures(new Signature[] {new Signature(firma.certificate().getEncoded())});
        return info;
    }

    @Test
    public void consultarSinPublicarYConVersionNueva() throws Exception {
        // With nothing published, both flags are false. After version 2 is published as mandatory,
        // the result also reports the installed version as 1, "0.1.0".
        JSONObject r = puente.llamar("CotriActualizador", "consultar", "{}").getJSONObject("data");
        assertFalse(r.getBoolean("publicada"));
        assertFalse(r.getBoolean("hay"));

        servidor.publicarVersion(2, "0.2.0", new byte[] {1, 2, 3, 4}, true);
        r = puente.llamar("CotriActualizador", "consultar", "{}").getJSONObject("data");
        assertTrue(r.getBoolean("publicada") && r.getBoolean("hay") && r.getBoolean("obligatoria"));
        JSONObject nueva = r.getJSONObject("nueva");
        assertEquals(2, nueva.getInt("versionCode"));
        assertEquals("0.2.0", nueva.getString("versionName"));
        assertEquals(4, nueva.getInt("size"));
        assertEquals(1, r.getJSONObject("instalada").getInt("versionCode"));
        assertEquals("0.1.0", r.getJSONObject("instalada").getString("versionName"));
    }

    @Test
    public void descargaVerificadaAbreElInstaladorYUnaDanadaSeRechaza() throws Exception {
        HeldCertificate firma = new HeldCertificate.Builder().commonName("Cotri").build();
        // The same certificate signs both sides, so the first download can only be rejected over
        // size or hash.
        firmadasCon(firma, firma);
        // A real archive file from the build directory provides the published bytes.
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        servidor.publicarVersion(2, "0.2.0", apk, false);

        // The listener is registered before the call, so every progress event is captured. The
        // last event reports the full length as both downloaded and total.
        String progreso = puente.escuchar("CotriActualizador", "progreso");
        JSONObject r = puente.llamar("CotriActualizador", "descargarEInstalar", "{}");
        assertTrue(r.toString(), r.getBoolean("success"));
        List<JSONObject> eventos = puente.recibidas(progreso);
        JSONObject ultimo = eventos.get(eventos.size() - 1).getJSONObject("data");
        assertEquals(apk.length, ultimo.getLong("bajados"));
        assertEquals(apk.length, ultimo.getLong("total"));
        // The installer is opened with ACTION_VIEW on a content URI from the app's file provider,
        // with the package-archive MIME type.
        Intent instalador = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        assertEquals("content", instalador.getData().getScheme());
        assertEquals("com.jalnolin.app.fileprovider", instalador.getData().getAuthority());

        byte[] danado = apk.clone();
        // XOR with 0x55 changes one middle byte, so the size stays the same and only the hash
        // differs. The download is refused, and the update folder is left empty.
        danado[danado.length / 2] ^= 0x55;
        servidor.reemplazarArchivoPublicado(danado);
        r = puente.llamar("CotriActualizador", "descargarEInstalar", "{}");
        assertEquals("La descarga no es válida. Inténtalo de nuevo.", r.getJSONObject("error").getString("message"));
        File carpeta = new File(app.getCacheDir(), "actualizacion");
        assertEquals(0, carpeta.listFiles().length);

        // The right bytes signed by someone else are refused too.
        servidor.reemplazarArchivoPublicado(apk);
        // The bytes are correct again, but the archive's signer no longer matches the installed
        // one, so the download is refused with the same message.
        firmadasCon(firma, new HeldCertificate.Builder().commonName("Otro").build());
        r = puente.llamar("CotriActualizador", "descargarEInstalar", "{}");
        assertEquals("La descarga no es válida. Inténtalo de nuevo.", r.getJSONObject("error").getString("message"));
    }

    @Test
    public void permisoYAjusteDeInstalacion() throws Exception {
        // permisoInstalar reports whatever the package manager says about installing packages,
        // false and then true.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(puente.llamar("CotriActualizador", "permisoInstalar", "{}").getJSONObject("data")
                .getBoolean("concedido"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(puente.llamar("CotriActualizador", "permisoInstalar", "{}").getJSONObject("data")
                .getBoolean("concedido"));

        // The settings screen for unknown sources opens for this package's URI.
        puente.llamar("CotriActualizador", "abrirAjusteInstalar", "{}");
        Intent ajuste = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.getAction());
        assertEquals("package:com.jalnolin.app", ajuste.getDataString());
    }
}
