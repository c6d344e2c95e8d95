package com.jalnolin.app.logica;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lógica pura del botón de pánico de la VÍCTIMA.
 *
 * Esta clase concentra, SIN Android, las decisiones del seguimiento de pánico:
 *
 *   - registrar el INICIO de un incidente (y rechazar un id vacío),
 *   - el contador seq de la víctima (subir de a 1),
 *   - el "último punto sin red" (reintento),
 *   - si el incidente fue iniciado solo por el pánico,
 *   - cuándo debe terminar.
 *
 * Al no usar Android, se puede probar con pruebas JUnit puras.
 */
public final class SeguimientoVictimaPanico {

    /** 2 segundos entre puntos enviados. */
    public static final long INTERVALO_PUNTO_MS = 2_000L;

    /** Texto neutro y discreto para la pantalla del teléfono. */
    public static final String AVISO_DISCRETO_TITULO = "JALNOLIN activo";

    // ── Estado del incidente activo ──────────────────────────────────────────
    private String incidentIdActivo = null;
    private boolean iniciadoSoloPorPanico = false;
    private int ultimoSeq = 0;
    private long ultimoEnvioMs = 0L;

    /** El último punto que quedó sin entregar; solo se conserva el más reciente. */
    private PuntoVictima ultimoPuntoSinRed = null;
    private Integer seqPendienteReintento = null;

    /** Un HTTP 429 bloquea temporalmente un nuevo envío de la víctima. */
    public static final long ESPERA_429_MS = 5_000L;
    private long espera429HastaMs = 0L;

    /**
     * Semilla del seq: segundos transcurridos desde 1.700.000.000 s de época Unix,
     * acotados entre 0 y 900.000.000.
     */
    public static int seqInicialPorReloj(long epochMs) {
        // Example: epochMs 1_700_000_100_000 gives 100 seconds. Any time before the base gives 0.
        // The upper cap of 900,000,000 keeps the cast to int from overflowing.
        long segundosDesdeBase = (epochMs / 1000L) - 1_700_000_000L;
        long acotado = Math.max(0L, Math.min(900_000_000L, segundosDesdeBase));
        return (int) acotado;
    }

    // ── Registro del INICIO ──────────────────────────────────────────────────

    /**
     * Registra el incidente activo. Repetir el mismo id no reinicia la secuencia; si el
     * conductor participa, limpia la bandera de inicio solo por pánico.
     */
    public synchronized boolean iniciar(String incidentId,
                                        boolean conductorParticipa) {
        return iniciar(incidentId, conductorParticipa, 0);
    }

    /** Reanuda el seq recuperado de este incidente sin permitir valores negativos ni un id vacío. */
    public synchronized boolean iniciar(String incidentId,
                                        boolean conductorParticipa,
                                        int seqRecuperado) {
        if (incidentId == null || incidentId.trim().isEmpty()) {
            return false; // id desconocido: no se inventa un incidente
        }
        String id = incidentId.trim();
        // A repeated id keeps seq and pending state. It can only clear the panic-only flag, never
        // set it again.
        if (id.equals(incidentIdActivo)) {
            if (conductorParticipa) iniciadoSoloPorPanico = false;
            return true;
        }
        incidentIdActivo = id;
        iniciadoSoloPorPanico = !conductorParticipa;
        // A negative recovered seq becomes 0. The seq is incremented before each send, so the
        // first point after starting goes out with seq 1.
        ultimoSeq = Math.max(0, seqRecuperado);
        ultimoEnvioMs = 0L;
        ultimoPuntoSinRed = null;
        seqPendienteReintento = null;
        espera429HastaMs = 0L;
        return true;
    }

    /**
     * Marca que el conductor participa en el incidente activo, de modo que el incidente
     * ya no cuenta como iniciado solo por el pánico.
     */
    public synchronized void marcarConductorDisponible(boolean conductorParticipa) {
        if (conductorParticipa && incidentIdActivo != null) {
            iniciadoSoloPorPanico = false;
        }
    }

    // ── Registro de un PUNTO ─────────────────────────────────────────────────

