/*
 * Drives the full-screen carrera alert shown over the lock screen. onCreate sets the window flags
 * before super.onCreate, binds the views, wires the buttons to AlertaCarrera, links itself and
 * starts the background blink. onNewIntent and onResume link again, so AlertaCarrera keeps
 * pointing at the live instance, and onDestroy stops the blink and unlinks. AlertaCarrera then
 * pushes state through the package-private methods at the end: the full offer, the countdown, a
 * status message, and the close.
 */
package com.jalnolin.app.alerta;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnolin.app.R;
import com.jalnolin.app.logica.OfertaActiva;

/**
 * Pantalla completa de alerta de carrera, mostrada sobre la pantalla de
 * bloqueo. Mientras vive se vincula con AlertaCarrera, que le empuja la
 * oferta, la cuenta regresiva, los mensajes de estado y el cierre.
 * Los botones no deciden: delegan en AlertaCarrera.
 */
public class AlertaCarreraActivity extends AppCompatActivity {

    private View rootView;
    private TextView bannerEnsayo;
    private TextView txtCuentaRegresiva;
    private TextView txtRecogerEn;
    private TextView txtReferencia;
    private TextView txtDistanciaMinutos;
    private TextView txtPasajeroNombre;
    private TextView txtEstadoMensaje;
    private Button btnAceptar;
    private Button btnRechazar;
    private Button btnCerrarEnsayo;

