package com.jalnolin.app.logica;

import java.util.Random;
import java.util.function.DoubleSupplier;

/**
 * Backoff exponencial con jitter para la reconexión.
 *
 * <p>Secuencia base: <b>1 s, 2 s, 4 s, 8 s, 16 s, 30 s</b> (tope). Cada
 * base se multiplica por un factor de jitter en [0.75, 1.25]
 * (±{@link #VARIACION}, 25 %) para que varios clientes no se reconecten
 * al unísono.</p>
 *
 * <p>Tras una <b>conexión estable</b> de más de
 * {@link #CONEXION_ESTABLE_MS} (30 s) el contador de intentos se reinicia
 * a 0, de modo que el siguiente fallo vuelve a empezar en 1 s.</p>
 *
 * <p>Sin Android: el generador de azar es inyectable para que los
 * bordes del jitter sean deterministas en pruebas.</p>
 */
public final class Reintentos {

    /** Bases del backoff en milisegundos: 1, 2, 4, 8, 16, 30 s. */
    public static final long[] BASES_MS = { 1_000, 2_000, 4_000, 8_000, 16_000, 30_000 };

    /** Variación del jitter (±25 %). */
    public static final double VARIACION = 0.25;

    /** Conexión estable que reinicia el backoff a 0: 30 s. */
    public static final long CONEXION_ESTABLE_MS = 30_000;

    private final DoubleSupplier generadorAzar;
    private int intento = 0;       // índice del PRÓXIMO fallo (0 = primero)
    /**
     * -1 means no connection is currently marked.
     */
    private long conectadoEnMs = -1;

    /** Producción: jitter usando {@link Random}. */
    public Reintentos() {
        this.generadorAzar = new Random()::nextDouble;
    }

    /** Pruebas: inyecta el generador de azar para fijar el factor de jitter. */
    public Reintentos(DoubleSupplier generadorAzar) {
        // A null supplier gives a constant 0.5, which is a factor of 1.0, so waits equal the bases
        // exactly.
        this.generadorAzar = generadorAzar != null ? generadorAzar : () -> 0.5;
    }

    /** Apunta el instante en que la conexión quedó establecida. */
    public synchronized void marcarConectado(long momento) {
        this.conectadoEnMs = momento;
    }

    /** Atajo: marca la conexión establecida ahora (hora local del teléfono). */
    public synchronized void marcarConectado() {
        marcarConectado(System.currentTimeMillis());
    }

    /**
     * Reporta la caída al {@code momento}: si la conexión había sostenido
     * más de {@link #CONEXION_ESTABLE_MS}, reinicia el backoff a 0.
     */
    public synchronized void marcarDesconectado(long momento) {
        // The comparison is strictly greater, so exactly 30 000 ms keeps the streak. momento and
        // conectadoEnMs must come from the same clock.
        if (conectadoEnMs >= 0 && momento - conectadoEnMs > CONEXION_ESTABLE_MS) {
            this.intento = 0;
        }
        this.conectadoEnMs = -1;
    }

    /** Reporta la caída al {@code momento} y devuelve la siguiente espera. */
    public synchronized long siguienteEsperaMsAlDesconectar(long momento) {
        marcarDesconectado(momento);
        return calcularYAvanzar();
    }

    /**
     * Variante que recibe por argumento cuánto duró estable la conexión
     * anterior:
     *
     * <ul>
     *   <li>{@code conexionEstableMs > 30 000} → reinicia la racha a 1 s.</li>
     *   <li>{@code conexionEstableMs ≤ 30 000} → progresión normal
     *       1 s → 2 s → 4 s → 8 s → 16 s → 30 s.</li>
     * </ul>
     *
     * <p>El contador de intento se avanza siempre tras el cálculo.</p>
     *
     * @param conexionEstableMs tiempo que la conexión anterior duró
     *     estable, en milisegundos.
     * @return espera en ms hasta la siguiente reconexión, con jitter
     *     ±25 % aplicado.
     */
    public synchronized long siguienteEsperaMs(long conexionEstableMs) {
        if (conexionEstableMs > CONEXION_ESTABLE_MS) {
            this.intento = 0;
        }
        // Clears the mark so a later siguienteEsperaMs() does not report the same drop again.
        this.conectadoEnMs = -1;
        return calcularYAvanzar();
    }

    /**
     * Milisegundos hasta el siguiente intento de reconexión, con jitter.
     * Si había una conexión marcada, reporta la caída con el reloj local.
     * Avanza el índice para el siguiente fallo.
     */
    public synchronized long siguienteEsperaMs() {
        // Without a marked connection, this only advances the streak.
        if (conectadoEnMs >= 0) {
            marcarDesconectado(System.currentTimeMillis());
        }
        return calcularYAvanzar();
    }

    /** Base (sin jitter) del intento {@code i}. */
    public synchronized long baseParaIntento(int i) {
        // Clamped: a negative i gives 1 s, and anything past the end gives 30 s.
        int idx = Math.max(0, Math.min(i, BASES_MS.length - 1));
        return BASES_MS[idx];
    }

    /** Índice del próximo fallo (0 = primero). */
    public synchronized int intentoActual() {
        return intento;
    }

    /** Reinicia el backoff manualmente. */
    public synchronized void reiniciar() {
        intento = 0;
        conectadoEnMs = -1;
    }

    /** Aplica la base con jitter ±25 % y avanza el índice. */
    private long calcularYAvanzar() {
        // The base is read before incrementing. From the sixth failure on, the base stays at 30
        // 000.
        long base = BASES_MS[Math.min(intento, BASES_MS.length - 1)];
        intento++;
        double r = generadorAzar.getAsDouble();
        // NaN or infinite values become 0.5, and out-of-range values are clamped, so the factor
        // stays within [0.75, 1.25].
        if (!Double.isFinite(r)) r = 0.5;
        r = Math.max(0.0, Math.min(1.0, r));
        // Factor en [0.75, 1.25]: r=0 → 0.75, r=0.5 → 1.0, r=1 → 1.25.
        double factor = 1.0 + (r * 2.0 - 1.0) * VARIACION;
        // Base 4000 with r = 0.1 gives factor 0.8, a 3200 ms wait. Overall waits range from 750 to
        // 37 500 ms.
        return Math.round(base * factor);
    }
}
