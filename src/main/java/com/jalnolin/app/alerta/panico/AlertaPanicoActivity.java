/*
 * Full-screen panic screen that shows over the lock screen, turns the display on and keeps it on
 * while an incident is shown. The activity registers itself with AlertaPanico on create, on new
 * intent and on resume, and unregisters on destroy. AlertaPanico then pushes content into it
 * through mostrarIncidente, actualizarEstadoBotones, actualizarSenalYDistancia and cerrarPantalla,
 * and the buttons call back into AlertaPanico. A red background blinks when system animations are
 * enabled and stays solid dark red otherwise.
 */
package com.jalnolin.app.alerta.panico;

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
import com.jalnolin.app.logica.AlertaPanicoActiva;

/**
 * Pantalla completa de pánico; se muestra sobre la pantalla de bloqueo
 * y enciende la pantalla.
 */
public class AlertaPanicoActivity extends AppCompatActivity {

    private View rootView;
    private TextView txtAdvertencia;
    private Button btnVoy;
    private Button btnLlamar911;
    private Button btnNoPuedo;
    private Button btnCerrarEnsayo;
    private TextView txtEncabezado;
    private TextView txtUnidad;
    private TextView txtNombre;
    private TextView txtPlaca;
    private TextView txtDistancia;
    private TextView txtSenal;

