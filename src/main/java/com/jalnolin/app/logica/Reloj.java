package com.jalnolin.app.logica;

/**
 * Fuente de tiempo de la máquina de ofertas.
 */
public interface Reloj {

    /** Milisegundos de la hora de referencia. */
    long ahoraServidor();

    /** Implementación por defecto: el reloj del teléfono. */
    Reloj TELEFONO = System::currentTimeMillis;
}
