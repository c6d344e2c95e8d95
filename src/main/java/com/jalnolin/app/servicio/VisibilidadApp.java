package com.jalnolin.app.servicio;

/**
 * Visibilidad de la app en memoria (no persistida): indica si la app está en primer plano.
 */
public final class VisibilidadApp {

    /**
     * volatile makes a value set on one thread visible to readers on other threads; it starts
     * false.
     */
    private static volatile boolean enPrimerPlano = false;

    private VisibilidadApp() {}

    /** Marca si la app está en primer plano. */
    public static void fijarEnPrimerPlano(boolean visible) {
        enPrimerPlano = visible;
    }

    /** true si la app está en primer plano. */
    public static boolean estaEnPrimerPlano() {
        return enPrimerPlano;
    }
}