    /**
     * Decide qué hacer con un fix de GPS mientras hay incidente activo.
     *
     * @param hayConexion false si la red está caída.
     * @param ahoraMs      reloj actual en milisegundos.
     * @return un EnvioPunto si toca enviar ahora, o null si el punto se guardó como
     *         "último punto sin red" para reintentar más tarde, o se descartó por
     *         coordenadas inválidas o falta de incidente.
     */
    public synchronized EnvioPunto registrarPunto(double lat,
                                                  double lng,
                                                  Double accuracy,
                                                  long recordedAtMs,
                                                  boolean hayConexion,
                                                  long ahoraMs) {
        if (incidentIdActivo == null) return null;
        // NaN must be rejected here, because every comparison with NaN is false and it would pass
        // the range check below.
        if (!Double.isFinite(lat) || !Double.isFinite(lng)) return null;
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return null;

        PuntoVictima punto = new PuntoVictima(lat, lng, accuracy, recordedAtMs);

        // Throttle: respeta el intervalo de 2 s entre puntos enviados y la espera de
        // rate limit. Ambos casos conservan únicamente la última posición.

        boolean intervaloActivo = ultimoEnvioMs > 0L
                && (ahoraMs - ultimoEnvioMs) < INTERVALO_PUNTO_MS;
        // Example: a 429 registered at 10_000 blocks until 15_000. A point at exactly 15_000 is
        // allowed.
        boolean rateLimitActivo = espera429HastaMs > 0L && ahoraMs < espera429HastaMs;

        if (hayConexion && !intervaloActivo && !rateLimitActivo) {
            // Toca enviar: sube la secuencia y registra el envío.
            ultimoPuntoSinRed = null;
            // A fresh send supersedes any pending point, including a reinjected one with its own
            // seq.
            seqPendienteReintento = null;
            ultimoSeq++;
            ultimoEnvioMs = ahoraMs;
            return new EnvioPunto(
                    incidentIdActivo, ultimoSeq, punto.lat, punto.lng, punto.accuracy, punto.recordedAtMs);
        }

        // Sin red, throttle o rate limit: guarda la posición (reemplazando la
        // anterior) para entregarla más tarde.
        ultimoPuntoSinRed = punto;
        // A newer position replaces any reinjected one, so the old retry seq is dropped and this
        // point will get a fresh seq when sent.
        seqPendienteReintento = null;
        return null;
    }

    /**
     * Con conexión entrega el último punto no enviado, salvo que siga vigente la espera
     * de un 429 o el intervalo entre puntos.
     */
    public synchronized EnvioPunto tomarPendienteListo(boolean hayConexion, long ahoraMs) {
        if (incidentIdActivo == null || !hayConexion || ultimoPuntoSinRed == null) return null;
        // While a 429 wait is running, the pending point stays stored for a later call.
        if (espera429HastaMs > 0L && ahoraMs < espera429HastaMs) return null;

        boolean intervaloActivo = ultimoEnvioMs > 0L
                && (ahoraMs - ultimoEnvioMs) < INTERVALO_PUNTO_MS;
        if (intervaloActivo) return null;

        Integer seqReintento = seqPendienteReintento;
        PuntoVictima punto = ultimoPuntoSinRed;
        // The pending point is taken out before the send, so a failed send has to come back
        // through alFallarEnvioPorRed.
        ultimoPuntoSinRed = null;
        seqPendienteReintento = null;

        int seq;
        // A point that failed by network is resent with its original seq. Any other pending point
        // takes a fresh seq.
        if (seqReintento != null && seqReintento > 0) {
            seq = seqReintento;
        } else {
            ultimoSeq++;
            seq = ultimoSeq;
        }
        ultimoEnvioMs = ahoraMs;
        return new EnvioPunto(
                incidentIdActivo, seq, punto.lat, punto.lng, punto.accuracy, punto.recordedAtMs);
    }

    /**
     * Reinyecta un punto cuyo envío falló por red, conservando su seq. Solo ocupa la
     * memoria de pendiente si está vacía; así un punto más reciente mantiene prioridad.
     */
    public synchronized void alFallarEnvioPorRed(EnvioPunto punto) {
        if (incidentIdActivo == null || punto == null
                || !incidentIdActivo.equals(punto.incidentId)) return;
        // The failed point is only reinjected when no newer point is waiting, so the latest
        // position wins over an older retry.
        if (ultimoPuntoSinRed == null) {
            ultimoPuntoSinRed = new PuntoVictima(
                    punto.lat, punto.lng, punto.accuracy, punto.recordedAtMs);
            seqPendienteReintento = punto.seq;
            // Clearing the last send time lets the retry go out without waiting out the 2 s
            // interval.
            ultimoEnvioMs = 0L;
        }
    }

