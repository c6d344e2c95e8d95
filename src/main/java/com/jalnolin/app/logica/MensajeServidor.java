package com.jalnolin.app.logica;

import java.util.Collections;
import java.util.Map;

/**
 * Un mensaje del WebSocket del servidor: {@code {"type":T,"data":{...},"at":ms}}.
 * El texto "pong" (respuesta al "ping" del cliente) es válido con tipo PONG.
 * Sin un "type" de texto el mensaje no es válido. {@link #leer} nunca devuelve null.
 */
public final class MensajeServidor {

    public static final String TIPO_PONG = "PONG";

    public final boolean valido;
    public final String tipo;
    /** Never null: empty when the message carries no "data" object. */
    public final Map<String, Object> datos;
    /** Server time in ms, or null when absent. */
    public final Long en;

    private MensajeServidor(boolean valido, String tipo, Map<String, Object> datos, Long en) {
        this.valido = valido;
        this.tipo = tipo;
        this.datos = datos != null ? datos : Collections.<String, Object>emptyMap();
        this.en = en;
    }

    public static MensajeServidor leer(String texto) {
        if (texto != null && "pong".equals(texto.trim())) {
            return new MensajeServidor(true, TIPO_PONG, null, null);
        }
        Map<String, Object> raiz = JsonSimple.parseObjetoSeguro(texto);
        String tipo = raiz != null ? JsonSimple.comoTexto(raiz.get("type")) : null;
        if (tipo == null || tipo.isEmpty()) {
            return new MensajeServidor(false, null, null, null);
        }
        return new MensajeServidor(true, tipo,
                JsonSimple.comoMapa(raiz.get("data")), JsonSimple.comoLong(raiz.get("at")));
    }

    public boolean esPong() {
        return valido && TIPO_PONG.equals(tipo);
    }
}
