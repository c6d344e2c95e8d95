package com.jalnolin.app.logica;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Controlador puro de la oferta activa del conductor (sin Android): estado de
 * la oferta, reglas de tiempo-servidor, guardia del botón aceptar,
 * deduplicación, reemplazo, vencimiento y respuestas del backend.
 *
 * <p>Máquina de estados:</p>
 * <pre>
 *  NINGUNA → (oferta) → SONANDO → (aceptar/rechazar) → RESPONDIENDO → RESPONDIDA
 *                           ↓                              ↓ (vence/error)
 *                        VENCIDA                        VENCIDA
 *  SONANDO/RESPONDIENDO → (cierre externo / 401) → CERRADA
 * </pre>
 *
 * <p>Los métodos públicos están sincronizados sobre la instancia.</p>
 */
public final class OfertaActiva {

    /**
     * Transitions happen only in recibir, intentarAceptar, intentarRechazar, the response
     * handlers, cerrarSiCoincide, verificarVencimiento and limpiar. RESPONDIDA and CERRADA never
     * change back except through recibir or limpiar.
     */
    public enum Estado {
        NINGUNA, SONANDO, RESPONDIENDO, RESPONDIDA, CERRADA, VENCIDA
    }

    /** Resultado de recibir una oferta desde cualquier canal. */
    public enum ResultadoRecepcion {
        NUEVA_SONANDO,
        REEMPLAZA_ANTERIOR,
        DUPLICADA,
        YA_VENCIDA,
        /**
         * Returned before deduplication, so the same offer can still ring once the panic alert
         * ends.
         */
        BLOQUEADA_POR_PANICO,
        INVALIDA;

        /** Sólo estas dos disparan sonido. */
        public boolean debeSonar() {
            return this == NUEVA_SONANDO || this == REEMPLAZA_ANTERIOR;
        }
    }

    /** Qué debe hacer Android según la respuesta del backend. */
    public enum AccionRespuesta {
        ABRIR_CONDUCTOR, CERRAR, TIEMPO_AGOTADO, REINTENTAR, SESION_EXPIRADA, IGNORAR
    }

    /** Guardia del botón aceptar tras mostrar la oferta. */
    public static final long GUARDIA_ACEPTAR_MS = 500L;

    /**
     * Final message for every expiry path and for accept replies that are not 2xx.
     */
    public static final String MENSAJE_TIEMPO_AGOTADO = "Se acabó el tiempo";
    /** Tope anti-crecimiento del conjunto de claves. */
    private static final int MAX_CLAVES_VISTAS = 128;

    /** Oferta estructurada que se muestra al conductor. */
    public static final class Oferta {
        /**
         * Always trimmed and never null. An empty rideId makes recibir return INVALIDA.
         */
        public final String rideId;
        /** Emisión en milisegundos. Parte de la identidad:
         *  (rideId, offeredAt) = oferta del mismo viaje. */
        public final long offeredAt;
        /** Vencimiento en milisegundos, en hora del servidor. */
        public final long expiresAt;
        public final String pasajero;
        public final String lugar;
        public final String referencia;
        /**
         * Nullable. The text helpers hide a negative distance and a minutes value of zero or less.
         */
        public final Integer distanciaM;
        public final Integer minutos;
        /** Oferta de ENSAYO (rideId "ensayo-*"). */
        public final boolean ensayo;

        public Oferta(String rideId, long offeredAt, long expiresAt, String pasajero,
                      String lugar, String referencia, Integer distanciaM, Integer minutos) {
            this(rideId, offeredAt, expiresAt, pasajero, lugar, referencia, distanciaM, minutos, false);
        }

        public Oferta(String rideId, long offeredAt, long expiresAt, String pasajero,
                      String lugar, String referencia, Integer distanciaM, Integer minutos,
                      boolean ensayo) {
            // Null text becomes an empty string, so claveUnica and the text helpers never see
            // null.
            this.rideId = rideId != null ? rideId.trim() : "";
            this.offeredAt = offeredAt;
            this.expiresAt = expiresAt;
            this.pasajero = pasajero != null ? pasajero.trim() : "";
            this.lugar = lugar != null ? lugar.trim() : "";
            this.referencia = referencia != null ? referencia.trim() : "";
            this.distanciaM = distanciaM;
            this.minutos = minutos;
            this.ensayo = ensayo;
        }