    /** Registra el inicio de la espera después de una respuesta HTTP 429. */
    public synchronized void registrar429(long ahoraMs) {
        // Each new 429 restarts the wait from its own time rather than extending the previous one.
        espera429HastaMs = ahoraMs + ESPERA_429_MS;
    }

    // ── Terminación ──────────────────────────────────────────────────────────

    /**
     * Termina el incidente activo y borra el estado. Indica detener el servicio solo si el
     * incidente fue iniciado solo por el pánico y el conductor no sigue participando.
     */
    public synchronized ResultadoTerminar terminar(boolean conductorSigueParticipando) {
        if (incidentIdActivo == null) {
            // With no active incident, nothing terminates and the service is not stopped.
            return new ResultadoTerminar(false, "", false);
        }
        // The service is stopped only for a panic-only incident without a driver.
        boolean detenerServicio = iniciadoSoloPorPanico && !conductorSigueParticipando;
        ResultadoTerminar res = new ResultadoTerminar(true, incidentIdActivo, detenerServicio);
        // The result is built before clearing, so it still carries the incident id.
        limpiarInterno();
        return res;
    }

    /**
     * Evalúa un mensaje del servidor solo del incidente activo. Un mensaje de otro
     * incidente no termina el seguimiento.
     */
    public synchronized ResultadoTerminar evaluarMensajeServidor(MensajeServidor mensaje,
            boolean conductorSigueParticipando) {
        if (incidentIdActivo == null || mensaje == null || !mensaje.valido || mensaje.datos == null) {
            return new ResultadoTerminar(false, "", false);
        }
        String id = JsonSimple.comoTexto(mensaje.datos.get("id"));
        // The active id is stored trimmed, so the incoming id is trimmed too before comparing.
        if (id == null || !incidentIdActivo.equals(id.trim())) {
            return new ResultadoTerminar(false, "", false);
        }
        if ("PANIC_CLOSED".equals(mensaje.tipo)) {
            return terminar(conductorSigueParticipando);
        }
        if ("PANIC_UPDATED".equals(mensaje.tipo)) {
            String status = JsonSimple.comoTexto(mensaje.datos.get("status"));
            Long okAt = JsonSimple.comoLong(mensaje.datos.get("okAt"));
            // A present okAt ends the incident even when status is not CLOSED.
            if ("CLOSED".equalsIgnoreCase(status) || okAt != null) {
                return terminar(conductorSigueParticipando);
            }
        }
        return new ResultadoTerminar(false, "", false);
    }

    /**
     * Confirma contra la lista de incidentes activos. Si la respuesta no se puede leer, el
     * incidente se conserva; si el incidente activo no aparece como propio y abierto, termina.
     */
    public synchronized ResultadoTerminar evaluarRespuestaActivas(String json,
            boolean conductorSigueParticipando) {
        if (incidentIdActivo == null || json == null) {
            return new ResultadoTerminar(false, "", false);
        }
        Map<String, Object> raiz = JsonSimple.parseObjetoSeguro(json);
        // An unparseable body or a missing incident list keeps the incident rather than ending it.
        if (raiz == null) return new ResultadoTerminar(false, "", false);
        List<Object> incidentes = JsonSimple.comoLista(raiz.get("incidents"));
        if (incidentes == null) return new ResultadoTerminar(false, "", false);

        boolean sigueActivo = false;
        for (Object item : incidentes) {
            Map<String, Object> incidente = JsonSimple.comoMapa(item);
            if (incidente == null) continue;

            String id = JsonSimple.comoTexto(incidente.get("id"));
            Boolean mine = JsonSimple.comoBooleano(incidente.get("mine"));
            String status = JsonSimple.comoTexto(incidente.get("status"));

            // Un cierre explícito o un okAt presente cuentan como incidente terminado.
            boolean cerradoOSalvado = "CLOSED".equalsIgnoreCase(status)
                    || JsonSimple.comoLong(incidente.get("okAt")) != null;

            // mine must be exactly true. A missing or null mine counts as not ours. An empty list
            // therefore also ends the incident.
            if (id != null && incidentIdActivo.equals(id.trim()) && Boolean.TRUE.equals(mine) && !cerradoOSalvado) {
                sigueActivo = true;
                break;
            }
        }
        if (sigueActivo) return new ResultadoTerminar(false, "", false);
        // If the active id was not found open and ours, tracking terminates.
        return terminar(conductorSigueParticipando);
    }

