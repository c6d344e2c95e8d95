/*
 * Runs the panic alert on Android. It asks the shared AlertaPanicoActiva object whether an
 * incident should be shown, updated or closed, then carries out the result on the main thread.
 * Showing an incident starts the sound, a wake lock, a full-screen notification, the alert
 * activity and a one-second refresh tick. Closing stops all of them. State decisions go through
 * gestora on the calling thread, while every UI and system effect is posted to one main-looper
 * Handler. Answers are sent as an HTTP POST on a background pool, and the reply decides which
 * MainActivity route to reopen. A drill path schedules a synthetic incident and records its timing
 * in diagnostic preferences.
 */
package com.jalnolin.app.alerta.panico;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.jalnolin.app.MainActivity;
import com.jalnolin.app.R;
import com.jalnolin.app.alerta.AlertaCarrera;
import com.jalnolin.app.logica.AlertaPanicoActiva;
import com.jalnolin.app.logica.Reloj;
import com.jalnolin.app.logica.RelojServidor;
import com.jalnolin.app.red.CotriConfig;
import com.jalnolin.app.red.CotriHttp;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Orquestador nativo del flujo de pánico.
 *
 * <p>Coordina la gestora con los bordes Android del evento critico:
 * actividad, canal, audio dedicado, WakeLock, notificacion de alta prioridad
 * y respuesta por API. Las operaciones de ciclo de vida se ejecutan en el
 * hilo principal.</p>
 */
public final class AlertaPanico {

    /**
     * asegurarCanalPanico returns early when a channel with this id already exists, so the silent,
     * high-importance settings below only take effect on devices that have not created it yet.
     */
    public static final String CANAL_PANICO_ID = "cotri_panico_v1";
    /**
     * The live alert and the closed notice use different ids, so cancelarNotificacionActiva can
     * remove the alert while a closed notice posted right after it stays visible.
     */
    public static final int NOTIFICACION_PANICO_ID = 4301;
    public static final int NOTIFICACION_AVISO_CERRADA_ID = 4302;

    /**
     * Keys in AlertaCarrera.PREFS_DIAGNOSTICO that describe the last drill. programarEnsayo resets
     * them, registrarAparicionEnsayo fills in the shown time and the delay, and cerrarEnsayo
     * records how the drill ended. The state string moves from "pendiente" to "mostrada" to
     * "cerrada" or "vencida".
     */
    public static final String PREF_ENSAYO_PANICO_REALIZADO = "ensayo_panico_realizado";
    public static final String PREF_ENSAYO_PANICO_ESPERADO_MS = "ensayo_panico_esperado_ms";
    public static final String PREF_ENSAYO_PANICO_MOSTRADO_MS = "ensayo_panico_mostrado_ms";
    public static final String PREF_ENSAYO_PANICO_TARDO_MS = "ensayo_panico_tardo_ms";
    public static final String PREF_ENSAYO_PANICO_CERRADO_USUARIO = "ensayo_panico_cerrado_usuario";
    public static final String PREF_ENSAYO_PANICO_ESTADO = "ensayo_panico_estado";

    /**
     * Holds the single decision state for every entry point. It reads the time from the
     * server-corrected clock and is linked to the ride-alert gestora. Every public method asks it
     * first and only then posts side effects.
     */
    private static final AlertaPanicoActiva gestora = new AlertaPanicoActiva(
            RelojServidor::ahoraServidor, AlertaCarrera.getGestora());
    /**
     * The blocking HTTP call in ejecutarRespuesta runs here so the main thread never waits on the
     * network.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Created lazily by obtenerMainHandler and never replaced after that.
     */
    private static Handler mainHandler;
    /**
     * The pending tick is kept here so detenerTemporizadorSenal can remove it from the Handler
     * queue.
     */
    private static Runnable tickSenalRunnable;
    /**
     * The alert screen that is currently bound, or null when no screen is bound. Only
     * vincularActividad sets it to a screen. Teardown and unbinding set it back to null.
     */
    private static AlertaPanicoActivity actividadActiva;
    /**
     * The lock held now. adquirirWakeLock releases it before taking a new one, so at most one is
     * held at a time.
     */
    private static PowerManager.WakeLock wakeLockActivo;

