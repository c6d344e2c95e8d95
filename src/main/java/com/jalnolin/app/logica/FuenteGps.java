package com.jalnolin.app.logica;

/**
 * Elige la mejor fuente de posición cuando el servicio escucha a la vez los proveedores
 * fused, gps y network. Un fix se acepta salvo que un proveedor mejor haya tenido un fix
 * aceptado en los últimos {@link CadenciaGps#EDAD_MAX_MS} ms.
 */
public final class FuenteGps {

    /** Rank order: fused, gps, network, then any other provider. */
    private static final String[] ORDEN = {"fused", "gps", "network"};

    /** elapsedRealtime of the last accepted fix for each rank; null when none yet. */
    private final Long[] ultimoAceptadoMs = new Long[ORDEN.length + 1];

    private static int rango(String proveedor) {
        for (int i = 0; i < ORDEN.length; i++) {
            if (ORDEN[i].equals(proveedor)) return i;
        }
        return ORDEN.length;
    }

    public synchronized boolean aceptar(String proveedor, double precisionM, long elapsedRealtimeMs) {
        int rango = rango(proveedor);
        for (int mejor = 0; mejor < rango; mejor++) {
            Long ultimo = ultimoAceptadoMs[mejor];
            if (ultimo != null && elapsedRealtimeMs - ultimo <= CadenciaGps.EDAD_MAX_MS) return false;
        }
        ultimoAceptadoMs[rango] = elapsedRealtimeMs;
        return true;
    }
}
