package com.jalnolin.app.logica;

/**
 * Decide si el service en segundo plano puede reanudarse.
 *
 * <ul>
 *   <li><b>Arranque con acción</b> ({@code accion != null}) → false.</li>
 *   <li><b>Sin marca de disponible o sin permisos</b> (cualquiera de los tres en
 *       false) → false.</li>
 *   <li><b>Reinicio sin acción + marca + permisos</b> → true.</li>
 * </ul>
 *
 * <p>Sin estado, sin dependencias Android, sin excepciones.</p>
 */
public final class ReanudarServicio {

    private ReanudarServicio() {}

    public static boolean puedeReanudar(String accion,
                                        boolean estabaDisponible,
                                        boolean tienePermisosParaIniciar,
                                        boolean tieneUbicacionSiempre) {
        // Any non-null action blocks resuming, whatever its text.
        if (accion != null) return false;
        // All three are required. Any single false returns false.
        return estabaDisponible
                && tienePermisosParaIniciar
                && tieneUbicacionSiempre;
    }
}