    private AlertaPanico() {
    }

    /**
     * Synchronized so two threads calling it at the same moment still end up sharing one Handler.
     */
    private static synchronized Handler obtenerMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    public static void setReloj(Reloj reloj) {
        gestora.setReloj(reloj);
    }

    public static Reloj getReloj() {
        return gestora.getReloj();
    }

    public static AlertaPanicoActiva getGestora() {
        return gestora;
    }

    /**
     * Returns false without any side effect in four cases: null input, the user's own incident
     * (mine), the case where the alert is only parked as pending, and the case where gestora says
     * it should not sound. Returns true as soon as the setup is posted, before that setup has run.
     */
    public static boolean mostrar(final Context context, final AlertaPanicoActiva.IncidentePanico incidente) {
        if (context == null || incidente == null || incidente.mine) return false;
        final Context app = context.getApplicationContext();
        // When the driver screen is in the foreground and the phone is awake and unlocked, the
        // incident is stored as pending instead of interrupting. alSalirDePrimerPlano replays it
        // later.
        if ((pantallaConductorVisible || MainActivity.estaConductorEnPrimerPlano()) && !telefonoBloqueadoOApagado(app)) {
            gestora.recordarPendienteEnPantalla(incidente);
            return false;
        }
        // gestora.mostrar records the incident and decides. Nothing is posted unless its result
        // says it should sound.
        if (!gestora.mostrar(incidente).debeSonar()) return false;
        obtenerMainHandler().post(() -> {
            AlertaCarrera.cerrar(app, null, "panic");
            asegurarCanalPanico(app);
            // A 60 s wake lock keeps the CPU awake while the sound and screen start.
            // adquirirWakeLock clamps the time to between 5 and 120 s.
            adquirirWakeLock(app, 60_000);
            if (incidente.ensayo) registrarAparicionEnsayo(app);
            AlertaPanicoSonido.iniciar(app);
            publicarNotificacionPantallaCompleta(app, incidente);
            long ahora = gestora.getReloj().ahoraServidor();
            // A live bound screen is reused. Otherwise a new one is launched. A launch failure is
            // swallowed, which leaves the full-screen notification posted just above as the only
            // way in.
            AlertaPanicoActivity actividad = actividadActiva;
            if (actividad != null && !actividad.isFinishing()) {
                actividad.mostrarIncidente(incidente, ahora, gestora.botonesHabilitados(),
                        gestora.botonLlamar911Habilitado());
            } else {
                try { app.startActivity(construirIntentActividad(app, incidente)); } catch (Throwable ignored) {}
            }
            // Restarts the tick for this incident. Any earlier loop is cancelled first.
            iniciarTemporizadorSenal(app);
        });
        return true;
    }

    /**
     * Takes the pending incident and runs mostrar again with all its checks. If the driver screen
     * flag is still set and the phone is unlocked, the incident goes back to pending.
     */
    public static void alSalirDePrimerPlano(Context context) {
        if (context == null) return;
        AlertaPanicoActiva.IncidentePanico incidente = gestora.tomarPendienteParaSegundoPlano();
        if (incidente != null) mostrar(context, incidente);
    }

    public static void olvidarPendiente(String incidentId) {
        gestora.olvidarPendiente(incidentId);
    }

