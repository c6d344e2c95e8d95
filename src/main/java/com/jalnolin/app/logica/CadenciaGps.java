package com.jalnolin.app.logica;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Controla *cuándo* y *con qué repetición* se difunde la posición del conductor.
 * <p>
 * La decisión de enviar depende del *estado real*: parado = poco, en movimiento = normal,
 * camino a recoger = frecuente y preciso.
 * *Este motor es JVM puro y determinista: no toca Android*
 * (no usa {@code Location/LocationManager}).
 * <p>
 * <b>Invariantes</b>:
 * <ul>
 *   <li><b>Tope duro de envíos por minuto</b>: nunca más de {@link #MAX_ENVIOS_POR_MINUTO}.</li>
 *   <li><b>Sin datos viejos</b>: ningún fix se envía cuando está vencido/obsoleto.</li>
 *   <li><b>Ventana común</b>: precisión, edad, edad futura acotada,
 *   desorden temporal y velocidad imposible.</li>
 *   <li><b>Nunca spamea al reintentar</b>: sin red guarda solo el último fix válido;
 *   un HTTP 429 bloquea los envíos al menos {@link #ESPERA_429_MS}.</li>
 * </ul>
 */
public final class CadenciaGps {

    /** Estados de movimiento que marca el ciclo de vida real del servicio. */
    public enum Estado {
        /** En línea + conectado, sin carrera y casi quieto: mínimo indispensable. */
        DISPONIBLE_QUIETO(30_000),
        /** En línea + conectado, sin carrera y con desplazamiento real: normal. */
        DISPONIBLE_MOVIMIENTO(5_000),
        /** Carrera ACCEPTED/ASSIGNED/ARRIVED: camino a la recogida, alta precisión. */
        EN_CAMINO_RECOGER(1_500),
        /** Carrera IN_PROGRESS: pasajero a bordo, seguimiento moderado. */
        PASAJERO_A_BORDO(5_000);

        /**
         * Suggested interval between sensor reads only. Sending is paced separately by debeEnviar,
         * so QUIETO reads every 30 s but sends only every 180 s.
         */
        private final long intervaloGpsMs;

        Estado(long intervaloGpsMs) { this.intervaloGpsMs = intervaloGpsMs; }

        /** Intervalo sugerido entre lecturas de GPS en este estado. */
        public long intervaloGpsMs() { return intervaloGpsMs; }
    }

    /** Precisión máxima aceptada para un fix, en metros. */
    public static final double PRECISION_MAX_M = 100d;
    /**
     * Oldest fix age accepted. Fixes up to 5 s ahead of ahoraMs are also tolerated to absorb clock
     * skew.
     */
    public static final long EDAD_MAX_MS = 10_000L;
    /** Velocidad máxima razonable para taxi urbano, en m/s. */
    public static final double VELOCIDAD_MAX_MS = 35d;
    /** Ventana del tope combinado de envíos. */
    public static final long VENTANA_MINUTO_MS = 60_000L;
    /** Cota superior global que incluye reintentos. */
    public static final int MAX_ENVIOS_POR_MINUTO = 60;
    /** Latido de vida cuando el conductor lleva mucho quieto. */
    public static final long ENVIO_QUIETO_MS = 180_000L;
    /** Radio medio de la Tierra, en metros (fórmula de Haversine). */
    private static final double RADIO_TIERRA_M = 6_371_000d;
    /** Bloqueo de envíos tras un 429. */
    public static final long ESPERA_429_MS = 60_000L;

    /** Un fix de GPS mínimo para decidir. No depende de {@code android.location}. */
    public static final class PuntoGps {
        public final double lat;
        public final double lng;
        public final double precisionM;
        public final long tiempoMs;
        /**
         * Simulated fixes are always rejected by esPuntoValido, whatever their coordinates.
         */
        public final boolean simulada;

        public PuntoGps(double lat, double lng, double precisionM, long tiempoMs,
                        boolean simulada) {
            this.lat = lat; this.lng = lng;
            this.precisionM = precisionM; this.tiempoMs = tiempoMs;
            this.simulada = simulada;
        }

        public PuntoGps(double lat, double lng, double precisionM, long tiempoMs) {
            this(lat, lng, precisionM, tiempoMs, false);
        }
    }

    /** Distancia en metros entre dos coordenadas (Haversine). */
    public static double distanciaMetros(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The min(1, …) keeps asin from receiving a value rounded just above 1, which would give
        // NaN. One degree of latitude is about 111,195 m.
        return 2 * RADIO_TIERRA_M * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /**
     * Structural check shared by live sends and queued fixes. With a previous fix, time must
     * strictly advance and the implied speed must stay at or under 35 m/s, so 100 m in 2 s (50
     * m/s) is rejected.
     */
    public static boolean esPuntoValido(PuntoGps anterior, PuntoGps punto, long ahoraMs) {
        if (punto == null) return false;
        if (punto.simulada) return false;
        if (!Double.isFinite(punto.lat) || !Double.isFinite(punto.lng)
                || Math.abs(punto.lat) > 90 || Math.abs(punto.lng) > 180) return false;
        if (!Double.isFinite(punto.precisionM) || punto.precisionM < 0
                || punto.precisionM > PRECISION_MAX_M) return false;
        long edadMs = ahoraMs - punto.tiempoMs;
        // Obsoleto o demasiado futuro: jamás se retiene para enviarlo luego.
        if (edadMs > EDAD_MAX_MS || edadMs < -5_000L) return false;
        if (anterior != null) {
            if (punto.tiempoMs <= anterior.tiempoMs) return false;
            double metros = distanciaMetros(anterior.lat, anterior.lng, punto.lat, punto.lng);
            double segundos = (punto.tiempoMs - anterior.tiempoMs) / 1000d;
            if (segundos <= 0 || metros / segundos > VELOCIDAD_MAX_MS) return false;
        }
        return true;
    }

    /**
     * ¿Conviene enviar {@code actual} ahora? {@code ultimo} es el último fix que de
     * verdad se mandó al servidor ({@code null} = nunca). La ventana global decide la
     * validez; la cadencia por estado decide la frecuencia.
     */
    public static boolean debeEnviar(Estado estado, PuntoGps ultimo, PuntoGps actual,
                                     long ahoraMs) {
        if (estado == null) return false;
        if (!esPuntoValido(ultimo, actual, ahoraMs)) return false;
        // The first fix of a session goes out as soon as it is valid, with no cadence wait.
        if (ultimo == null) return true;

        // Age is measured from the timestamp of the last sent fix, not from when it was sent.
        // Under 1 s nothing is sent in any state.
        long edadUltimo = ahoraMs - ultimo.tiempoMs;
        if (edadUltimo < 1_000L) return false;
        double metros = distanciaMetros(ultimo.lat, ultimo.lng, actual.lat, actual.lng);
        return switch (estado) {
            case DISPONIBLE_QUIETO -> edadUltimo >= ENVIO_QUIETO_MS;
            // At least 5 s, then either 15 s elapsed or 30 m moved. 40 m after 6 s sends; 10 m
            // after 6 s waits.
            case DISPONIBLE_MOVIMIENTO -> edadUltimo >= 5_000L
                    && (edadUltimo >= 15_000L || metros >= 30);
            // Either condition is enough, so 20 m after 2 s sends.
            case EN_CAMINO_RECOGER -> edadUltimo >= 4_000L || metros >= 15;
            case PASAJERO_A_BORDO -> edadUltimo >= 10_000L;
        };
    }

    /**
     * Traduce el estado de la carrera al estado del motor de cadencia. La carrera
     * manda sobre el movimiento.
     */
    public static Estado estadoSegunCarrera(String estadoCarrera, boolean enMovimiento) {
        // Comparing against the literal lets a null or unknown ride status fall through to the
        // movement states.
        if ("ACCEPTED".equals(estadoCarrera) || "ASSIGNED".equals(estadoCarrera)
                || "ARRIVED".equals(estadoCarrera)) {
            return Estado.EN_CAMINO_RECOGER;
        }
        if ("IN_PROGRESS".equals(estadoCarrera)) return Estado.PASAJERO_A_BORDO;
        return enMovimiento ? Estado.DISPONIBLE_MOVIMIENTO : Estado.DISPONIBLE_QUIETO;
    }

    // ---- Estado interno mutable: ritmo de envíos del servicio ----

    private final Deque<Long> enviosRecientes = new ArrayDeque<>();
    private long bloqueadoHastaMs = 0L;
    private PuntoGps ultimoEnviado;
    /** Solo existe UN pendiente: si llegan muchos sin red, se queda el más reciente. */
    private PuntoGps pendienteUnico;

    /**
     * Método único de decisión y consumo de cuota: todo envío pasa por esta puerta,
     * de modo que ninguno pueda saltarse el tope global.
     */
    public synchronized boolean evaluarEnvio(Estado estado, PuntoGps actual, long ahoraMs) {
        // Pruning comes first so the block and the cap see only the last 60 s.
        limpiarVentana(ahoraMs);
        if (ahoraMs < bloqueadoHastaMs) return false;
        // The cap counts every successful send, pending ones included. At 60 in the last minute
        // nothing goes out until the oldest entry ages out.
        if (enviosRecientes.size() >= MAX_ENVIOS_POR_MINUTO) return false;
        if (!debeEnviar(estado, ultimoEnviado, actual, ahoraMs)) return false;
        // Quota is consumed only here, after every check has passed. A fresh send makes any queued
        // fix obsolete.
        ultimoEnviado = actual;
        pendienteUnico = null;
        enviosRecientes.addLast(ahoraMs);
        return true;
    }

    /**
     * Guarda sin red únicamente el último fix ESTRUCTURALMENTE válido. No exige
     * todavía cumplir la cadencia: tras reconexión debe ponerse al día, pero nunca
     * al ritmo del sensor ni usando un dato ya viejo.
     */
    public synchronized void guardarSinRed(PuntoGps actual, long ahoraMs) {
        if (!esPuntoValido(ultimoEnviado, actual, ahoraMs)) return;
        // Only the newest fix is kept; an equal timestamp replaces the stored one. It is validated
        // against the last sent fix, so it must be newer than that fix.
        if (pendienteUnico == null || actual.tiempoMs >= pendienteUnico.tiempoMs) {
            pendienteUnico = actual;
        }
    }

    /** Consume el pendiente solo si pasan los mismos filtros y cuota usados en vivo. */
    public synchronized PuntoGps tomarPendienteParaEnviar(Estado estado, long ahoraMs) {
        PuntoGps p = pendienteUnico;
        // The pending fix is cleared before evaluation, so one that fails the checks is dropped,
        // not retried.
        pendienteUnico = null;
        return p != null && evaluarEnvio(estado, p, ahoraMs) ? p : null;
    }

    /** Registra un 429: bloquea los envíos al menos {@link #ESPERA_429_MS}. */
    public synchronized void registrar429(long ahoraMs) {
        // max keeps a longer block already in force, so a second 429 never shortens it.
        bloqueadoHastaMs = Math.max(bloqueadoHastaMs, ahoraMs + ESPERA_429_MS);
    }

    public synchronized boolean estaBloqueadoPor429(long ahoraMs) {
        return ahoraMs < bloqueadoHastaMs;
    }

    public synchronized PuntoGps ultimoEnviado() { return ultimoEnviado; }

    public synchronized int enviosEnUltimoMinuto(long ahoraMs) {
        limpiarVentana(ahoraMs);
        return enviosRecientes.size();
    }

    /** Nueva sesión limpia: nunca se hereda cadencia, bloqueo ni fix de otro ciclo. */
    public synchronized void reiniciar() {
        enviosRecientes.clear();
        ultimoEnviado = null;
        pendienteUnico = null;
        bloqueadoHastaMs = 0L;
    }

    private void limpiarVentana(long ahoraMs) {
        while (!enviosRecientes.isEmpty()
                && ahoraMs - enviosRecientes.peekFirst() >= VENTANA_MINUTO_MS) {
            enviosRecientes.pollFirst();
        }
    }
}