        /**
         * Oferta ficticia de ensayo con datos fijos. Si la duración no es
         * positiva se usan 30 s.
         */
        public static Oferta crearEnsayo(long ahoraMs, long duracionMs) {
            // With ahoraMs = 10 000 and duracionMs = 0, the offer expires at 40 000.
            long duracion = duracionMs > 0 ? duracionMs : 30_000;
            // The rideId comes from ahoraMs, so two rehearsals created in the same millisecond
            // deduplicate.
            return new Oferta("ensayo-" + ahoraMs, ahoraMs, ahoraMs + duracion,
                    "PASAJERO DE PRUEBA", "PARQUE CENTRAL", "FRENTE AL MUNICIPIO", 250, 2, true);
        }

        public String claveUnica() {
            // Re-offering the same ride with a new offeredAt gives a new key and rings again, e.g.
            // "r1:5000" and then "r1:9000".
            return rideId + ":" + offeredAt;
        }

        /** Textos ya formateados para la pantalla. */
        public String textoRecogerEn() {
            return "RECOGER EN: " + (lugar.isEmpty() ? "PUNTO DE RECOGIDA" : lugar.toUpperCase(Locale.ROOT));
        }

        public String textoReferencia() {
            if (referencia.isEmpty()) return "";
            return referencia.toUpperCase(Locale.ROOT);
        }

        public String textoDistanciaYMinutos() {
            // A distance of 0 is shown as "< 50 M", but 0 minutes is hidden.
            boolean conDistancia = distanciaM != null && distanciaM >= 0;
            boolean conMinutos = minutos != null && minutos > 0;
            if (conDistancia && conMinutos) {
                return "A " + formatearDistancia(distanciaM) + " DE TI · " + minutos + " MIN";
            }
            if (conDistancia) return "A " + formatearDistancia(distanciaM) + " DE TI";
            if (conMinutos) return minutos + " MIN";
            return "";
        }

        public String textoPasajero() {
            return pasajero.isEmpty() ? "PASAJERO" : pasajero.toUpperCase(Locale.ROOT);
        }

        /** "< 50 M" / "250 M" / "1.2 KM". */
        public static String formatearDistancia(int metros) {
            if (metros < 50) return "< 50 M";
            if (metros < 1000) return metros + " M";
            // Locale.US forces a dot separator. 1234 gives "1.2 KM" and 999 gives "999 M".
            return String.format(Locale.US, "%.1f KM", metros / 1000.0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Oferta)) return false;
            Oferta oferta = (Oferta) o;
            // Identity matches claveUnica. Every other field is ignored.
            return offeredAt == oferta.offeredAt && Objects.equals(rideId, oferta.rideId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(rideId, offeredAt);
        }
    }

    // ── estado privado ─────────────────────────────────────────────────────

    private final LinkedHashSet<String> clavesVistas = new LinkedHashSet<>();
    private Oferta ofertaActual;
    private Estado estado = Estado.NINGUNA;
    /**
     * Measured on the server clock, like the guard that reads it.
     */
    private long mostradaEnMs = 0;
    private boolean botonesHabilitados = false;
    private boolean aceptada = false;
    /**
     * Holds "accept" or "reject" only while RESPONDIENDO. It is empty otherwise.
     */
    private String tipoRespuestaEnCurso = "";
    private String mensajeFinal = "";
    private String motivoCierre = "";
    /**
     * Non-null only right after a recibir that replaced an active offer. Each recibir clears it
     * first.
     */
    private String rideIdReemplazada = null;
    /**
     * Volatile because the setter is not synchronized and recibir reads it under a different lock.
     */
    private volatile AlertaPanicoActiva alertaPanicoVinculada;
    private Reloj reloj;

    public OfertaActiva(Reloj reloj) {
        // A null clock falls back to the phone clock, so reloj is never null.
        this.reloj = reloj != null ? reloj : Reloj.TELEFONO;
    }

    public OfertaActiva() {
        this(Reloj.TELEFONO);
    }

    /** Reemplaza la fuente de tiempo; ignora null. */
    public synchronized void setReloj(Reloj reloj) {
        if (reloj != null) this.reloj = reloj;
    }

    public synchronized Reloj getReloj() {
        return reloj;
    }

    /** Vincula el controlador de pánico: mientras hay alerta activa, las ofertas se bloquean. */
    public void setAlertaPanicoActiva(AlertaPanicoActiva alertaPanico) {
        this.alertaPanicoVinculada = alertaPanico;
    }