    /**
     * Non-null only while the blink runs. detenerParpadeo cancels and clears it, so a second start
     * never leaves two animators running.
     */
    private ValueAnimator animadorFondo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // La ventana debe nacer encendida y sobre la pantalla de bloqueo.
        configurarVentanaSobreBloqueo();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_carrera);

        rootView            = findViewById(R.id.alertaRoot);
        bannerEnsayo        = findViewById(R.id.alertaBannerEnsayo);
        txtCuentaRegresiva  = findViewById(R.id.alertaCuentaRegresiva);
        txtRecogerEn        = findViewById(R.id.alertaRecogerEn);
        txtReferencia       = findViewById(R.id.alertaReferencia);
        txtDistanciaMinutos = findViewById(R.id.alertaDistanciaMinutos);
        txtPasajeroNombre   = findViewById(R.id.alertaPasajeroNombre);
        txtEstadoMensaje    = findViewById(R.id.alertaEstadoMensaje);
        btnAceptar          = findViewById(R.id.btnAceptar);
        btnRechazar         = findViewById(R.id.btnRechazar);
        btnCerrarEnsayo     = findViewById(R.id.btnCerrarEnsayo);

        // The buttons only report the tap. Enabling, labels and closing come back from
        // AlertaCarrera through mostrarOferta, mostrarMensajeEstado and cerrarPantalla.
        btnAceptar.setOnClickListener(v -> AlertaCarrera.tocarAceptar(this));
        btnRechazar.setOnClickListener(v -> AlertaCarrera.tocarRechazar(this));
        btnCerrarEnsayo.setOnClickListener(v -> AlertaCarrera.cerrarEnsayo(this, true));

        AlertaCarrera.vincularActividad(this);
        iniciarParpadeoSiCorresponde();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The activity can be reused for a new Intent, so it links again. The offer it shows comes
        // from AlertaCarrera, never from the Intent extras.
        AlertaCarrera.vincularActividad(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlertaCarrera.registrarPantallaMostrada(this);
        AlertaCarrera.vincularActividad(this);
    }

    @Override
    protected void onDestroy() {
        // The blink is cancelled before unlinking, so no animator keeps repainting a view that is
        // being destroyed.
        detenerParpadeo();
        AlertaCarrera.desvincularActividad(this);
        super.onDestroy();
    }

    private void configurarVentanaSobreBloqueo() {
        // API 27 and up use the Activity setters, and older versions fall back to the window
        // flags. Keep-screen-on is added in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            //noinspection deprecation
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns false when animators are switched off system-wide (API 26 and up) or the animator
     * duration scale is 0. If the setting cannot be read, it assumes animations are on.
     */
    private boolean animacionesHabilitadas() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled()) {
            return false;
        }
        try {
            return Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Parpadeo oscuro ↔ ámbar. Sin animaciones habilitadas
     *  queda el fondo oscuro fijo. */
    private void iniciarParpadeoSiCorresponde() {
        detenerParpadeo();
        boolean animar = animacionesHabilitadas();
        // With animations off or no root view, the fixed dark background is used. The inner check
        // avoids painting a missing view.
        if (!animar || rootView == null) {
            if (rootView != null) rootView.setBackgroundColor(Color.parseColor("#0B0B0D"));
            return;
        }
        int oscuro = Color.parseColor("#0B0B0D");
        int ambar  = Color.parseColor("#423300");
        // Interpolates ARGB from dark to amber in 900 ms, then reverses, forever. One full
        // dark-amber-dark cycle takes 1800 ms.
        animadorFondo = ValueAnimator.ofObject(new ArgbEvaluator(), oscuro, ambar);
        animadorFondo.setDuration(900);
        animadorFondo.setRepeatCount(ValueAnimator.INFINITE);
        animadorFondo.setRepeatMode(ValueAnimator.REVERSE);
        animadorFondo.addUpdateListener(a -> {
            Object valor = a.getAnimatedValue();
            // ofObject yields Object values, so each one is checked as Integer before it is
            // painted.
            if (valor instanceof Integer && rootView != null) {
                rootView.setBackgroundColor((Integer) valor);
            }
        });
        animadorFondo.start();
    }

    private void detenerParpadeo() {
        if (animadorFondo != null) {
            try { animadorFondo.cancel(); } catch (Throwable ignored) {}
            animadorFondo = null;
        }
        // Always resets to dark, so a cancelled blink never stays on an in-between amber shade.
        if (rootView != null) rootView.setBackgroundColor(Color.parseColor("#0B0B0D"));
    }

    // ---- Interfaz llamada desde AlertaCarrera ----

    void mostrarOferta(OfertaActiva.Oferta oferta, int segundosRestantes,
                       boolean botonesHabilitados, boolean aceptando) {
        // A null offer leaves the screen as it was.
        if (oferta == null) return;
        // Negative seconds are shown as 0; for example, -3 becomes "0".
        txtCuentaRegresiva.setText(String.valueOf(Math.max(0, segundosRestantes)));
        // An empty lugar falls back to the offer's own pickup text. Otherwise lugar is formatted
        // into the prefix string resource.
        txtRecogerEn.setText(oferta.lugar.isEmpty()
            ? oferta.textoRecogerEn()
            : getString(R.string.alerta_recoger_en_prefijo, oferta.lugar));

        String referencia = oferta.textoReferencia();
        // An empty reference, like an empty distance text below, hides its row instead of leaving
        // a blank line.
        if (referencia.isEmpty()) {
            txtReferencia.setVisibility(View.GONE);
        } else {
            txtReferencia.setText(referencia);
            txtReferencia.setVisibility(View.VISIBLE);
        }

        String distMin = oferta.textoDistanciaYMinutos();
        if (distMin.isEmpty()) {
            txtDistanciaMinutos.setVisibility(View.GONE);
        } else {
            txtDistanciaMinutos.setText(distMin);
            txtDistanciaMinutos.setVisibility(View.VISIBLE);
        }

        txtPasajeroNombre.setText(oferta.textoPasajero());

        if (oferta.ensayo) {
            // Ensayo: solo se puede cerrar.
            bannerEnsayo.setVisibility(View.VISIBLE);
            btnAceptar.setVisibility(View.GONE);
            btnRechazar.setVisibility(View.GONE);
            btnCerrarEnsayo.setVisibility(View.VISIBLE);
            btnCerrarEnsayo.setEnabled(true);
            // Returning here leaves botonesHabilitados and aceptando without effect for
            // rehearsals.
            return;
        }

        // A real offer undoes the rehearsal layout, since the same screen may have shown a
        // rehearsal before.
        bannerEnsayo.setVisibility(View.GONE);
        btnCerrarEnsayo.setVisibility(View.GONE);
        btnAceptar.setVisibility(View.VISIBLE);
        btnRechazar.setVisibility(View.VISIBLE);
        // Both buttons follow the gestora's enabled flag.
        btnAceptar.setEnabled(botonesHabilitados);
        btnRechazar.setEnabled(botonesHabilitados);
        // While an accept is in flight, the button shows the "accepting" label.
        btnAceptar.setText(aceptando
            ? R.string.alerta_boton_aceptando
            : R.string.alerta_boton_aceptar);
    }

    /**
     * The null check allows calls before the views are bound. The clamp to 0 is the same as in
     * mostrarOferta.
     */
    void actualizarCuentaRegresiva(int segundosRestantes) {
        if (txtCuentaRegresiva != null) {
            txtCuentaRegresiva.setText(String.valueOf(Math.max(0, segundosRestantes)));
        }
    }

    /**
     * Shows a status text and disables both buttons so no further tap is sent. With
     * cerrandoPantalla it also hides the buttons and stops the blink on dark, but it does not
     * finish the activity; that is left to cerrarPantalla.
     */
    void mostrarMensajeEstado(int resId, boolean cerrandoPantalla) {
        if (txtEstadoMensaje != null) {
            txtEstadoMensaje.setText(resId);
            txtEstadoMensaje.setVisibility(View.VISIBLE);
        }
        if (btnAceptar != null) {
            btnAceptar.setEnabled(false);
            if (cerrandoPantalla) btnAceptar.setVisibility(View.GONE);
        }
        if (btnRechazar != null) {
            btnRechazar.setEnabled(false);
            if (cerrandoPantalla) btnRechazar.setVisibility(View.GONE);
        }
        if (cerrandoPantalla) detenerParpadeo();
    }

    void cerrarPantalla() {
        detenerParpadeo();
        // The isFinishing check avoids finishing twice. finishAndRemoveTask also removes the
        // alert's task, so the alert does not stay in the recent apps list.
        if (!isFinishing()) finishAndRemoveTask();
    }
}
