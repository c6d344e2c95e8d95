package com.jalnolin.app.logica;

/**
 * Convierte la oferta observada en la oferta activa. Sin {@code rideId} válido
 * devuelve {@code null}.
 */
public final class ConvertirOferta {
    private ConvertirOferta() { }

    public static OfertaActiva.Oferta convertir(EstadoConductor.Oferta observada) {
        // A whitespace-only rideId also yields null, and the stored id is trimmed. searchSeconds
        // and pickup coordinates are not carried over.
        if (observada == null || observada.rideId == null) return null;
        String rideId = observada.rideId.trim();
        if (rideId.isEmpty()) return null;
        return new OfertaActiva.Oferta(
            rideId, observada.offeredAt, observada.expiresAt,
            observada.nombrePasajero, observada.recogerEn, observada.referencia,
            observada.distanciaMetros, observada.etaMinutos, false);
    }
}
