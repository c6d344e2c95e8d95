package com.jalnolin.app.servicio;

import com.jalnolin.app.logica.EstadoConductor;

/**
 * Contrato para mostrar y cerrar el aviso de una oferta. La oferta llega cruda y quien implementa
 * decide la presentación; AvisadorAlertaCarrera es el avisador real.
 */
public interface AvisadorDeOfertas {

    /** Muestra el aviso de la oferta. */
    void mostrar(EstadoConductor.Oferta oferta);

    /** Cierra el aviso de la oferta indicada. */
    void cerrar(String ofertaId, String motivo);
}
