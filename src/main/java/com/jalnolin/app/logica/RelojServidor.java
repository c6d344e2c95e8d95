package com.jalnolin.app.logica;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reconstruye la hora de referencia del servidor.
 *
 * <p>Toma la muestra con el MAYOR desfase (servidor − local) de una
 * ventana deslizante de hasta {@link #MAX_SAMPLES} muestras dentro de
 * {@link #WINDOW_MS} (90 s); las muestras viejas se descartan al salir
 * de la ventana.</p>
 *
 * <p><b>Regla de baja sostenida</b>: una muestra es "baja" si su desfase
 * queda más de {@link #LOW_MS} (3 s) por debajo del desfase actual.
 * Cuando entran {@link #LOW_STREAK} (3) muestras bajas seguidas, la
 * ventana se reduce a sus 2 últimas muestras antes de agregar la nueva.
 * Una muestra normal reinicia la racha.</p>
 *
 * <p>Una cabecera HTTP {@code Date} ({@code observarCabeceraFecha}) entra
 * al pool SIN contar racha.</p>
 *
 * <p>Una hora antes de 2020 o desde 2100 (milisegundos) se descarta.</p>
 *
 * <p>Estado estático compartido, sincronizado por monitor de clase.</p>
 */
public final class RelojServidor {

    /**
     * The state is static, so constructing an instance clears the offset for every user of the
     * class.
     */
    public RelojServidor() {
        reiniciar();
    }

    /** Ventana deslizante: 24 muestras o 90 s. */
    public static final int MAX_SAMPLES = 24;
    public static final long WINDOW_MS = 90_000;

    /** Bajada sostenida: 3 muestras más de 3 s bajo el desfase actual. */
    public static final long LOW_MS = 3000;
    public static final int LOW_STREAK = 3;

    /** Hora de servidor válida en milisegundos, 1 ene 2020 .. 1 ene 2100. */
    public static final long MIN_TIME = 1_577_836_800_000L;
    public static final long MAX_TIME = 4_102_444_800_000L;

    private static final class Muestra {
        /**
         * Negative when the server is behind the phone.
         */
        final long valor; // desfase servidor − local (ms)
        final long en;    // momento local de la observación (ms)
        Muestra(long valor, long en) { this.valor = valor; this.en = en; }
    }

    private static final List<Muestra> samples = new ArrayList<>();
    private static long desfase = 0;      // máx. del pool; offset aplicable
    private static boolean sincronizado = false;
    private static int rachaBaja = 0;

    /**
     * Registra una observación del reloj del servidor (milisegundos) contra
     * el instante local {@code ahoraLocal}. Con {@code contarRacha=false} no se
     * aplica la regla de baja sostenida.
     *
     * @return {@code true} si se aceptó y entró al pool; {@code false} si
     *     es null o está fuera de rango.
     */
    public static synchronized boolean observarHoraServidor(Long tiempoMs, long ahoraLocal, boolean contarRacha) {
        if (tiempoMs == null) return false;
        long ms = tiempoMs.longValue();
        // Fuera de rango: se descarta sin tocar la ventana ni la racha.
        if (ms < MIN_TIME || ms > MAX_TIME) return false;
        // A server time 5000 ms ahead of ahoraLocal gives m = 5000.
        long m = ms - ahoraLocal;
        // Poda: fuera de la ventana o demasiado en el futuro.
        Iterator<Muestra> it = samples.iterator();
        while (it.hasNext()) {
            Muestra s = it.next();
            // Keeps samples up to 90 s old and up to 1 s ahead of ahoraLocal. If ahoraLocal moves
            // backwards, newer samples are dropped.
            if (!(ahoraLocal - s.en <= WINDOW_MS) || !(s.en <= ahoraLocal + 1000)) it.remove();
        }
        // Regla de baja sostenida.
        if (contarRacha) {
            // Compared against the offset from before this sample. With desfase = 5000, only m
            // below 2000 counts as low. An empty pool never counts.
            if (!samples.isEmpty() && m < desfase - LOW_MS) rachaBaja++; else rachaBaja = 0;
            if (rachaBaja >= LOW_STREAK) {
                // Keeps the two most recent samples. desfase then becomes the max of those two and
                // the new one.
                if (samples.size() > 2) {
                    List<Muestra> ultimas = new ArrayList<>(samples.subList(samples.size() - 2, samples.size()));
                    samples.clear();
                    samples.addAll(ultimas);
                }
                // The streak restarts even when the pool already had 2 samples or fewer.
                rachaBaja = 0;
            }
        }
        samples.add(new Muestra(m, ahoraLocal));
        // Drops the oldest sample when the pool exceeds 24.
        if (samples.size() > MAX_SAMPLES) samples.remove(0);
        long max = Long.MIN_VALUE;
        // Taking the maximum means one delayed reply cannot lower desfase, while a higher sample
        // takes effect immediately.
        for (Muestra s : samples) if (s.valor > max) max = s.valor;
        desfase = max;
        // Stays true until reiniciar.
        sincronizado = true;
        return true;
    }

    /** Variante que cuenta racha. */
    public static synchronized boolean observarHoraServidor(Long tiempoMs, long ahoraLocal) {
        return observarHoraServidor(tiempoMs, ahoraLocal, true);
    }

    /** Variante con el reloj local como instante de observación. */
    public static synchronized boolean observarHoraServidor(Long tiempoMs) {
        return observarHoraServidor(tiempoMs, System.currentTimeMillis(), true);
    }

    /**
     * Registra la cabecera HTTP {@code Date} (RFC 1123). Una fecha ausente,
     * malformada o fuera de rango no aplica desfase. No cuenta racha.
     */
    public static synchronized boolean observarCabeceraFecha(String cabeceraDate, long ahoraLocal) {
        if (cabeceraDate == null || cabeceraDate.trim().isEmpty()) return false;
        try {
            // RFC 1123 has one-second resolution, so this sample can be up to a second below the
            // true time.
            Long ms = ZonedDateTime.parse(cabeceraDate.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            return observarHoraServidor(ms, ahoraLocal, false);
        } catch (Exception e) {
            return false; // cabecera inválida: no aplica desfase
        }
    }

    public static synchronized boolean observarCabeceraFecha(String cabeceraDate) {
        return observarCabeceraFecha(cabeceraDate, System.currentTimeMillis());
    }

    // ── API de aplicación ────────────────────────────────────────────────

    /** Hora del servidor correspondiente al instante local {@code ahoraLocal}. */
    public static synchronized long ahoraServidor(long ahoraLocal) {
        // Before any sync desfase is 0, so this returns local time.
        return ahoraLocal + desfase;
    }

    /** Hora actual del servidor según el reloj local y el desfase. */
    public static synchronized long ahoraServidor() {
        return System.currentTimeMillis() + desfase;
    }

    /** Alias de {@link #ahoraServidor(long)}. */
    public static synchronized long aHoraServidor(long ahoraLocal) {
        return ahoraLocal + desfase;
    }

    /** Variante que acepta {@code null}: no convierte si no hay valor. */
    public static synchronized Long aHoraServidor(Long ahoraLocal) {
        return ahoraLocal != null ? ahoraLocal + desfase : null;
    }

    /** Milisegundos restantes hasta un instante en escala servidor.
     *  No baja de 0. */
    public static synchronized long msHasta(long destinoServidor, long ahoraLocal) {
        // With desfase = 2000, ahoraLocal = 10 000 and destination 15 000, this returns 3000.
        return Math.max(0, destinoServidor - ahoraServidor(ahoraLocal));
    }

    public static synchronized long msHasta(long destinoServidor) {
        return msHasta(destinoServidor, System.currentTimeMillis());
    }

    /** Desfase actual (servidor − local) en ms. */
    public static synchronized long desfase() {
        return desfase;
    }

    /** ¿Hubo al menos una sincronización exitosa? */
    public static synchronized boolean sincronizado() {
        return sincronizado;
    }

    /** Reinicia el estado. */
    public static synchronized void reiniciar() {
        samples.clear();
        desfase = 0;
        sincronizado = false;
        rachaBaja = 0;
    }
}
