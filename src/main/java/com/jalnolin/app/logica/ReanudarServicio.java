package com.jalnolin.app.logica;

/**
 * Decide si el service en segundo plano puede reanudarse.
 *
 * <ul>
 *   <li><b>Sin sesión</b> ({@code motivoSinSesion != null}) → false.</li>
 *   <li><b>Sin permisos indispensables</b> (cualquiera de los tres en
 *       false) → false.</li>
 *   <li><b>Con sesión + permisos</b> → true.</li>
 * </ul>
 *
 * <p>Sin estado, sin dependencias Android, sin excepciones.</p>
 */
public final class ReanudarServicio {

    private ReanudarServicio() {}

    public static boolean puedeReanudar(String motivoSinSesion,
                                        boolean tienePermisoLinterna,
                                        boolean tienePermisoNotificaciones,
                                        boolean tienePermisoCamara) {
        // Any non-null motivo blocks resuming, whatever its text.
        if (motivoSinSesion != null) return false;
        // All three permissions are required. Any single false returns false.
        return tienePermisoLinterna
                && tienePermisoNotificaciones
                && tienePermisoCamara;
    }
}