    public static void actualizar(final Context context, final AlertaPanicoActiva.IncidentePanico datos) {
        if (context == null || datos == null) return;
        final Context app = context.getApplicationContext();
        AlertaPanicoActiva.IncidentePanico anterior = gestora.getIncidenteActual();
        // The unit is read before gestora.actualizar can replace the current incident. This lets a
        // close notice still name it: an earlier unidad "12" with an empty incoming unidad gives
        // unidadCierre "12".
        String unidad = anterior != null ? anterior.unidad : "";
        AlertaPanicoActiva.ResultadoActualizacion resultado = gestora.actualizar(datos);
        if (resultado == AlertaPanicoActiva.ResultadoActualizacion.IGNORADA) return;
        if (resultado == AlertaPanicoActiva.ResultadoActualizacion.CERRAR) {
            String unidadCierre = !datos.unidad.isEmpty() ? datos.unidad : unidad;
            // The closed notice is shown only when okAt is set or the status is "CLOSED" in any
            // case. Any other close tears down silently.
            boolean mostrarCierre = datos.okAt != null || "CLOSED".equalsIgnoreCase(datos.status);
            obtenerMainHandler().post(() -> {
                detenerYCerrarTodo(app);
                if (mostrarCierre) {
                    // The notice counts as a drill if either the incoming data or the earlier
                    // incident was a drill.
                    boolean drill = datos.drill || (anterior != null && anterior.drill);
                    publicarNotificacionCerrada(app, AlertaPanicoActiva.formatearAvisoCerrada(unidadCierre), drill);
                }
            });
            return;
        }
        obtenerMainHandler().post(() -> {
            // The incident is read again on the main thread because it may have been closed
            // between the post and the run. A null result skips the redraw.
            AlertaPanicoActiva.IncidentePanico actual = gestora.getIncidenteActual();
            if (actual == null) return;
            long ahora = gestora.getReloj().ahoraServidor();
            AlertaPanicoActivity actividad = actividadActiva;
            if (actividad != null && !actividad.isFinishing()) {
                actividad.mostrarIncidente(actual, ahora, gestora.botonesHabilitados(),
                        gestora.botonLlamar911Habilitado());
            }
            publicarNotificacionPantallaCompleta(app, actual);
        });
    }

    /**
     * Closes in response to a server event map. gestora decides whether it applies. The closed
     * notice is posted only when gestora returns non-empty text.
     */
    public static void cerrar(final Context context, final Map<String, Object> datos) {
        if (context == null || datos == null) return;
        final Context app = context.getApplicationContext();
        AlertaPanicoActiva.ResultadoCierre resultado = gestora.cerrarPorEvento(datos);
        if (!resultado.cerrada) return;
        obtenerMainHandler().post(() -> {
            detenerYCerrarTodo(app);
            if (!resultado.textoAvisoCerrada.isEmpty()) {
                publicarNotificacionCerrada(app, resultado.textoAvisoCerrada, resultado.drill);
            }
        });
    }

