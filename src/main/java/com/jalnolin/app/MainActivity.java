package com.jalnolin.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.jalnolin.app.alerta.AlertaCarrera;
import com.jalnolin.app.alerta.CotriAlertaPlugin;
import com.jalnolin.app.alerta.panico.AlertaPanico;
import com.jalnolin.app.logica.RelojServidor;
import com.jalnolin.app.puente.CotriActualizadorPlugin;
import com.jalnolin.app.puente.CotriPermisosPlugin;
import com.jalnolin.app.puente.CotriServicioPlugin;
import com.jalnolin.app.puente.CotriVozPlugin;
import com.jalnolin.app.red.CotriNetPlugin;
import com.jalnolin.app.servicio.ServicioDisponible;
import com.jalnolin.app.servicio.VisibilidadApp;
import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity. It keeps a static reference to the resumed instance so other components
 * can ask whether the main UI or the driver panel is visible.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Set in onResume and cleared in onPause. It is volatile because estaConductorEnPrimerPlano
     * may read it from threads other than the main one.
     */
    private static volatile MainActivity instanciaEnPrimerPlano = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge that
        // loads them.
        registerPlugin(CotriNetPlugin.class);
        registerPlugin(CotriAlertaPlugin.class);
        registerPlugin(CotriServicioPlugin.class);
        registerPlugin(CotriPermisosPlugin.class);
        registerPlugin(CotriActualizadorPlugin.class);
        registerPlugin(CotriVozPlugin.class);
        // Se marca visible antes de crear el bridge.
        VisibilidadApp.fijarEnPrimerPlano(true);
        super.onCreate(savedInstanceState);

        // Las alertas de carrera y de pánico usan la hora del servidor.
        AlertaCarrera.setReloj(RelojServidor::ahoraServidor);
        AlertaPanico.setReloj(RelojServidor::ahoraServidor);

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null
                    && notificationManager.getNotificationChannel("cotri_carreras") != null) {
                // Android no cambia la configuración de un canal ya existente:
                // se borra para que vuelva a crearse con la actual.
                notificationManager.deleteNotificationChannel("cotri_carreras");
            }
        }
        // The deletion above removes only the old channel id; the current carreras channel
        // (CANAL_CARRERAS_ID) is created only when missing, so user changes to it are kept.
        AlertaCarrera.asegurarCanalCarreras(this);
        AlertaPanico.asegurarCanalPanico(this);

        // Ruta de destino o apertura del panel pedidas por el Intent de arranque.
        aplicarRutaDestino(getIntent());
        // Both handlers post to the WebView, so the route navigation is queued before the
        // conductor-panel check.
        manejarIntentConductor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent so a later getIntent returns it rather than the launch Intent.
        setIntent(intent);
        aplicarRutaDestino(intent);
        manejarIntentConductor(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        VisibilidadApp.fijarEnPrimerPlano(true);
        ServicioDisponible.alEntrarAppEnPrimerPlano();
    }

    @Override
    public void onResume() {
        super.onResume();
        instanciaEnPrimerPlano = this;
        boolean enPanelConductor = esPantallaConductor();
        AlertaCarrera.setPantallaConductorVisible(enPanelConductor);
        AlertaPanico.setPantallaConductorVisible(enPanelConductor);
        VisibilidadApp.fijarEnPrimerPlano(true);
        ServicioDisponible.alEntrarAppEnPrimerPlano();
    }

    @Override
    public void onPause() {
        // Cleared only if it still points to this instance, so pausing an older instance does not
        // erase a newer resumed one.
        if (instanciaEnPrimerPlano == this) {
            instanciaEnPrimerPlano = null;
        }
        AlertaCarrera.setPantallaConductorVisible(false);
        AlertaPanico.setPantallaConductorVisible(false);
        ServicioDisponible.alSalirAppDePrimerPlano();
        AlertaPanico.alSalirDePrimerPlano(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Visibility is dropped only in onStop. Between onPause and onStop, VisibilidadApp still
        // reports visible while estaEnPrimerPlano already returns false.
        VisibilidadApp.fijarEnPrimerPlano(false);
        ServicioDisponible.alCambiarVisibilidad();
        super.onStop();
    }

    /** True si la interfaz principal de Capacitor está visible. */
    public static boolean estaEnPrimerPlano() {
        // True only between onResume and onPause.
        return instanciaEnPrimerPlano != null;
    }

    /**
     * True si el conductor tiene el panel de conducción visible.
     */
    public static boolean estaConductorEnPrimerPlano() {
        MainActivity activity = instanciaEnPrimerPlano;
        if (activity == null) return false;
        // El WebView solo se consulta en el hilo principal; desde otro
        // hilo se reutiliza el último valor conocido.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            boolean visible = activity.esPantallaConductor();
            AlertaCarrera.setPantallaConductorVisible(visible);
            AlertaPanico.setPantallaConductorVisible(visible);
            return visible;
        }
        // Off the main thread this returns the flag cached by AlertaCarrera, which is last set in
        // onResume, onPause or a main-thread call.
        return AlertaCarrera.isPantallaConductorVisible();
    }

    /** True si el WebView muestra la pantalla del conductor (/conductor*). */
    private boolean esPantallaConductor() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return false;
            String url = getBridge().getWebView().getUrl();
            // Substring match: "/conductor.html" and "/conductor/x" both count.
            return url != null && url.contains("/conductor");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** URL base del servidor activo. */
    private String origenApp() {
        String origen = getBridge() != null ? getBridge().getServerUrl() : null;
        if (origen == null || origen.isEmpty()) {
            // Used when the bridge is missing or has no server URL yet.
            origen = "https://app.empresa.example";
        }
        return origen;
    }

    /**
     * Navega al panel del conductor cuando llega la acción de abrirlo.
     * Si la pantalla ya está en el panel, no hace nada.
     */
    private void manejarIntentConductor(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if (!"com.jalnolin.app.ABRIR_CONDUCTOR".equals(action)) return;
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView webView = getBridge().getWebView();
        webView.post(() -> {
            String actual = webView.getUrl();
            // Matches "conductor" without the slash, which is broader than esPantallaConductor.
            if (actual != null && actual.contains("conductor")) {
                return;
            }
            webView.loadUrl(origenApp() + "/conductor.html");
        });
    }

    /**
     * Navega el WebView a la ruta pedida en el Intent, usando el mismo
     * origen del servidor activo. Si ya está en esa ruta, solo dispara
     * los eventos visibilitychange/focus.
     */
    private void aplicarRutaDestino(Intent intent) {
        if (intent == null) return;
        String ruta = intent.getStringExtra(AlertaCarrera.EXTRA_RUTA_DESTINO);
        // Only paths starting with a single "/" are accepted. Empty, relative and "//" paths are
        // ignored.
        if (ruta == null || ruta.isEmpty()
                || !ruta.startsWith("/") || ruta.startsWith("//")) return;
        // Se consume el extra.
        intent.removeExtra(AlertaCarrera.EXTRA_RUTA_DESTINO);
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            WebView webView = getBridge().getWebView();
            webView.post(() -> {
                String actual = webView.getUrl();
                String objetivo = origenApp() + ruta;
                if (actual != null && actual.startsWith(objetivo)) {
                    webView.evaluateJavascript(
                        "document.dispatchEvent(new Event('visibilitychange'));"
                        + " window.dispatchEvent(new Event('focus'));", null);
                } else {
                    webView.loadUrl(objetivo);
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