    /**
     * Si estaba sonando o respondiendo y ya alcanzó el vencimiento según el
     * reloj del servidor, pasa a VENCIDA y se apagan los botones.
     * Devuelve true si venció en esta llamada.
     */
    public synchronized boolean verificarVencimiento() {
        // Only the two live states can expire. The comparison is >=, so an offer at exactly
        // expiresAt is already expired.
        if ((estado == Estado.SONANDO || estado == Estado.RESPONDIENDO) && ofertaActual != null
                && reloj.ahoraServidor() >= ofertaActual.expiresAt) {
            estado = Estado.VENCIDA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            mensajeFinal = MENSAJE_TIEMPO_AGOTADO;
            motivoCierre = "expired";
            return true;
        }
        return false;
    }

    /** Milisegundos restantes según el servidor (0 si no hay oferta activa). */
    public synchronized long milisegundosRestantes() {
        if (ofertaActual == null || (estado != Estado.SONANDO && estado != Estado.RESPONDIENDO)) {
            return 0;
        }
        // The floor covers a clock that has passed expiresAt before verificarVencimiento ran.
        return Math.max(0, ofertaActual.expiresAt - reloj.ahoraServidor());
    }

    public synchronized int segundosRestantes() {
        long ms = milisegundosRestantes();
        // Rounds up so any remainder shows at least 1 s. For example, 1001 ms shows 2 s.
        return ms <= 0 ? 0 : (int) Math.ceil(ms / 1000.0);
    }

    public synchronized boolean puedeTocarAceptar() {
        if (estado != Estado.SONANDO || ofertaActual == null || !botonesHabilitados) {
            return false;
        }
        long ahora = reloj.ahoraServidor();
        if (ahora >= ofertaActual.expiresAt) {
            return false; // ya venció: no se acepta
        }
        // An offer shown at server time 10 000 becomes acceptable at 10 500.
        return ahora - mostradaEnMs >= GUARDIA_ACEPTAR_MS;
    }

    // ── recepción desde cualquier canal ────────────────────────────────────

    public synchronized ResultadoRecepcion recibir(Oferta oferta) {
        // Cleared first, so every result other than REEMPLAZA_ANTERIOR reports null.
        rideIdReemplazada = null;
        if (oferta == null || oferta.rideId.isEmpty()) {
            return ResultadoRecepcion.INVALIDA;
        }
        // El pánico en curso prevalece; se verifica antes de deduplicar para
        // que la oferta no quede registrada como vista.
        AlertaPanicoActiva panicoVinculado = alertaPanicoVinculada;
        // Read once into a local, so the check uses a single reference even if the link changes
        // concurrently.
        if (panicoVinculado != null && panicoVinculado.estaActiva()) {
            return ResultadoRecepcion.BLOQUEADA_POR_PANICO;
        }
        String clave = oferta.claveUnica();
        if (clavesVistas.contains(clave)) {
            return ResultadoRecepcion.DUPLICADA;
        }
        // The key is registered before the expiry check. An expired offer sent again therefore
        // returns DUPLICADA, not YA_VENCIDA.
        registrarClave(clave);

        long ahora = reloj.ahoraServidor();
        if (ahora >= oferta.expiresAt) {
            // Ya vencida al llegar. No se muestra.
            // Si ya había una oferta sonando o respondiendo, no se toca; si no,
            // se registra esta como vencida.
            if (estado != Estado.SONANDO && estado != Estado.RESPONDIENDO) {
                // With no live offer, this one becomes the current offer even if the previous
                // state was RESPONDIDA or CERRADA.
                this.ofertaActual = oferta;
                estado = Estado.VENCIDA;
                botonesHabilitados = false;
                tipoRespuestaEnCurso = "";
                mensajeFinal = MENSAJE_TIEMPO_AGOTADO;
                motivoCierre = "expired";
            }
            return ResultadoRecepcion.YA_VENCIDA;
        }

        // Si había otra oferta sonando o respondiendo, la nueva la reemplaza y
        // se recuerda el rideId reemplazado.
        boolean estabaActiva = estado == Estado.SONANDO || estado == Estado.RESPONDIENDO;
        boolean hayAnterior = estabaActiva && this.ofertaActual != null;
        if (hayAnterior) {
            rideIdReemplazada = this.ofertaActual.rideId;
        }
        this.ofertaActual = oferta;
        estado = Estado.SONANDO;
        // The guard restarts on every replacement, so a tap meant for the previous offer cannot
        // accept the new one.
        mostradaEnMs = ahora; // reinicia la guardia del botón aceptar
        botonesHabilitados = true;
        aceptada = false;
        tipoRespuestaEnCurso = "";
        mensajeFinal = "";
        motivoCierre = "";
        return hayAnterior ? ResultadoRecepcion.REEMPLAZA_ANTERIOR
                           : ResultadoRecepcion.NUEVA_SONANDO;
    }