    // ── Consultas de estado ──────────────────────────────────────────────────

    public synchronized boolean estaActivo() { return incidentIdActivo != null; }

    public synchronized String getIncidentIdActivo() { return incidentIdActivo; }

    public synchronized boolean fueIniciadoSoloPorPanico() { return iniciadoSoloPorPanico; }

    public synchronized int getUltimoSeq() { return ultimoSeq; }

    public synchronized boolean tienePuntoPendienteSinRed() {
        return ultimoPuntoSinRed != null;
    }

    public synchronized PuntoVictima getUltimoPuntoSinRed() {
        return ultimoPuntoSinRed;
    }

    // ── Interno ───────────────────────────────────────────────────────────────

    private void limpiarInterno() {
        incidentIdActivo = null;
        iniciadoSoloPorPanico = false;
        ultimoSeq = 0;
        ultimoEnvioMs = 0L;
        ultimoPuntoSinRed = null;
        seqPendienteReintento = null;
        espera429HastaMs = 0L;
    }

    // ── Tipos de resultado inmutables ────────────────────────────────────────

    /** Un punto listo para enviar, con su seq ya asignado. */
    public static final class EnvioPunto {
        public final String incidentId;
        public final int seq;
        public final double lat;
        public final double lng;
        public final Double accuracy;
        public final long recordedAtMs;

        public EnvioPunto(String incidentId, int seq, double lat, double lng,
                          Double accuracy, long recordedAtMs) {
            this.incidentId = incidentId;
            this.seq = seq;
            this.lat = lat;
            this.lng = lng;
            this.accuracy = accuracy;
            this.recordedAtMs = recordedAtMs;
        }

        /** Cuerpo JSON del punto; incluye accuracy solo si quedó válida. */
        public String comoJson() {
            if (accuracy != null) {
                // Locale.US forces a decimal point in the JSON numbers. Coordinates are rounded to
                // 6 decimals and accuracy to 1.
                return String.format(Locale.US,
                        "{\"seq\":%d,\"lat\":%.6f,\"lng\":%.6f,\"accuracy\":%.1f,\"recordedAt\":%d}",
                        seq, lat, lng, accuracy, recordedAtMs);
            }
            return String.format(Locale.US,
                    "{\"seq\":%d,\"lat\":%.6f,\"lng\":%.6f,\"recordedAt\":%d}",
                    seq, lat, lng, recordedAtMs);
        }
    }

    /** Una posición de la víctima; una accuracy no finita o negativa se descarta. */
    public static final class PuntoVictima {
        public final double lat;
        public final double lng;
        public final Double accuracy;
        public final long recordedAtMs;

        public PuntoVictima(double lat, double lng, Double accuracy, long recordedAtMs) {
            this.lat = lat;
            this.lng = lng;
            // A NaN, infinite or negative accuracy becomes null, which makes comoJson leave the
            // field out.
            this.accuracy = accuracy != null && Double.isFinite(accuracy) && accuracy >= 0
                    ? accuracy : null;
            this.recordedAtMs = recordedAtMs;
        }
    }

    /** Resultado de terminar el incidente y si corresponde detener el servicio. */
    public static final class ResultadoTerminar {
        public final boolean termino;
        public final String incidentId;
        public final boolean debeDetenerServicio;

        public ResultadoTerminar(boolean termino, String incidentId, boolean debeDetenerServicio) {
            this.termino = termino;
            // A null id is stored as an empty string, so callers never receive null.
            this.incidentId = incidentId == null ? "" : incidentId;
            this.debeDetenerServicio = debeDetenerServicio;
        }
    }
}
