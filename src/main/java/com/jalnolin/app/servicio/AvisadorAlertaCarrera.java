package com.jalnolin.app.servicio;

import android.content.Context;

import com.jalnolin.app.alerta.AlertaCarrera;
import com.jalnolin.app.logica.ConvertirOferta;
import com.jalnolin.app.logica.EstadoConductor;
import com.jalnolin.app.logica.OfertaActiva;
import com.jalnolin.app.logica.RelojServidor;

/**
 * Avisador real del servicio. Convierte la oferta cruda en una oferta formateada
 * (vía logica.ConvertirOferta) y la delega a alerta.AlertaCarrera. Guarda el appContext
 * (evita fugas) y fija el reloj del motor al reloj de servidor.
 */
public final class AvisadorAlertaCarrera implements AvisadorDeOfertas {

    private final Context appContext;

    public AvisadorAlertaCarrera(Context context) {
        // Keeping the application context holds no activity alive; with a null context, both
        // mostrar and cerrar do nothing.
        this.appContext = context != null ? context.getApplicationContext() : null;
        // El motor de la alerta usa la hora de servidor.
        AlertaCarrera.setReloj(RelojServidor::ahoraServidor);
    }

    @Override
    public void mostrar(EstadoConductor.Oferta oferta) {
        if (appContext == null) return;
        OfertaActiva.Oferta formateada = ConvertirOferta.convertir(oferta);
        // If the raw offer converts to null, no alert is shown.
        if (formateada == null) return;
        AlertaCarrera.mostrar(appContext, formateada);
    }

    @Override
    public void cerrar(String ofertaId, String motivo) {
        if (appContext == null) return;
        AlertaCarrera.cerrar(appContext, ofertaId, motivo);
    }
}