    private void registrarClave(String clave) {
        clavesVistas.add(clave);
        // The set is capped at 128 keys. An evicted key is no longer recognized, so a very old
        // offer can ring again.
        while (clavesVistas.size() > MAX_CLAVES_VISTAS) {
            // LinkedHashSet conserva orden de inserción: expulsa la más vieja.
            String primera = clavesVistas.iterator().next();
            clavesVistas.remove(primera);
        }
    }

    // ── acciones del conductor ─────────────────────────────────────────────

    /** Rechazo: válido mientras SONANDO con botones habilitados. */
    public synchronized boolean intentarRechazar(String rideId) {
        // Taps carrying a replaced offer's rideId do nothing.
        if (ofertaActual == null || !ofertaActual.rideId.equals(rideId)) {
            return false;
        }
        // Running verificarVencimiento first can move the state to VENCIDA as a side effect.
        // Rejecting has no guard delay.
        if (verificarVencimiento() || estado != Estado.SONANDO || !botonesHabilitados) {
            return false;
        }
        estado = Estado.RESPONDIENDO;
        tipoRespuestaEnCurso = "reject";
        botonesHabilitados = false; // se bloquean AMBOS botones durante la llamada
        return true;
    }

    /**
     * Intento de aceptar: verifica primero el vencimiento contra el reloj
     * activo y luego la guardia del botón.
     */
    public synchronized boolean intentarAceptar(String rideId) {
        if (ofertaActual == null || !ofertaActual.rideId.equals(rideId)) {
            return false;
        }
        // Expiry is checked before the guard, so a late tap leaves the offer VENCIDA rather than
        // SONANDO.
        if (verificarVencimiento()) {
            return false; // ya no abre nada
        }
        if (estado != Estado.SONANDO || !botonesHabilitados) {
            return false;
        }
        long ahora = reloj.ahoraServidor();
        if (ahora - mostradaEnMs < GUARDIA_ACEPTAR_MS) {
            return false;
        }
        estado = Estado.RESPONDIENDO;
        tipoRespuestaEnCurso = "accept";
        // Disabling the buttons makes a second tap during the request return false.
        botonesHabilitados = false;
        return true;
    }

    // ── respuestas del backend ─────────────────────────────────────────────

    public synchronized AccionRespuesta alResponderAceptar(String rideId, int estadoHttp,
                                                           boolean errorDeRed) {
        if (ofertaActual == null || !ofertaActual.rideId.equals(rideId)) {
            return AccionRespuesta.IGNORAR;
        }
        // VENCIDA is not ignored here. A late reply after expiry still returns TIEMPO_AGOTADO, and
        // a 401 still closes the session.
        if (estado == Estado.CERRADA || estado == Estado.RESPONDIDA) {
            return AccionRespuesta.IGNORAR; // respuesta tardía después de cierre
        }
        // 401 → sesión expirada: cierra la oferta.
        if (estadoHttp == 401) {
            estado = Estado.CERRADA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            motivoCierre = "401";
            return AccionRespuesta.SESION_EXPIRADA;
        }
        // Expired either by state or by the clock right now.
        boolean vencida = estado == Estado.VENCIDA || reloj.ahoraServidor() >= ofertaActual.expiresAt;
        if (errorDeRed) {
            // Con tiempo restante y aún respondiendo, se reintenta.
            if (!vencida && estado == Estado.RESPONDIENDO) {
                return AccionRespuesta.REINTENTAR;
            }
            estado = Estado.VENCIDA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            mensajeFinal = MENSAJE_TIEMPO_AGOTADO;
            motivoCierre = "expired";
            return AccionRespuesta.TIEMPO_AGOTADO;
        }
        // Checked before the status, so a 2xx that arrives after expiry never opens the driver
        // screen.
        if (vencida) {
            estado = Estado.VENCIDA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            mensajeFinal = MENSAJE_TIEMPO_AGOTADO;
            motivoCierre = "expired";
            return AccionRespuesta.TIEMPO_AGOTADO;
        }
        if (estadoHttp >= 200 && estadoHttp < 300) {
            estado = Estado.RESPONDIDA;
            aceptada = true;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            mensajeFinal = "";
            return AccionRespuesta.ABRIR_CONDUCTOR;
        }
        estado = Estado.VENCIDA;
        botonesHabilitados = false;
        tipoRespuestaEnCurso = "";
        mensajeFinal = MENSAJE_TIEMPO_AGOTADO;
        // For example, a 409 stores "http_409", but the driver still sees the timeout message.
        motivoCierre = "http_" + estadoHttp;
        return AccionRespuesta.TIEMPO_AGOTADO;
    }