    /**
     * A local close never posts a closed notice. Teardown happens only when gestora accepts the
     * id.
     */
    public static void cerrarLocal(final Context context, String incidentId, String motivo) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        if (gestora.cerrarLocal(incidentId, motivo)) {
            obtenerMainHandler().post(() -> detenerYCerrarTodo(app));
        }
    }

    public static void programarEnsayo(final Context context, int segundos) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        // A value of zero or less falls back to 5 s. For example, 10 gives a 10_000 ms delay and a
        // 45_000 ms wake lock, while 100 asks for 135_000 ms, which is clamped to 120_000.
        long retraso = (segundos > 0 ? segundos : 5) * 1000L;
        // The expected time uses the wall clock, matching registrarAparicionEnsayo, so the delay
        // it measures compares like with like.
        long esperado = System.currentTimeMillis() + retraso;
        // Resets the diagnostic record. A shown time of 0 and a delay of -1 mean the drill has not
        // appeared yet.
        app.getSharedPreferences(AlertaCarrera.PREFS_DIAGNOSTICO, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_ENSAYO_PANICO_REALIZADO, true)
                .putLong(PREF_ENSAYO_PANICO_ESPERADO_MS, esperado)
                .putLong(PREF_ENSAYO_PANICO_MOSTRADO_MS, 0L)
                .putLong(PREF_ENSAYO_PANICO_TARDO_MS, -1L)
                .putBoolean(PREF_ENSAYO_PANICO_CERRADO_USUARIO, false)
                .putString(PREF_ENSAYO_PANICO_ESTADO, "pendiente")
                .apply();
        asegurarCanalPanico(app);
        adquirirWakeLock(app, retraso + 35_000L);
        // The synthetic incident is created when the delay ends, so its timestamp is the server
        // time at that moment.
        obtenerMainHandler().postDelayed(() -> mostrar(app,
                AlertaPanicoActiva.IncidentePanico.crearEnsayoDiagnostico(gestora.getReloj().ahoraServidor())), retraso);
    }

    /**
     * Only a current drill is closed in gestora. The preferences are written and teardown is
     * posted either way. A user close is recorded as "cerrada", anything else as "vencida".
     */
    public static void cerrarEnsayo(final Context context, final boolean cerradoPorUsuario) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        if (incidente != null && incidente.ensayo) {
            gestora.cerrarLocal(incidente.id, cerradoPorUsuario ? "user_close" : "timeout");
        }
        app.getSharedPreferences(AlertaCarrera.PREFS_DIAGNOSTICO, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_ENSAYO_PANICO_CERRADO_USUARIO, cerradoPorUsuario)
                .putString(PREF_ENSAYO_PANICO_ESTADO, cerradoPorUsuario ? "cerrada" : "vencida")
                .apply();
        obtenerMainHandler().post(() -> detenerYCerrarTodo(app));
    }

    /**
     * Called once the alert screen has appeared. For a drill it records the appearance, in case
     * the call from mostrar did not already do so.
     */
    static void registrarPantallaMostrada(Context context) {
        if (context == null) return;
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        if (incidente != null && incidente.ensayo) registrarAparicionEnsayo(context.getApplicationContext());
    }

    private static void registrarAparicionEnsayo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                AlertaCarrera.PREFS_DIAGNOSTICO, Context.MODE_PRIVATE);
        // Only the first appearance counts, so a later screen redraw cannot overwrite the measured
        // delay.
        if (prefs.getLong(PREF_ENSAYO_PANICO_MOSTRADO_MS, 0L) > 0) return;
        long ahora = System.currentTimeMillis();
        // A missing expected time defaults to now, which gives a delay of 0. The max stops a
        // backwards clock from giving a negative value. For example, expected 1000 and now 1750
        // give 750 ms.
        long esperado = prefs.getLong(PREF_ENSAYO_PANICO_ESPERADO_MS, ahora);
        long retraso = Math.max(0, ahora - esperado);
        prefs.edit()
                .putLong(PREF_ENSAYO_PANICO_MOSTRADO_MS, ahora)
                .putLong(PREF_ENSAYO_PANICO_TARDO_MS, retraso)
                .putString(PREF_ENSAYO_PANICO_ESTADO, "mostrada")
                .apply();
    }

    /**
     * The screen registers itself here. With no active incident it is unbound and told to close at
     * once, so a stale launch never shows an empty alert.
     */
    static void vincularActividad(AlertaPanicoActivity actividad) {
        actividadActiva = actividad;
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        if (incidente == null || !gestora.estaActiva()) {
            actividadActiva = null;
            actividad.cerrarPantalla();
            return;
        }
        actividad.mostrarIncidente(incidente, gestora.getReloj().ahoraServidor(),
                gestora.botonesHabilitados(), gestora.botonLlamar911Habilitado());
    }

    static void desvincularActividad(AlertaPanicoActivity actividad) {
        // Only the same instance is cleared. An older screen that is destroyed after a newer one
        // is bound must not unbind the newer one.
        if (actividadActiva == actividad) actividadActiva = null;
    }

    /**
     * During a drill the button is ignored while gestora is in its initial guard period. After
     * that it closes the drill as a user close. A real incident sends "GOING".
     */
    static void tocarVoyEnCamino(Context context) {
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        if (incidente == null) return;
        if (incidente.ensayo) {
            if (gestora.enGuardiaInicial()) return;
            cerrarEnsayo(context, true);
            return;
        }
        ejecutarRespuesta(context.getApplicationContext(), incidente.id, "GOING");
    }

    /**
     * Works like tocarVoyEnCamino, but a real incident sends "CANT", which also tears the alert
     * down at once in ejecutarRespuesta.
     */
    static void tocarNoPuedo(Context context) {
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        if (incidente == null) return;
        if (incidente.ensayo) {
            if (gestora.enGuardiaInicial()) return;
            cerrarEnsayo(context, true);
            return;
        }
        ejecutarRespuesta(context.getApplicationContext(), incidente.id, "CANT");
    }

    /**
     * gestora must allow the call first. The sound stops so the dialer is not drowned out.
     */
    static void tocarLlamar911(Context context) {
        if (context == null) return;
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        if (incidente == null || !gestora.intentarLlamar911(incidente.id)) return;
        AlertaPanicoSonido.detener();
        abrirMarcador911(context.getApplicationContext());
    }

    /**
     * The notification paths use the id carried by the intent and skip the drill and guard checks.
     * Only gestora.intentarResponder can still refuse.
     */
    static void voyEnCaminoDesdeNotificacion(Context context, String incidentId) {
        if (context != null && incidentId != null)
            ejecutarRespuesta(context.getApplicationContext(), incidentId, "GOING");
    }

    static void noPuedoDesdeNotificacion(Context context, String incidentId) {
        if (context != null && incidentId != null)
            ejecutarRespuesta(context.getApplicationContext(), incidentId, "CANT");
    }

    static void llamar911DesdeNotificacion(Context context, String incidentId) {
        if (context == null || incidentId == null || !gestora.intentarLlamar911(incidentId)) return;
        AlertaPanicoSonido.detener();
        abrirMarcador911(context.getApplicationContext());
    }

    /**
     * A null id matches any current incident.
     */
    static void alDescartarNotificacion(Context context, String incidentId) {
        if (context == null) return;
        AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
        // Solo se silencia si no hay pantalla de alerta vinculada.
        if (incidente != null
                && (incidentId == null || incidente.id.equals(incidentId))
                && actividadActiva == null) {
            AlertaPanicoSonido.detener();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. NEW_TASK
     * is needed because only the application context is passed in. Failures, such as having no
     * dialer, are swallowed.
     */
    private static void abrirMarcador911(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:911"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing when gestora refuses the answer. Otherwise it first gives local feedback and
     * then sends the answer over the network.
     */
    private static void ejecutarRespuesta(final Context context, final String incidentId, final String answer) {
        if (!gestora.intentarResponder(incidentId, answer)) return;
        // Feedback comes at once: the sound stops and the screen is redrawn with the answer
        // buttons disabled. "CANT" tears everything down straight away, while "GOING" keeps the
        // screen until the request finishes.
        obtenerMainHandler().post(() -> {
            AlertaPanicoSonido.detener();
            AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
            AlertaPanicoActivity actividad = actividadActiva;
            if (actividad != null && incidente != null) {
                actividad.mostrarIncidente(incidente, gestora.getReloj().ahoraServidor(),
                        false, gestora.botonLlamar911Habilitado());
            }
            if ("CANT".equals(answer)) detenerYCerrarTodo(context);
        });
        executor.execute(() -> {
            int statusCode;
            try {
                CotriConfig config = CotriConfig.fromContext(context);
                Request request = CotriHttp.buildHttpRequest(config, "POST",
                        "/api/panic/" + Uri.encode(incidentId) + "/respond", "{\"answer\":\"" + answer + "\"}");
                // Uses an 8 s timeout. Try-with-resources closes the response. A Date header, when
                // present, updates the server clock.
                try (Response response = CotriHttp.getClientWithTimeout(8_000).newCall(request).execute()) {
                    String fecha = response.header("Date");
                    if (fecha != null) RelojServidor.observarCabeceraFecha(fecha);
                    statusCode = response.code();
                }
            } catch (Throwable ignored) {
                // Any failure, including a timeout, is passed to gestora as status 0.
                statusCode = 0;
            }
            // gestora turns the status into an action. Teardown always runs, and then MainActivity
            // may be reopened on the driver route or on the index route after an expired session.
            AlertaPanicoActiva.AccionRespuesta accion = gestora.alCompletarRespuesta(incidentId, answer, statusCode);
            obtenerMainHandler().post(() -> {
                detenerYCerrarTodo(context);
                if (accion == AlertaPanicoActiva.AccionRespuesta.ABRIR_CONDUCTOR) {
                    abrirMainActivity(context, "/conductor.html");
                } else if (accion == AlertaPanicoActiva.AccionRespuesta.SESION_EXPIRADA) {
                    abrirMainActivity(context, "/index.html");
                }
            });
        });
    }

    /**
     * Cancels any earlier tick first so two loops never run at the same time. It then sets up a
     * one-off button refresh at 520 ms and a self-rescheduling tick every 1 s.
     */
    private static void iniciarTemporizadorSenal(final Context context) {
        detenerTemporizadorSenal();
        tickSenalRunnable = new Runnable() {
            @Override
            public void run() {
                AlertaPanicoActiva.IncidentePanico incidente = gestora.getIncidenteActual();
                // Returning without reposting ends the loop once the incident is gone or no longer
                // active.
                if (incidente == null || !gestora.estaActiva()) return;
                if (actividadActiva != null && !actividadActiva.isFinishing()) {
                    actividadActiva.actualizarSenalYDistancia(incidente, gestora.getReloj().ahoraServidor());
                    actividadActiva.actualizarEstadoBotones(gestora.botonesHabilitados(),
                            gestora.botonLlamar911Habilitado());
                }
                obtenerMainHandler().postDelayed(this, 1_000);
            }
        };
        // This one-off task is not tracked in tickSenalRunnable, so teardown cannot remove it. It
        // checks gestora.estaActiva itself instead.
        obtenerMainHandler().postDelayed(() -> {
            AlertaPanicoActivity actividad = actividadActiva;
            if (actividad != null && !actividad.isFinishing() && gestora.estaActiva()) {
                actividad.actualizarEstadoBotones(gestora.botonesHabilitados(),
                        gestora.botonLlamar911Habilitado());
            }
        }, 520L);
        obtenerMainHandler().postDelayed(tickSenalRunnable, 1_000);
    }

    private static void detenerTemporizadorSenal() {
        if (tickSenalRunnable != null) {
            obtenerMainHandler().removeCallbacks(tickSenalRunnable);
            tickSenalRunnable = null;
        }
    }

    /**
     * Clears the tick, sound, notification, wake lock and bound screen together. This way no piece
     * of a finished alert keeps running. The screen is unbound after it is told to close.
     */
    private static void detenerYCerrarTodo(Context context) {
        detenerTemporizadorSenal();
        AlertaPanicoSonido.detener();
        cancelarNotificacionActiva(context);
        soltarWakeLock();
        AlertaPanicoActivity actividad = actividadActiva;
        if (actividad != null) {
            actividad.cerrarPantalla();
            actividadActiva = null;
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and delivers the route in
     * the extra. NEW_TASK is needed for the application context.
     */
    private static void abrirMainActivity(Context context, String ruta) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AlertaCarrera.EXTRA_RUTA_DESTINO, ruta);
            context.startActivity(intent);
        } catch (Throwable ignored) {}
    }

    /**
     * Notification channels exist only from Android O, so the method does nothing on earlier
     * versions. The channel is created only once.
     */
    public static void asegurarCanalPanico(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CANAL_PANICO_ID) != null) return;
        NotificationChannel canal = new NotificationChannel(CANAL_PANICO_ID,
                context.getString(R.string.canal_panico_nombre), NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription(context.getString(R.string.canal_panico_descripcion));
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        canal.setSound(null, null);
        // El canal no suena ni vibra; el audio lo gestiona AlertaPanicoSonido.
        canal.enableVibration(false);
        canal.setBypassDnd(true);
        manager.createNotificationChannel(canal);
    }

    /**
     * NO_USER_ACTION tells the system the screen was not opened by the user. The incident id
     * travels in the extras.
     */
    private static Intent construirIntentActividad(Context context, AlertaPanicoActiva.IncidentePanico incidente) {
        Intent intent = new Intent(context, AlertaPanicoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("incidentId", incidente.id);
        return intent;
    }

    private static void publicarNotificacionPantallaCompleta(final Context context, final AlertaPanicoActiva.IncidentePanico incidente) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Each PendingIntent has its own request code (200 to 205), so the system keeps the
        // actions apart. FLAG_UPDATE_CURRENT swaps in the latest incident id on each repost.
        PendingIntent contenido = PendingIntent.getActivity(context, 200,
                construirIntentActividad(context, incidente), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent borrado = PendingIntent.getBroadcast(context, 204,
                new Intent(context, AlertaPanicoAccionReceiver.class)
                        .setAction(AlertaPanicoAccionReceiver.ACTION_DESCARTADA)
                        .putExtra(AlertaPanicoAccionReceiver.EXTRA_INCIDENT_ID, incidente.id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String tituloCorto = incidente.textoEncabezado();
        // Builds the body as unit · name, then plate and distance only when they are not empty,
        // then the warning on a new line. For example, "U1 · Ana\nwarning" when there is no plate
        // or distance.
        StringBuilder cuerpo = new StringBuilder(incidente.textoUnidad());
        cuerpo.append(" · ").append(incidente.textoNombre());
        if (!incidente.textoPlaca().isEmpty()) cuerpo.append(" · ").append(incidente.textoPlaca());
        if (!incidente.textoDistancia().isEmpty()) cuerpo.append(" · ").append(incidente.textoDistancia());
        cuerpo.append('\n').append(AlertaPanicoActiva.TEXTO_ADVERTENCIA);
        // The notification is silent, with no sound and no defaults, because AlertaPanicoSonido
        // plays the audio. The same intent serves both tapping and full-screen launch. Dismissal
        // sends ACTION_DESCARTADA to the receiver.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CANAL_PANICO_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(tituloCorto)
                .setContentText(cuerpo.toString())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo.toString()))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(null)
                .setDefaults(0)
                .setContentIntent(contenido)
                .setFullScreenIntent(contenido, true)
                .setDeleteIntent(borrado);
        if (incidente.ensayo) {
            // En un simulacro la unica accion ofrecida es cerrar el ensayo.
            PendingIntent cerrarEnsayo = PendingIntent.getBroadcast(context, 203,
                    new Intent(context, AlertaPanicoAccionReceiver.class)
                            .setAction(AlertaPanicoAccionReceiver.ACTION_CERRAR_ENSAYO)
                            .putExtra(AlertaPanicoAccionReceiver.EXTRA_INCIDENT_ID, incidente.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, context.getString(R.string.alerta_boton_cerrar), cerrarEnsayo);
        } else {
            // A real incident offers three actions, each sent to the receiver with the incident
            // id: going, can't, and call 911.
            PendingIntent acuse = PendingIntent.getBroadcast(context, 201,
                    new Intent(context, AlertaPanicoAccionReceiver.class)
                            .setAction(AlertaPanicoAccionReceiver.ACTION_VOY_EN_CAMINO)
                            .putExtra(AlertaPanicoAccionReceiver.EXTRA_INCIDENT_ID, incidente.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent rechazo = PendingIntent.getBroadcast(context, 202,
                    new Intent(context, AlertaPanicoAccionReceiver.class)
                            .setAction(AlertaPanicoAccionReceiver.ACTION_NO_PUEDO)
                            .putExtra(AlertaPanicoAccionReceiver.EXTRA_INCIDENT_ID, incidente.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent llamada = PendingIntent.getBroadcast(context, 205,
                    new Intent(context, AlertaPanicoAccionReceiver.class)
                            .setAction(AlertaPanicoAccionReceiver.ACTION_LLAMAR_911)
                            .putExtra(AlertaPanicoAccionReceiver.EXTRA_INCIDENT_ID, incidente.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, context.getString(R.string.panico_boton_voy), acuse);
            builder.addAction(0, context.getString(R.string.panico_boton_no_puedo), rechazo);
            builder.addAction(0, context.getString(R.string.panico_boton_llamar_911), llamada);
        }
        Notification notificacion = builder.build();
        notificacion.flags |= Notification.FLAG_INSISTENT;
        // A rejected post is swallowed, so in mostrar the activity launch and the tick that follow
        // still run.
        try { manager.notify(NOTIFICACION_PANICO_ID, notificacion); } catch (SecurityException ignored) {}
    }

    /**
     * Posted under its own id, without sound, and removed either when tapped or after
     * AVISO_CERRADA_DURACION_MS. For a drill the text gets the drill header as a prefix. Any error
     * is swallowed.
     */
    private static void publicarNotificacionCerrada(final Context context, String texto, boolean simulacro) {
        try {
            asegurarCanalPanico(context);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            Notification notificacion = new NotificationCompat.Builder(context, CANAL_PANICO_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(texto)
                    .setContentText(simulacro ? AlertaPanicoActiva.TEXTO_ENCABEZADO_SIMULACRO + " · " + texto : texto)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSilent(true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(AlertaPanicoActiva.AVISO_CERRADA_DURACION_MS)
                    .build();
            manager.notify(NOTIFICACION_AVISO_CERRADA_ID, notificacion);
        } catch (Throwable ignored) {}
    }

    /**
     * Cancels only the live alert id, so a closed notice posted next stays on screen.
     */
    private static void cancelarNotificacionActiva(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTIFICACION_PANICO_ID);
        } catch (Throwable ignored) {}
    }

    /**
     * Set by the driver screen and read by mostrar. The field is volatile so a change is seen on
     * every thread.
     */
    public static void setPantallaConductorVisible(boolean visible) {
        pantallaConductorVisible = visible;
    }

    public static boolean isPantallaConductorVisible() {
        return pantallaConductorVisible;
    }

    private static volatile boolean pantallaConductorVisible = false;

    /**
     * The phone counts as locked when the screen is not interactive or the keyguard is locked. On
     * any error it returns false, so the phone is treated as unlocked and the alert can be
     * deferred.
     */
    private static boolean telefonoBloqueadoOApagado(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) return true;
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The previous lock is released first. Without reference counting a single release frees the
     * lock. The timeout is clamped: 1_000 becomes 5_000, 60_000 stays, and 200_000 becomes
     * 120_000. The system releases the lock on its own when the timeout ends.
     */
    private static synchronized void adquirirWakeLock(Context context, long maxMs) {
        try {
            soltarWakeLock();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnolin:alerta_panico");
            wl.setReferenceCounted(false);
            wl.acquire(Math.min(120_000L, Math.max(5_000L, maxMs)));
            wakeLockActivo = wl;
        } catch (Throwable ignored) {}
    }

    /**
     * The reference is cleared even when the release fails, so the next acquire starts from a
     * clean state.
     */
    private static synchronized void soltarWakeLock() {
        if (wakeLockActivo == null) return;
        try { if (wakeLockActivo.isHeld()) wakeLockActivo.release(); } catch (Throwable ignored) {}
        wakeLockActivo = null;
    }
}
