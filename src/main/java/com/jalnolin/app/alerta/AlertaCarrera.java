package com.jalnolin.app.alerta;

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
import com.jalnolin.app.alerta.panico.AlertaPanico;
import com.jalnolin.app.logica.OfertaActiva;
import com.jalnolin.app.logica.Reloj;
import com.jalnolin.app.logica.RelojServidor;
import com.jalnolin.app.red.CotriConfig;
import com.jalnolin.app.red.CotriHttp;
import com.jalnolin.app.servicio.ServicioDisponible;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Facade centralizada de la alerta full-screen del conductor.
 *
 * <p>Punto de entrada para:</p>
 * <ul>
 *   <li>Disparar una nueva oferta ({@link #mostrar}).</li>
 *   <li>Cerrarla ({@link #cerrar}).</li>
 *   <li>Programar una oferta de ensayo ({@link #programarEnsayo}).</li>
 * </ul>
 *
 * <p>El criterio vive en {@link OfertaActiva}; el audio en {@link AlertaSonido};
 * la pantalla en {@link AlertaCarreraActivity}, con la notificación full-screen
 * como respaldo.</p>
 */
public final class AlertaCarrera {

  public static final String CANAL_CARRERAS_ID = "cotri_carreras_v1"; // el canal anterior ("cotri_carreras") se borra en asegurarCanalCarreras
  public static final String EXTRA_RUTA_DESTINO = "cotri_ruta_destino";

  public static final int NOTIFICACION_OFERTA_ID = 4201;
  public static final int NOTIFICACION_AVISO_CORTO_ID = 4202;

  public static final String PREF_ENSAYO_REALIZADO = "ensayo_realizado";
  public static final String PREF_ENSAYO_ESPERADO_MS = "ensayo_esperado_ms";
  public static final String PREF_ENSAYO_MOSTRADO_MS = "ensayo_mostrado_ms";
  public static final String PREF_ENSAYO_TARDO_MS = "ensayo_tardo_ms";
  public static final String PREF_ENSAYO_CERRADO_USUARIO = "ensayo_cerrado_usuario";
  public static final String PREF_ENSAYO_ESTADO = "ensayo_estado";
  public static final String PREFS_DIAGNOSTICO = "cotri_alerta_diag";

  /** Cuánto tiempo se muestra el aviso de tiempo agotado antes de cerrar automáticamente. */
  private static final long MOSTRAR_TIEMPO_AGOTADO_MS = 3_000L;

  // ── Estado ──

  private static final OfertaActiva gestora = new OfertaActiva(RelojServidor::ahoraServidor);
  /**
   * Threads are created on demand, so an accept retry loop never blocks a reject request.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool();
  private static Handler mainHandler; // ⚠️ Inicializado lazy en obtenerMainHandler()
  private static Runnable tickRunnable;
  private static Runnable cierreDiferidoRunnable;
  private static AlertaCarreraActivity actividadActiva;
  private static PowerManager.WakeLock wakeLockActivo;

  /** True si la pantalla del conductor está visible. */
  private static volatile boolean pantallaConductorVisible = false;

  private AlertaCarrera() {}

  /** Inicialización perezosa del Handler del hilo principal. */
  private static synchronized Handler obtenerMainHandler() {
    // This is synchronized so that callers on worker threads and the main thread all share one
    // Handler.
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  static {
    // Vincular esta gestora con la gestora de pánico.
    try {
      // Linking here means the panic gestora knows this offer gestora before the first mostrar.
      AlertaPanico.getGestora().vincularOfertaCarrera(gestora);
    } catch (Throwable ignored) {
      // Defensivo: nunca romper la inicialización de la clase.
    }
  }

  // ── API interna ──

  public static void setReloj(Reloj nuevo) {
    gestora.setReloj(nuevo);
  }

  public static Reloj getReloj() {
    return gestora.getReloj();
  }

  public static OfertaActiva getGestora() {
    return gestora;
  }

  /** Marca si la pantalla del conductor está visible; decide si se muestra la alerta. */
  public static void setPantallaConductorVisible(boolean visible) {
    pantallaConductorVisible = visible;
  }

  public static boolean isPantallaConductorVisible() {
    return pantallaConductorVisible;
  }

  /**
   * Crea y muestra una nueva oferta de carrera.
   *
   * @return true si la oferta se registró y va a sonar (false si está suprimida por
   *     una alerta de pánico, por la pantalla del conductor visible con el teléfono
   *     desbloqueado, o si la gestora la descarta).
   */
  public static boolean mostrar(Context context, OfertaActiva.Oferta oferta) {
    if (context == null || oferta == null) {
      return false;
    }

    // Mientras una alerta de pánico tenga prioridad, la alerta de carrera queda suprimida.
    if (!AlertaPanico.getGestora().puedeSonarAlertaCarrera()) {
      return false;
    }

    Context app = context.getApplicationContext();

    // Con la pantalla del conductor en primer plano y el teléfono desbloqueado no se
    // muestra la alerta full-screen. El ensayo se muestra siempre.
    boolean appEnPrimerPlano = pantallaConductorVisible || MainActivity.estaConductorEnPrimerPlano();
    // Rehearsal offers skip this check. Real offers are dropped only when the driver screen is in
    // front and the phone is both awake and unlocked.
    if (!oferta.ensayo && appEnPrimerPlano && !telefonoBloqueadoOApagado(app)) {
      return false;
    }

    // The panic and foreground checks run before this call, so a suppressed offer is never
    // registered in the gestora.
    if (!gestora.recibir(oferta).debeSonar()) {
      return false;
    }

    // Everything below runs on the main thread. A delayed close still pending from a previous
    // offer's "time's up" screen is cancelled first, so it cannot close this new offer 3 s later.
    obtenerMainHandler().post(() -> {
      cancelarCierreDiferido();
      asegurarCanalCarreras(app);
      // The floor of 1 s keeps the wake lock and the notification timeout positive. For example, 0
      // ms left becomes 1 000 ms, and the wake lock asks for 6 000 ms.
      long msRestantes = Math.max(1_000L, gestora.milisegundosRestantes());
      adquirirWakeLock(app, msRestantes + 5_000L);

      if (oferta.ensayo) {
        registrarAparicionEnsayo(app);
      }

      // 1. Audio.
      AlertaSonido.iniciar(app);

      // 2. Notificación full-screen (background + lockscreen).
      publicarNotificacionPantallaCompleta(app, oferta, msRestantes);

      // 3. Si la Activity está viva, mostrar; si no, lanzarla en ensayo o con el teléfono bloqueado.
      if (actividadActiva != null && !actividadActiva.isFinishing()) {
        actividadActiva.mostrarOferta(oferta, gestora.segundosRestantes(),
            gestora.botonesHabilitados(), false);
      } else if (oferta.ensayo || telefonoBloqueadoOApagado(app)) {
        try {
          app.startActivity(construirIntentActividad(app, oferta));
        } catch (Throwable ignored) {
          // El lanzamiento en segundo plano puede estar restringido.
        }
      }

      iniciarTemporizadorCuentaRegresiva(app);
    });

    return true;
  }

  /** Convenience overload que arma la Oferta desde campos primitivos. */
  public static boolean mostrar(Context context, String rideId,
                                long recibidoEnMs, long expiraEnMs,
                                String pasajero, String lugar, String referencia,
                                Integer distanciaM, Integer minutos) {
    return mostrar(context, new OfertaActiva.Oferta(
        rideId, recibidoEnMs, expiraEnMs,
        pasajero, lugar, referencia,
        distanciaM, minutos, false));
  }

  /**
   * Cierra la oferta activa si la gestora lo confirma para ese rideId y motivo.
   */
  public static void cerrar(Context context, String rideId, String motivo) {
    if (context == null) return;
    Context app = context.getApplicationContext();
    boolean debeCerrar = gestora.cerrarSiCoincide(rideId, motivo);
    if (debeCerrar) {
      obtenerMainHandler().post(() -> detenerYCerrarTodo(app));
    }
  }

  /**
   * Programa una oferta de ensayo dentro de N segundos (5 si N no es positivo).
   */
  public static void programarEnsayo(Context context, int segsFuturo) {
    if (context == null) return;
    Context app = context.getApplicationContext();
    // For example, segsFuturo 0 or -3 waits 5 s, which is 5 000 ms.
    int esperar = segsFuturo > 0 ? segsFuturo : 5;
    long delayMs = esperar * 1000L;
    long expectedAt = System.currentTimeMillis() + delayMs;
    // These keys reset the diagnosis for a new run. A shown time of 0 means not yet shown, and a
    // delay of -1 means not yet measured.
    app.getSharedPreferences(PREFS_DIAGNOSTICO, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(PREF_ENSAYO_REALIZADO, true)
        .putLong(PREF_ENSAYO_ESPERADO_MS, expectedAt)
        .putLong(PREF_ENSAYO_MOSTRADO_MS, 0L)
        .putLong(PREF_ENSAYO_TARDO_MS, -1L)
        .putBoolean(PREF_ENSAYO_CERRADO_USUARIO, false)
        .putString(PREF_ENSAYO_ESTADO, "pendiente")
        .apply();
    asegurarCanalCarreras(app);
    // The wake lock covers the wait plus the 30 s rehearsal plus 5 s of margin. adquirirWakeLock
    // caps it at 60 s, so a 5 s wait gets 40 s, while a 30 s wait gets 60 s instead of 65 s.
    adquirirWakeLock(app, delayMs + 35_000L);

    obtenerMainHandler().postDelayed(() -> {
      // Oferta de ensayo fuera del flujo normal, con TTL de 30 s.
      OfertaActiva.Oferta ensayo = OfertaActiva.Oferta.crearEnsayo(gestora.getReloj().ahoraServidor(), 30_000L);
      // The rehearsal still goes through mostrar, so an active panic alert or the gestora can
      // still suppress it.
      mostrar(app, ensayo);
    }, delayMs);
  }

  /** Cierra ensayo si está abierto. */
  public static void cerrarEnsayo(Context context, boolean porUsuario) {
    if (context == null) return;
    Context app = context.getApplicationContext();
    OfertaActiva.Oferta actual = gestora.getOfertaActual();
    if (actual != null && actual.ensayo) {
      gestora.cerrarSiCoincide(actual.rideId, porUsuario ? "user_close" : "expired");
    }
    app.getSharedPreferences(PREFS_DIAGNOSTICO, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(PREF_ENSAYO_CERRADO_USUARIO, porUsuario)
        .putString(PREF_ENSAYO_ESTADO, porUsuario ? "cerrada" : "vencida")
        .apply();
    // The UI is torn down even when no rehearsal was current.
    obtenerMainHandler().post(() -> detenerYCerrarTodo(app));
  }

  static void registrarPantallaMostrada(Context context) {
    if (context == null) return;
    OfertaActiva.Oferta actual = gestora.getOfertaActual();
    if (actual == null || !actual.ensayo) return;
    registrarAparicionEnsayo(context.getApplicationContext());
  }

  private static void registrarAparicionEnsayo(Context app) {
    SharedPreferences prefs = app.getSharedPreferences(PREFS_DIAGNOSTICO, Context.MODE_PRIVATE);
    // Only the first appearance is recorded. Both mostrar and registrarPantallaMostrada can reach
    // this point for the same rehearsal.
    if (prefs.getLong(PREF_ENSAYO_MOSTRADO_MS, 0L) > 0L) return;
    long mostradoMs = System.currentTimeMillis();
    long esperadoMs = prefs.getLong(PREF_ENSAYO_ESPERADO_MS, mostradoMs);
    // The delay is never negative, and it is 0 when no expected time was stored. For example,
    // expected at 10 000 and shown at 10 450 gives 450.
    long tardoMs = Math.max(0L, mostradoMs - esperadoMs);
    prefs.edit()
        .putLong(PREF_ENSAYO_MOSTRADO_MS, mostradoMs)
        .putLong(PREF_ENSAYO_TARDO_MS, tardoMs)
        .putString(PREF_ENSAYO_ESTADO, "mostrada")
        .apply();
  }

  // ── Callbacks de la Activity ──

  /**
   * Vincula la Activity y le pinta el estado actual de la gestora
   * (sonando/respondiendo/vencida). Si no hay oferta vigente, la cierra.
   */
  static void vincularActividad(AlertaCarreraActivity a) {
    actividadActiva = a;
    OfertaActiva.Oferta actual = gestora.getOfertaActual();
    OfertaActiva.Estado estado = gestora.getEstado();
    // Only SONANDO, RESPONDIENDO and VENCIDA keep the screen open. Any other state, or no offer at
    // all, closes it at once.
    if (actual == null || (estado != OfertaActiva.Estado.SONANDO
        && estado != OfertaActiva.Estado.RESPONDIENDO
        && estado != OfertaActiva.Estado.VENCIDA)) {
      // La gestora terminó antes o mientras la Activity se montaba:
      // nunca debe quedar una pantalla abierta sin oferta activa.
      actividadActiva = null;
      a.cerrarPantalla();
      return;
    }
    // The "answering" look applies only while an accept is in flight, not a reject.
    boolean contestando = estado == OfertaActiva.Estado.RESPONDIENDO
        && "accept".equals(gestora.getTipoRespuestaEnCurso());
    a.mostrarOferta(actual, gestora.segundosRestantes(), gestora.botonesHabilitados(),
        contestando);
    if (estado == OfertaActiva.Estado.VENCIDA) {
      a.mostrarMensajeEstado(R.string.alerta_tiempo_agotado, true);
    }
  }

  static void desvincularActividad(AlertaCarreraActivity a) {
    // The field is cleared only if it still points to this instance. An older screen being
    // destroyed after a newer one has bound must not unbind the newer one.
    if (actividadActiva == a) actividadActiva = null;
  }

  // ── Accept / Reject desde la Activity ──

  static void tocarAceptar(Context context) {
    OfertaActiva.Oferta actual = gestora.getOfertaActual();
    // Rehearsal offers cannot be accepted or rejected from the screen. Their notification offers
    // only a close action.
    if (actual == null || actual.ensayo) {
      return;
    }
    ejecutarAceptar(context.getApplicationContext(), actual.rideId);
  }

  static void tocarRechazar(Context context) {
    OfertaActiva.Oferta actual = gestora.getOfertaActual();
    if (actual == null || actual.ensayo) return;
    ejecutarRechazar(context.getApplicationContext(), actual.rideId);
  }

  /** Action explícita desde la NotificationCompat (botón en la notificación). */
  static void aceptarDesdeNotificacion(Context context, String rideId) {
    // This path does not check for rehearsal, because a rehearsal notification never carries
    // accept or reject actions.
    if (context == null || rideId == null) return;
    ejecutarAceptar(context.getApplicationContext(), rideId);
  }

  static void rechazarDesdeNotificacion(Context context, String rideId) {
    if (context == null || rideId == null) return;
    ejecutarRechazar(context.getApplicationContext(), rideId);
  }

  /**
   * Acción desde el broadcast invocado por el dismiss de la notification full-screen.
   *
   * <p>Si la Activity está vinculada, el swipe de la notificación NO para la alarma.</p>
   *
   * <p>Si no hay Activity, solo silenciamos la alarma; NO marcamos la oferta
   * como rechazada. El "Rechazar" sigue siendo un botón explícito.</p>
   */
  static void alDescartarNotificacion(Context context, String rideId) {
    if (context == null) return;
    OfertaActiva.Oferta actual = gestora.getOfertaActual();
    if (actual == null) return;
    // A null rideId matches whatever offer is current.
    if (rideId != null && !actual.rideId.equals(rideId)) return;
    // With a screen bound, swiping the notification away leaves the alarm running.
    if (actividadActiva != null) {
      // Activity viva: el dismiss de la notificación no es señal de rechazo. Ignorar.
      return;
    }
    AlertaSonido.detener();
    // No se rechaza automáticamente: el swipe no implica intención de rechazo.
  }

  // ── Lógica interna ──

  private static void ejecutarAceptar(Context app, String rideId) {
    boolean puede = gestora.intentarAceptar(rideId);
    if (!puede) {
      // Si la oferta ya venció, avisar y cerrar.
      if (gestora.getEstado() == OfertaActiva.Estado.VENCIDA) {
        mostrarTiempoAgotadoYCerrar(app);
      }
      return;
    }
    // The screen switches to "accepting" with buttons disabled before the request starts. This
    // stops a second tap during the network call.
    obtenerMainHandler().post(() -> {
      AlertaSonido.detener();
      // Mostrar la oferta en estado "aceptando", con los botones deshabilitados.
      OfertaActiva.Oferta oferta = gestora.getOfertaActual();
      AlertaCarreraActivity activity = actividadActiva;
      if (activity != null && oferta != null) {
        activity.mostrarOferta(oferta, gestora.segundosRestantes(), false, true);
      }
    });

    executor.execute(() -> {
      String path = "/api/driver/offers/" + Uri.encode(rideId) + "/accept";
      // Each pass re-reads the state, so the loop ends as soon as the gestora leaves RESPONDIENDO
      // by any path.
      while (gestora.getEstado() == OfertaActiva.Estado.RESPONDIENDO) {
        long restanteMs = gestora.milisegundosRestantes();
        if (restanteMs <= 0L) {
          // Out of time is reported as a network failure with code 0, so the gestora closes the
          // accept on its own terms.
          gestora.alResponderAceptar(rideId, 0, true);
          obtenerMainHandler().post(() -> mostrarTiempoAgotadoYCerrar(app));
          return;
        }
        // Timeout acotado entre 3 y 8 s según el tiempo que le queda a la oferta.
        long timeoutMs = Math.max(3_000L, Math.min(8_000L, restanteMs));
        try {
          CotriConfig cfg = CotriConfig.fromContext(app);
          Request req = CotriHttp.buildHttpRequest(cfg, "POST", path, "{}");
          try (Response r = CotriHttp.getClientWithTimeout((int) timeoutMs)
              .newCall(req).execute()) {
            // Sincronizar el reloj con la cabecera Date del servidor.
            String serverDate = r.header("Date");
            if (serverDate != null) {
              RelojServidor.observarCabeceraFecha(serverDate);
            }
            OfertaActiva.AccionRespuesta accion = gestora.alResponderAceptar(rideId, r.code(), false);
            // The availability state is refreshed after every accept response, whatever the
            // outcome.
            ServicioDisponible.refrescarEstado();
            manejarAccionAceptar(app, accion);
          }
          // Any HTTP response, whatever its code, ends the loop. Only IOException leads to a
          // retry.
          return;
        } catch (IOException e) {
          // Error de red/timeout: la gestora decide si se reintenta el mismo accept.
          OfertaActiva.AccionRespuesta accion = gestora.alResponderAceptar(rideId, 0, true);
          if (accion == OfertaActiva.AccionRespuesta.REINTENTAR) {
            obtenerMainHandler().post(() -> {
              AlertaCarreraActivity activity = actividadActiva;
              if (activity != null) activity.mostrarMensajeEstado(R.string.alerta_reintentando_red, false);
            });
            try {
              // The wait before a retry is the time left, clamped to 150–1 000 ms. For example,
              // 400 ms left gives a 400 ms wait, and 10 s left gives 1 s.
              long esperar = Math.min(1_000L, Math.max(150L, gestora.milisegundosRestantes()));
              Thread.sleep(esperar);
            } catch (InterruptedException interrupted) {
              Thread.currentThread().interrupt();
              return;
            }
            continue;
          }
          manejarAccionAceptar(app, accion);
          return;
        } catch (Exception e) {
          // Any other exception is handled as if the server had answered 500.
          manejarAccionAceptar(app, gestora.alResponderAceptar(rideId, 500, false));
          return;
        }
      }
    });
  }

  private static void manejarAccionAceptar(Context app, OfertaActiva.AccionRespuesta accion) {
    obtenerMainHandler().post(() -> {
      if (accion == OfertaActiva.AccionRespuesta.ABRIR_CONDUCTOR) {
        detenerYCerrarTodo(app);
        abrirMainActivity(app, "/conductor.html");
      } else if (accion == OfertaActiva.AccionRespuesta.SESION_EXPIRADA) {
        detenerYCerrarTodo(app);
        abrirMainActivity(app, "/index.html");
      } else if (accion == OfertaActiva.AccionRespuesta.TIEMPO_AGOTADO) {
        mostrarTiempoAgotadoYCerrar(app);
      }
    });
  }

  private static void ejecutarRechazar(Context app, String rideId) {
    boolean puede = gestora.intentarRechazar(rideId);
    if (!puede) return;
    // The UI closes at once without waiting for the server. Only an expired session changes
    // navigation afterwards.
    obtenerMainHandler().post(() -> detenerYCerrarTodo(app));

    executor.execute(() -> {
      try {
        CotriConfig cfg = CotriConfig.fromContext(app);
        String path = "/api/driver/offers/" + Uri.encode(rideId) + "/reject";
        Request req = CotriHttp.buildHttpRequest(cfg, "POST", path, "{}");
        try (Response r = CotriHttp.getClientWithTimeout(8_000).newCall(req).execute()) {
          // Igual que en aceptar: sincronizar el reloj con la cabecera Date.
          String serverDate = r.header("Date");
          if (serverDate != null) {
            RelojServidor.observarCabeceraFecha(serverDate);
          }
          OfertaActiva.AccionRespuesta accion = gestora.alResponderRechazar(rideId, r.code());
          ServicioDisponible.refrescarEstado();
          if (accion == OfertaActiva.AccionRespuesta.SESION_EXPIRADA) {
            obtenerMainHandler().post(() -> abrirMainActivity(app, "/index.html"));
          }
        }
      } catch (Exception e) {
        // On any failure the gestora gets code 0.
        gestora.alResponderRechazar(rideId, 0);
        ServicioDisponible.refrescarEstado();
      }
    });
  }

  // ── Tick del Handler interno (cuenta regresiva + chequeo de vencimiento) ──

  private static void iniciarTemporizadorCuentaRegresiva(Context appContext) {
    detenerTemporizadorCuentaRegresiva();
    tickRunnable = new Runnable() {
      @Override public void run() {
        // The state and the response type are read before verificarVencimiento, because that
        // call changes both. They tell an accept that ran out of time apart from a plain expiry.
        OfertaActiva.Estado estadoAntes = gestora.getEstado();
        String tipoAntes = gestora.getTipoRespuestaEnCurso();
        boolean vencio = gestora.verificarVencimiento();
        if (vencio) {
          OfertaActiva.Oferta actual = gestora.getOfertaActual();
          if (actual != null && actual.ensayo) {
            cerrarEnsayo(appContext, false);
            return;
          }
          if (estadoAntes == OfertaActiva.Estado.RESPONDIENDO
              && "accept".equals(tipoAntes)) {
            mostrarTiempoAgotadoYCerrar(appContext);
            return;
          }
          detenerYCerrarTodo(appContext);
          return;
        }
        // Rescheduling stops once the offer is no longer active. While it runs, the tick fires
        // every 200 ms, which is 5 times per second.
        if (!gestora.estaActiva()) return;
        if (actividadActiva != null) {
          actividadActiva.actualizarCuentaRegresiva(gestora.segundosRestantes());
        }
        obtenerMainHandler().postDelayed(this, 200L);
      }
    };
    obtenerMainHandler().postDelayed(tickRunnable, 200L);
  }

  private static void detenerTemporizadorCuentaRegresiva() {
    if (tickRunnable != null) {
      obtenerMainHandler().removeCallbacks(tickRunnable);
      tickRunnable = null;
    }
  }

  private static void cancelarCierreDiferido() {
    if (cierreDiferidoRunnable != null) {
      obtenerMainHandler().removeCallbacks(cierreDiferidoRunnable);
      cierreDiferidoRunnable = null;
    }
  }

  private static void mostrarTiempoAgotadoYCerrar(Context appContext) {
    detenerTemporizadorCuentaRegresiva();
    AlertaSonido.detener();
    cancelarNotificacion(appContext);
    if (actividadActiva != null && !actividadActiva.isFinishing()) {
      actividadActiva.actualizarCuentaRegresiva(0);
      actividadActiva.mostrarMensajeEstado(R.string.alerta_tiempo_agotado, true);
      cancelarCierreDiferido();
      // The runnable is kept so that a new offer or a full teardown can cancel it before its 3 s
      // run out.
      cierreDiferidoRunnable = () -> detenerYCerrarTodo(appContext);
      obtenerMainHandler().postDelayed(cierreDiferidoRunnable, MOSTRAR_TIEMPO_AGOTADO_MS);
    } else {
      // Sin Activity en pantalla: solo una notificación muy corta y silenciosa, y cerrar todo.
      mostrarAvisoCortoTiempoAgotado(appContext);
      detenerYCerrarTodo(appContext);
    }
  }

  private static void mostrarAvisoCortoTiempoAgotado(Context appContext) {
    try {
      NotificationManager nm = (NotificationManager)
          appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      Notification aviso = new NotificationCompat.Builder(appContext, CANAL_CARRERAS_ID)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(appContext.getString(R.string.alerta_tiempo_agotado))
          .setContentText(OfertaActiva.MENSAJE_TIEMPO_AGOTADO)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setSilent(true)
          .setAutoCancel(true)
          .setTimeoutAfter(MOSTRAR_TIEMPO_AGOTADO_MS)
          .build();
      // This uses its own id, 4202, so the short notice does not replace or get cancelled together
      // with the offer notification.
      nm.notify(NOTIFICACION_AVISO_CORTO_ID, aviso);
    } catch (Throwable ignored) {}
  }

  private static void detenerYCerrarTodo(Context appContext) {
    // The delayed close and the tick are cancelled first, so neither can fire after the teardown.
    cancelarCierreDiferido();
    detenerTemporizadorCuentaRegresiva();
    AlertaSonido.detener();
    cancelarNotificacion(appContext);
    soltarWakeLock();
    if (actividadActiva != null) {
      actividadActiva.cerrarPantalla();
      actividadActiva = null;
    }
  }

  // ── Helpers Android ──

  private static void abrirMainActivity(Context appContext, String ruta) {
    try {
      Intent i = new Intent(appContext, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      i.putExtra(EXTRA_RUTA_DESTINO, ruta);
      appContext.startActivity(i);
    } catch (Throwable ignored) {}
  }

  /**
   * Crea el canal de notificaciones de carreras full-screen (Android Oreo+):
   * <ul>
   *   <li>{@code IMPORTANCE_HIGH}: heads-up.</li>
   *   <li>{@code setLockscreenVisibility(VISIBILITY_PUBLIC)}: visible en lockscreen.</li>
   *   <li>{@code setBypassDnd(true)}: atraviesa No molestar.</li>
   *   <li>{@code setSound(null, null)}: el audio lo da {@link AlertaSonido}.</li>
   *   <li>{@code enableVibration(false)}: sin vibración del canal.</li>
   * </ul>
   *
   * <p>Borra el canal anterior ("cotri_carreras") si existe y crea el actual solo
   * si aún no existe.</p>
   */
  public static void asegurarCanalCarreras(Context context) {
    // Notification channels exist only from Android O onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    if (context == null) return;
    NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // Migración: limpiar canal viejo si existe.
    if (nm.getNotificationChannel("cotri_carreras") != null) {
      nm.deleteNotificationChannel("cotri_carreras");
    }
    // An existing channel is left untouched. Android does not let an app change the sound or
    // importance of a channel after creation, so new settings need a new channel id.
    if (nm.getNotificationChannel(CANAL_CARRERAS_ID) != null) return;
    NotificationChannel canal = new NotificationChannel(CANAL_CARRERAS_ID,
        context.getString(R.string.canal_carreras_nombre),
        NotificationManager.IMPORTANCE_HIGH);
    canal.setDescription(context.getString(R.string.canal_carreras_descripcion));
    canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    canal.setSound(null, null);
    canal.enableVibration(false);
    canal.setBypassDnd(true);  // atraviesa No molestar
    nm.createNotificationChannel(canal);
  }

  private static Intent construirIntentActividad(Context appContext, OfertaActiva.Oferta oferta) {
    Intent i = new Intent(appContext, AlertaCarreraActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    i.putExtra("rideId", oferta.rideId);
    return i;
  }

  private static void publicarNotificacionPantallaCompleta(Context appContext,
                                                           OfertaActiva.Oferta oferta,
                                                           long msRestantes) {
    NotificationManager nm = (NotificationManager)
        appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    // Each PendingIntent has its own request code, 100 to 104. With FLAG_UPDATE_CURRENT, a later
    // offer replaces the rideId extra of the earlier one.
    PendingIntent fullScreenPending = PendingIntent.getActivity(appContext, 100,
        construirIntentActividad(appContext, oferta),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Delete intent: el swipe de la notificación avisa al receiver.
    PendingIntent deletePending = PendingIntent.getBroadcast(appContext, 104,
        new Intent(appContext, AlertaAccionReceiver.class)
            .setAction(AlertaAccionReceiver.ACTION_DESCARTADA)
            .putExtra(AlertaAccionReceiver.EXTRA_RIDE_ID, oferta.rideId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String titulo = oferta.ensayo
        ? appContext.getString(R.string.alerta_etiqueta_ensayo)
        : appContext.getString(R.string.alerta_titulo_nueva_carrera);
    // Empty reference or distance parts are left out, so the body is "A · B · C", "A · C" or just
    // "A".
    StringBuilder cuerpo = new StringBuilder(oferta.textoRecogerEn());
    String ref = oferta.textoReferencia();
    if (!ref.isEmpty()) cuerpo.append(" · ").append(ref);
    String dem = oferta.textoDistanciaYMinutos();
    if (!dem.isEmpty()) cuerpo.append(" · ").append(dem);

    // The notification removes itself after msRestantes. Being ongoing, it also cannot be cleared
    // from the shade by the clear-all action.
    NotificationCompat.Builder nb = new NotificationCompat.Builder(appContext, CANAL_CARRERAS_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(titulo)
        .setContentText(cuerpo.toString())
        .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo.toString()))
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_MAX)    // heads-up
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // visible en lockscreen
        .setOngoing(true)
        .setAutoCancel(false)
        .setSound(null)         // el sonido lo da AlertaSonido
        .setDefaults(0)         // sin sonido ni vibración por defecto
        .setTimeoutAfter(msRestantes)
        .setContentIntent(fullScreenPending) // tap normal: abre la misma Activity full-screen
        .setFullScreenIntent(fullScreenPending, true)
        .setDeleteIntent(deletePending);

    if (oferta.ensayo) {
      PendingIntent cerrarPending = PendingIntent.getBroadcast(appContext, 103,
          new Intent(appContext, AlertaAccionReceiver.class)
              .setAction(AlertaAccionReceiver.ACTION_CERRAR_ENSAYO)
              .putExtra(AlertaAccionReceiver.EXTRA_RIDE_ID, oferta.rideId),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      nb.addAction(0, appContext.getString(R.string.alerta_boton_cerrar), cerrarPending);
    } else {
      // Acciones (aceptar/rechazar) desde la notificación.
      PendingIntent aceptarPending = PendingIntent.getBroadcast(appContext, 101,
          new Intent(appContext, AlertaAccionReceiver.class)
              .setAction(AlertaAccionReceiver.ACTION_ACEPTAR)
              .putExtra(AlertaAccionReceiver.EXTRA_RIDE_ID, oferta.rideId),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      PendingIntent rechazarPending = PendingIntent.getBroadcast(appContext, 102,
          new Intent(appContext, AlertaAccionReceiver.class)
              .setAction(AlertaAccionReceiver.ACTION_RECHAZAR)
              .putExtra(AlertaAccionReceiver.EXTRA_RIDE_ID, oferta.rideId),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      nb.addAction(0, appContext.getString(R.string.alerta_boton_aceptar), aceptarPending);
      nb.addAction(0, appContext.getString(R.string.alerta_boton_rechazar), rechazarPending);
    }

    Notification n = nb.build();
    // FLAG_INSISTENT repeats the alert until the notification is cancelled or removed.
    n.flags |= Notification.FLAG_INSISTENT; // sigue alertando hasta cerrar
    try {
      // The fixed id 4201 makes each new offer replace the previous offer's notification.
      nm.notify(NOTIFICACION_OFERTA_ID, n);
    } catch (SecurityException ignored) {
      // Sin permiso para publicar la notificación: se ignora.
    }
  }

  private static void cancelarNotificacion(Context appContext) {
    try {
      NotificationManager nm = (NotificationManager)
          appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIFICACION_OFERTA_ID);
    } catch (Throwable ignored) {}
  }

  /**
   * A screen that is off counts as locked. If a system service throws, the phone is treated as
   * unlocked.
   */
  private static boolean telefonoBloqueadoOApagado(Context appContext) {
    try {
      PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
      if (pm != null && !pm.isInteractive()) return true;
      KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
      return km != null && km.isKeyguardLocked();
    } catch (Throwable ignored) {}
    return false;
  }

  /**
   * Wake-lock parcial para que la CPU siga viva durante la cuenta regresiva con la
   * pantalla apagada. Duración acotada entre 5 s y 60 s.
   */
  private static synchronized void adquirirWakeLock(Context context, long duracionMs) {
    try {
      // The previous lock is released first, so only one lock is held at a time.
      soltarWakeLock();
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (pm == null) return;
      PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          "jalnolin:alerta_carrera");
      // The lock is not reference-counted, so one release frees it however many times it was
      // acquired.
      wl.setReferenceCounted(false);
      // The duration is clamped to 5–60 s. For example, 2 000 ms becomes 5 000 ms, and 90 000 ms
      // becomes 60 000 ms.
      wl.acquire(Math.min(60_000L, Math.max(5_000L, duracionMs)));
      wakeLockActivo = wl;
    } catch (Throwable ignored) {}
  }

  private static synchronized void soltarWakeLock() {
    PowerManager.WakeLock wl = wakeLockActivo;
    if (wl != null) {
      try { if (wl.isHeld()) wl.release(); } catch (Throwable ignored) {}
      wakeLockActivo = null;
    }
  }
}