    public synchronized AccionRespuesta alResponderRechazar(String rideId, int estadoHttp) {
        if (ofertaActual == null || !ofertaActual.rideId.equals(rideId)) {
            return AccionRespuesta.IGNORAR;
        }
        // Unlike accept, there is no expiry check. A 401 still closes the session; any other
        // status, including 5xx, ends as RESPONDIDA unless the offer was already closed or answered.
        if (estadoHttp == 401) {
            estado = Estado.CERRADA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            motivoCierre = "401";
            return AccionRespuesta.SESION_EXPIRADA;
        }
        if (estado == Estado.CERRADA || estado == Estado.RESPONDIDA) {
            return AccionRespuesta.IGNORAR; // respuesta tardía después de cierre
        }
        // El rechazo no es error: cierra la oferta.
        estado = Estado.RESPONDIDA; // terminal: ignora respuestas tardías
        aceptada = false;
        botonesHabilitados = false;
        tipoRespuestaEnCurso = "";
        return AccionRespuesta.CERRAR;
    }

    // ── cierres externos ───────────────────────────────────────────────────

    public synchronized boolean cerrarSiCoincide(String rideId, String motivo) {
        if (ofertaActual == null) return false;
        // Sin rideId se cierra la oferta actual; con rideId, sólo si coincide.
        if (rideId != null && !ofertaActual.rideId.equals(rideId)) {
            return false;
        }
        // Terminal states are left untouched, so a late external close cannot overwrite
        // RESPONDIDA.
        if (estado != Estado.SONANDO && estado != Estado.RESPONDIENDO) {
            return false;
        }
        // Un cierre "foreground" no aborta una respuesta en curso: se espera
        // su resultado.
        if ("foreground".equals(motivo) && estado == Estado.RESPONDIENDO) {
            return false;
        }
        estado = Estado.CERRADA;
        botonesHabilitados = false;
        tipoRespuestaEnCurso = "";
        // The motivo is stored with its original case.
        motivoCierre = motivo != null ? motivo : "closed";
        // Matched case-insensitively. The state ends as VENCIDA, not CERRADA.
        if ("expired".equalsIgnoreCase(motivo)) {
            estado = Estado.VENCIDA;
            mensajeFinal = MENSAJE_TIEMPO_AGOTADO;
        }
        return true;
    }

    /** Limpieza completa del estado. */
    public synchronized void limpiar() {
        // clavesVistas, the clock and the panic link are kept, so offers seen before still count
        // as duplicates.
        ofertaActual = null;
        estado = Estado.NINGUNA;
        mostradaEnMs = 0;
        botonesHabilitados = false;
        aceptada = false;
        tipoRespuestaEnCurso = "";
        mensajeFinal = "";
        motivoCierre = "";
        rideIdReemplazada = null;
    }

    // ── consultas ──────────────────────────────────────────────────────────

    public synchronized Estado getEstado() {
        return estado;
    }

    public synchronized Oferta getOfertaActual() {
        // All fields of Oferta are final and of immutable types, so the instance can be returned
        // as is.
        return ofertaActual;
    }

    public synchronized boolean estaSonando() {
        return estado == Estado.SONANDO;
    }

    public synchronized boolean estaActiva() {
        return estado == Estado.SONANDO || estado == Estado.RESPONDIENDO;
    }

    public synchronized boolean botonesHabilitados() {
        return botonesHabilitados;
    }

    public synchronized boolean fueAceptada() {
        return aceptada;
    }

    public synchronized String getTipoRespuestaEnCurso() {
        return tipoRespuestaEnCurso;
    }

    public synchronized String getMensajeFinal() {
        return mensajeFinal;
    }

    public synchronized String getMotivoCierre() {
        return motivoCierre;
    }

    public synchronized String getRideIdReemplazada() {
        return rideIdReemplazada;
    }
}