    private ValueAnimator animadorFondo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the window already has its lock-screen
        // behaviour when the layout is attached.
        configurarVentanaSobreBloqueo();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_panico);

        rootView = findViewById(R.id.panicoRoot);
        txtAdvertencia = findViewById(R.id.panicoAdvertenciaFija);
        txtEncabezado = findViewById(R.id.panicoEncabezado);
        txtUnidad = findViewById(R.id.panicoUnidad);
        txtNombre = findViewById(R.id.panicoNombre);
        txtPlaca = findViewById(R.id.panicoPlaca);
        txtDistancia = findViewById(R.id.panicoDistancia);
        txtSenal = findViewById(R.id.panicoSenal);

        btnVoy = findViewById(R.id.btnPanicoVoy);
        btnLlamar911 = findViewById(R.id.btnPanicoLlamar911);
        btnNoPuedo = findViewById(R.id.btnPanicoNoPuedo);
        btnCerrarEnsayo = findViewById(R.id.btnPanicoCerrarEnsayo);

        // Guarded because the warning view may not be in the layout; the button lookups below are
        // not guarded and need their views to exist.
        if (txtAdvertencia != null) {
            txtAdvertencia.setText(AlertaPanicoActiva.TEXTO_ADVERTENCIA);
        }

        btnVoy.setOnClickListener(v -> AlertaPanico.tocarVoyEnCamino(this));
        btnNoPuedo.setOnClickListener(v -> AlertaPanico.tocarNoPuedo(this));
        btnLlamar911.setOnClickListener(v -> AlertaPanico.tocarLlamar911(this));
        btnCerrarEnsayo.setOnClickListener(v -> AlertaPanico.cerrarEnsayo(this, true));

        // Binding happens after the views and listeners are ready, so AlertaPanico can call
        // mostrarIncidente right away.
        AlertaPanico.vincularActividad(this);
        iniciarParpadeoSiCorresponde();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent returns the newest launch, then binds
        // again so the reused instance gets the current incident.
        setIntent(intent);
        AlertaPanico.vincularActividad(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the screen is recorded as shown each time,
        // not only on first creation.
        AlertaPanico.registrarPantallaMostrada(this);
        AlertaPanico.vincularActividad(this);
    }

    @Override
    protected void onDestroy() {
        detenerParpadeo();
        // Unbinds so AlertaPanico stops pushing updates into a destroyed activity.
        AlertaPanico.desvincularActividad(this);
        super.onDestroy();
    }

    private void configurarVentanaSobreBloqueo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            @SuppressWarnings("deprecation")
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            getWindow().addFlags(flags);
        }
        // Added on every API level, unlike the two lock-screen flags, which depend on the version.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * El parpadeo visual es secundario. Si el animator global está apagado
     * o la escala de animación es cero, dejamos el color fijo.
     */
    private boolean animacionesHabilitadas() {
        // areAnimatorsEnabled exists only from API 26, so older devices skip straight to reading
        // the duration scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled()) {
            return false;
        }
        try {
            float scale = Settings.Global.getFloat(
                    getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1.0f);
            // A scale of 0 (animations turned off in developer settings) gives a fixed colour. If
            // reading the setting fails, the catch below returns true, so the blink still runs.
            return scale > 0f;
        } catch (Throwable ignorada) {
            return true;
        }
    }

    private void iniciarParpadeoSiCorresponde() {
        detenerParpadeo();
        // Either condition falls back to the fixed dark red. detenerParpadeo has already cancelled
        // any earlier animator, so this method can be called again safely.
        if (!animacionesHabilitadas() || rootView == null) {
            if (rootView != null) {
                rootView.setBackgroundColor(Color.parseColor("#7F1D1D"));
            }
            return;
        }

        int rojoOscuro = Color.parseColor("#7F1D1D");
        int rojoEncendido = Color.parseColor("#B91C1C");
        // Runs dark red to bright red in 750 ms, then back in reverse, forever, so one full pulse
        // takes 1500 ms.
        animadorFondo = ValueAnimator.ofObject(
                new ArgbEvaluator(), rojoOscuro, rojoEncendido);
        animadorFondo.setDuration(750L);
        animadorFondo.setRepeatCount(ValueAnimator.INFINITE);
        animadorFondo.setRepeatMode(ValueAnimator.REVERSE);
        animadorFondo.addUpdateListener(animation -> {
            Object color = animation.getAnimatedValue();
            // Checks rootView again because the update can fire after the view reference is gone.
            if (color instanceof Integer && rootView != null) {
                rootView.setBackgroundColor((Integer) color);
            }
        });
        animadorFondo.start();
    }

    private void detenerParpadeo() {
        if (animadorFondo != null) {
            try {
                animadorFondo.cancel();
            } catch (Throwable ignorada) {
            }
            // Cleared so the next start builds a new animator instead of reusing a cancelled one.
            animadorFondo = null;
        }
        if (rootView != null) {
            // Puts back the same dark red used as the fixed colour, so the screen never stays on a
            // bright frame from the middle of a pulse.
            rootView.setBackgroundColor(Color.parseColor("#7F1D1D"));
        }
    }

    /**
     * Fills the whole screen for one incident. The plate and distance lines are hidden when their
     * text is empty; for example, a missing plate gives "" and hides the plate line. The
     * close-drill button appears only for drills (ensayo) and follows the call flag.
     */
    void mostrarIncidente(AlertaPanicoActiva.IncidentePanico incidente,
                          long ahoraServidorMs,
                          boolean habilitarRespuesta,
                          boolean habilitarLlamada) {
        if (incidente == null) {
            return;
        }
        if (txtAdvertencia != null) {
            txtAdvertencia.setText(AlertaPanicoActiva.TEXTO_ADVERTENCIA);
        }
        txtEncabezado.setText(incidente.textoEncabezado());
        txtUnidad.setText(incidente.textoUnidad());
        txtNombre.setText(incidente.textoNombre());

        String placa = incidente.textoPlaca();
        if (placa.isEmpty()) {
            txtPlaca.setVisibility(View.GONE);
        } else {
            txtPlaca.setText(placa);
            txtPlaca.setVisibility(View.VISIBLE);
        }

        String distancia = incidente.textoDistancia();
        if (distancia.isEmpty()) {
            txtDistancia.setVisibility(View.GONE);
        } else {
            txtDistancia.setText(distancia);
            txtDistancia.setVisibility(View.VISIBLE);
        }

        // The signal text is worked out against the server clock passed in, not the device clock.
        txtSenal.setText(incidente.textoSenal(ahoraServidorMs));
        actualizarEstadoBotones(habilitarRespuesta, habilitarLlamada);

        if (incidente.ensayo) {
            btnCerrarEnsayo.setVisibility(View.VISIBLE);
            btnCerrarEnsayo.setEnabled(habilitarLlamada);
        } else {
            btnCerrarEnsayo.setVisibility(View.GONE);
        }
    }

    void actualizarEstadoBotones(boolean habilitarRespuesta, boolean habilitarLlamada) {
        if (btnVoy != null) {
            btnVoy.setEnabled(habilitarRespuesta);
        }
        if (btnNoPuedo != null) {
            btnNoPuedo.setEnabled(habilitarRespuesta);
        }
        if (btnLlamar911 != null) {
            btnLlamar911.setEnabled(habilitarLlamada);
        }
        // The close-drill button only changes while it is visible, so for a real incident it stays
        // hidden and untouched.
        if (btnCerrarEnsayo != null && btnCerrarEnsayo.getVisibility() == View.VISIBLE) {
            btnCerrarEnsayo.setEnabled(habilitarLlamada);
        }
    }

    /**
     * Light refresh that rewrites only distance and signal. Unlike mostrarIncidente, it checks
     * each view for null.
     */
    void actualizarSenalYDistancia(AlertaPanicoActiva.IncidentePanico incidente,
                                   long ahoraServidorMs) {
        if (incidente == null) {
            return;
        }
        String distancia = incidente.textoDistancia();
        if (txtDistancia != null) {
            if (distancia.isEmpty()) {
                txtDistancia.setVisibility(View.GONE);
            } else {
                txtDistancia.setText(distancia);
                txtDistancia.setVisibility(View.VISIBLE);
            }
        }
        if (txtSenal != null) {
            txtSenal.setText(incidente.textoSenal(ahoraServidorMs));
        }
    }

    void cerrarPantalla() {
        detenerParpadeo();
        // Skips finishing again if the activity is already finishing, so repeated close calls do
        // nothing.
        if (!isFinishing()) {
            // Cierra la actividad y quita su tarea de recientes.
            finishAndRemoveTask();
        }
    }
}
