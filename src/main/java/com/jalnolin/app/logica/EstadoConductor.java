package com.jalnolin.app.logica;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Máquina de estados del conductor: en línea o no, carrera activa y oferta que suena.
 * <p>
 * El conductor tiene tres situaciones posibles que se excluyen entre sí:
 * <ul>
 *   <li><b>Desconectado</b> ({@code enLinea=false}, sin carrera): no se aceptan ofertas.</li>
 *   <li><b>En línea sin carrera</b> ({@code enLinea=true}, sin carrera): disponible para
 *   recibir ofertas.</li>
 *   <li><b>En carrera</b> (hay carrera activa): no se reciben ofertas, pero el servicio
 *   debe seguir corriendo aunque el servidor marque al conductor fuera de línea.</li>
 * </ul>
 * <p>
 * Es <b>puro</b> (sin Android, sin red).
 */
public final class EstadoConductor {

    /** Oferta de carrera recibida del servidor. */
    public static final class Oferta {
        public final String rideId;
        public final long offeredAt;
        public final long expiresAt;
        public final int searchSeconds;
        public final String nombrePasajero;
        public final String recogerEn;
        public final String referencia;
        public final Double pickupLat;
        public final Double pickupLng;
        public final Integer distanciaMetros;
        public final Integer etaMinutos;

        public Oferta(String rideId, long offeredAt, long expiresAt, int searchSeconds,
                      String nombrePasajero, String recogerEn, String referencia,
                      Double pickupLat, Double pickupLng, Integer distanciaMetros,
                      Integer etaMinutos) {
            this.rideId = rideId;
            this.offeredAt = offeredAt;
            this.expiresAt = expiresAt;
            this.searchSeconds = searchSeconds;
            // Only null or empty values get the default; a string of spaces is kept as is.
            // referencia defaults to empty instead.
            this.nombrePasajero = nombrePasajero == null || nombrePasajero.isEmpty()
                ? "Pasajero" : nombrePasajero;
            this.recogerEn = recogerEn == null || recogerEn.isEmpty()
                ? "Punto de recogida" : recogerEn;
            this.referencia = referencia == null ? "" : referencia;
            this.pickupLat = pickupLat;
            this.pickupLng = pickupLng;
            this.distanciaMetros = distanciaMetros;
            this.etaMinutos = etaMinutos;
        }

        /** Clave que identifica cada presentación de una oferta. */
        public String claveUnica() { return rideId + ":" + offeredAt; }

        public String textoAviso() { return "NUEVA CARRERA · RECOGER EN: " + recogerEn; }

        /**
         * Construye la oferta desde el mapa del servidor; {@code null} si falta {@code rideId}.
         * Sin {@code expiresAt} vence 30 s después de {@code offeredAt}.
         */
        public static Oferta desdeMapa(Map<String, Object> datos) {
            if (datos == null) return null;
            String id = JsonSimple.comoTexto(datos.get("rideId"));
            // rideId is trimmed, and a whitespace-only id counts as missing.
            if (id == null || id.trim().isEmpty()) return null;
            Long emitida = JsonSimple.comoLong(datos.get("offeredAt"));
            Long vence = JsonSimple.comoLong(datos.get("expiresAt"));
            Integer busqueda = JsonSimple.comoInt(datos.get("searchSeconds"));

            long offeredAt = emitida != null ? emitida : 0L;
            // A missing offeredAt becomes 0, so with no expiresAt the offer expires at 30 000.
            // With offeredAt 1 000 it expires at 31 000.
            long expiresAt = vence != null ? vence : offeredAt + 30_000L;

            Map<String, Object> cliente = JsonSimple.comoMapa(datos.get("client"));
            String nombre = cliente != null ? JsonSimple.comoTexto(cliente.get("firstName")) : null;
            Map<String, Object> recogida = JsonSimple.comoMapa(datos.get("pickup"));
            String etiqueta = recogida != null ? JsonSimple.comoTexto(recogida.get("label")) : null;
            String nota = recogida != null ? JsonSimple.comoTexto(recogida.get("note")) : null;
            Double recogidaLat = recogida != null ? JsonSimple.comoDouble(recogida.get("lat")) : null;
            Double recogidaLng = recogida != null ? JsonSimple.comoDouble(recogida.get("lng")) : null;
            return new Oferta(id.trim(), offeredAt, expiresAt,
                    busqueda != null && busqueda > 0 ? busqueda : 30,
                    nombre, etiqueta, nota,
                    recogidaLat, recogidaLng,
                    JsonSimple.comoInt(datos.get("distanceToPickupM")),
                    JsonSimple.comoInt(datos.get("etaMinutes")));
        }
    }

    /**
     * La parte mínima del estado de la carrera que el conductor necesita:
     * cuál es, en qué punto va, y dónde recoger.
     */
    public static final class Carrera {
        public final String id;
        public final String status;
        public final String recogerEn;

        public Carrera(String id, String status, String recogerEn) {
            this.id = id;
            this.status = status;
            this.recogerEn = recogerEn == null ? "" : recogerEn;
        }

        /** Estados en los que, para el conductor, hay una carrera que atender. */
        public static boolean esEstadoActivo(String status) {
            return "ACCEPTED".equals(status) || "ASSIGNED".equals(status)
                || "ARRIVED".equals(status) || "IN_PROGRESS".equals(status);
        }

        /** Crea una carrera a partir de un {@code Map} (salida de {@code JsonSimple}). Null si falta dato o no está activa. */
        public static Carrera desdeMapa(Map<String, Object> m) {
            if (m == null) return null;
            String id = JsonSimple.comoTexto(m.get("id"));
            String status = JsonSimple.comoTexto(m.get("status"));
            // A ride with no id, no status, or a non-active status is treated as no ride.
            if (id == null || status == null || !esEstadoActivo(status)) return null;
            Map<String, Object> pick = JsonSimple.comoMapa(m.get("pickup"));
            String recogerEn = pick != null ? JsonSimple.comoTexto(pick.get("label")) : null;
            return new Carrera(id, status, recogerEn == null ? "" : recogerEn);
        }
    }

    /** Cuántas ofertas distintas se recuerdan. Anti-repetición, no memoria eterna. */
    private static final int MAX_OFERTAS_RECORDADAS = 64;

    private boolean enLinea = false;
    private Carrera carreraActiva = null;
    private Oferta ofertaSonando = null;
    /** Indica que conviene volver a pedir el estado completo al servidor. */
    private boolean requiereRefrescar = false;

    /** Ofertas ya presentadas al conductor, en orden de llegada. */
    private final Set<String> ofertasAvisadas = new LinkedHashSet<>();

    // ---- Lecturas ----

    public synchronized boolean enLinea() { return enLinea; }

    /** Fija la disponibilidad del conductor; fuera de línea no suena ninguna oferta. */
    public synchronized void fijarEnLinea(boolean conectado) {
        enLinea = conectado;
        // The active ride is kept; going offline only silences the offer.
        if (!conectado) ofertaSonando = null;
    }

    public synchronized boolean tieneCarreraActiva() { return carreraActiva != null; }

    public synchronized Carrera carreraActiva() { return carreraActiva; }

    public synchronized String estadoCarrera() {
        return carreraActiva != null ? carreraActiva.status : null;
    }

    /** Oferta pendiente aún vigente, o null. */
    public synchronized Oferta ofertaSonando() { return ofertaSonando; }

    /**
     * El servicio debe seguir vivo si el conductor está en línea O si tiene una
     * carrera activa a su cargo.
     */
    public synchronized boolean debeSeguirCorriendoServicio() {
        return enLinea || carreraActiva != null;
    }

    /** Consume la bandera de refresco pendiente. */
    public synchronized boolean consumirRequiereRefrescar() {
        boolean v = requiereRefrescar;
        // Read and clear happen under one lock, so only one caller sees a given true.
        requiereRefrescar = false;
        return v;
    }

    // ---- Mutaciones ----

    /** Parsea el JSON del estado del servidor y lo aplica; false si no se puede leer. */
    public synchronized boolean aplicarEstadoServidor(String json) {
        Map<String, Object> cuerpo = JsonSimple.parseObjetoSeguro(json);
        // Unreadable JSON leaves the current state untouched.
        if (cuerpo == null) return false;
        return aplicarEstadoServidor(cuerpo);
    }

    /**
     * Reemplaza el estado local por el estado completo que informa el servidor:
     * conexión, carrera activa y, si corresponde, la primera oferta.
     */
    public synchronized boolean aplicarEstadoServidor(Map<String, Object> cuerpo) {
        if (cuerpo == null) return false;
        Map<String, Object> conductor = JsonSimple.comoMapa(cuerpo.get("driver"));
        // Without a driver object nothing is changed and false is returned.
        if (conductor == null) return false;
        Boolean online = JsonSimple.comoBooleano(conductor.get("online"));
        // A missing or non-boolean online value counts as offline.
        enLinea = Boolean.TRUE.equals(online);
        // Carrera y oferta se reconcilian como estado completo.
        carreraActiva = Carrera.desdeMapa(JsonSimple.comoMapa(cuerpo.get("ride")));
        ofertaSonando = null;
        if (enLinea && carreraActiva == null) {
            List<Object> ofertas = JsonSimple.comoLista(cuerpo.get("offers"));
            if (ofertas != null && !ofertas.isEmpty()) {
                ofertaSonando = Oferta.desdeMapa(JsonSimple.comoMapa(ofertas.get(0)));
            }
        }
        // A full snapshot satisfies any pending refresh request. Remembered announced offers are
        // kept, so an already announced offer does not sound again.
        requiereRefrescar = false;
        return true;
    }

    /** Lee el texto de un mensaje del servidor y lo aplica. */
    public synchronized void aplicarMensaje(String mensaje) {
        aplicarMensaje(MensajeServidor.leer(mensaje));
    }

    /** Punto de entrada con el mensaje ya parseado (misma máquina, sin re-parsear). */
    public synchronized void aplicarMensaje(MensajeServidor m) {
        if (m == null || !m.valido) return;
        // Se registra la hora que informa el servidor para corregir el reloj local.
        if (m.en != null) RelojServidor.observarHoraServidor(m.en);
        if (m.esPong() || "HELLO".equals(m.tipo) || "TIME".equals(m.tipo) || "ANNOUNCEMENT".equals(m.tipo)) return;

        switch (m.tipo) {
            case "SYSTEM_STATUS": {
                // El apagado maestro manda por encima de todo lo demás.
                Boolean habilitado = JsonSimple.comoBooleano(m.datos.get("enabled"));
                // Only an explicit false acts; a missing flag or true changes nothing. Unlike
                // going offline, this also drops the active ride.
                if (Boolean.FALSE.equals(habilitado)) {
                    enLinea = false;
                    carreraActiva = null;
                    ofertaSonando = null;
                }
                break;
            }
            case "DRIVER_STATUS_CHANGED": {
                // Quedar fuera de línea no termina la carrera activa: solo se quita la oferta.
                Boolean online = JsonSimple.comoBooleano(m.datos.get("online"));
                // A missing online flag is taken as offline.
                enLinea = online != null ? online : false;
                if (!enLinea) ofertaSonando = null;
                requiereRefrescar = true;
                break;
            }
            case "OFFER": {
                // Solo recibe ofertas si está en línea Y no tiene carrera activa.
                Oferta o = Oferta.desdeMapa(m.datos);
                // An offer that arrives while busy or offline is discarded, not queued. A valid
                // one replaces whatever offer is ringing.
                if (o != null && enLinea && carreraActiva == null) ofertaSonando = o;
                break;
            }
            case "RIDE_RELEASED": {
                // El servidor liberó la carrera: se vacía si es la activa o si no trae id.
                // No se toca el estado en línea.
                String liberada = JsonSimple.comoTexto(m.datos.get("rideId"));
                // A message without rideId releases whichever ride is active.
                if (carreraActiva != null && (liberada == null || liberada.equals(carreraActiva.id))) {
                    carreraActiva = null;
                }
                requiereRefrescar = true;
                break;
            }
            case "OFFER_CLOSED": {
                // La oferta se cerró: se quita si es la que está sonando.
                String rid = JsonSimple.comoTexto(m.datos.get("rideId"));
                // Without a rideId nothing is closed.
                if (rid != null && ofertaSonando != null && rid.equals(ofertaSonando.rideId)) {
                    ofertaSonando = null;
                }
                break;
            }
            case "RIDE_UPDATED": {
                // Un status activo actualiza la carrera; otro status la cierra si es
                // la misma carrera (o si el mensaje no trae id).
                String nuevoStatus = JsonSimple.comoTexto(m.datos.get("status"));
                String id = JsonSimple.comoTexto(m.datos.get("id"));
                // A null status is not active and also fails the else condition, so it changes
                // nothing.
                if (Carrera.esEstadoActivo(nuevoStatus)) {
                    Carrera actualizada = Carrera.desdeMapa(m.datos);
                    // An active status without an id makes desdeMapa return null, and the message
                    // is ignored.
                    if (actualizada != null) {
                        carreraActiva = actualizada;
                        ofertaSonando = null;
                    }
                } else if (nuevoStatus != null && carreraActiva != null
                        && (id == null || id.equals(carreraActiva.id))) {
                    carreraActiva = null;
                }
                break;
            }
            default:
                // Otros tipos no afectan a este estado.
                break;
        }
    }

    /** Actualiza el status de la carrera con el que se recibe al informar la ubicación. */
    public synchronized void actualizarEstadoCarreraDesdeUbicacion(String status) {
        // A null or empty status means no ride is active any more.
        if (status == null || status.isEmpty()) {
            carreraActiva = null;
            return;
        }
        if (Carrera.esEstadoActivo(status)) {
            // Keeps the id and pickup label of the known ride. With none known, the placeholder id
            // "activa" and an empty label are used.
            if (carreraActiva != null) carreraActiva = new Carrera(carreraActiva.id, status, carreraActiva.recogerEn);
            else carreraActiva = new Carrera("activa", status, "");
            ofertaSonando = null;
        } else {
            carreraActiva = null;
        }
    }

    /**
     * Registra la oferta la primera vez que realmente se le presenta al conductor,
     * para no repetir el aviso.
     *
     * @return true solo si se presentó ahora y debe sonar/narrarse.
     */
    public synchronized boolean registrarSiNoFueAvisada(Oferta o) {
        // claveUnica includes offeredAt, so the same ride offered again with a new offeredAt
        // sounds again.
        if (o == null) return false;
        String clave = o.claveUnica();
        if (ofertasAvisadas.contains(clave)) return false;
        // At 64 remembered keys the oldest is evicted before adding, so the set never exceeds 64
        // and a very old offer could sound again.
        if (ofertasAvisadas.size() >= MAX_OFERTAS_RECORDADAS) {
            // LinkedHashSet conserva orden de entrada: recorta la más antigua sin memoria infinita.
            String vieja = ofertasAvisadas.iterator().next();
            ofertasAvisadas.remove(vieja);
        }
        ofertasAvisadas.add(clave);
        return true;
    }

    /** Indica si la oferta ya se avisó antes. */
    public synchronized boolean yaFueAvisada(Oferta o) {
        return o != null && ofertasAvisadas.contains(o.claveUnica());
    }

    /**
     * Cuando el reloj local alcanza {@code expiresAt}, la oferta deja de sonar.
     *
     * @return el rideId de la oferta vencida, o {@code null}.
     */
    public synchronized String cerrarOfertaSiVencio(long ahoraMs) {
        // Expiry happens at exactly expiresAt: with expiresAt 31 000, ahoraMs 31 000 closes the
        // offer.
        if (ofertaSonando == null || ahoraMs < ofertaSonando.expiresAt) return null;
        String rideId = ofertaSonando.rideId;
        ofertaSonando = null;
        return rideId;
    }

    /** Reinicio limpio: no conserva estado anterior. */
    public synchronized void reiniciar() {
        enLinea = false;
        carreraActiva = null;
        ofertaSonando = null;
        requiereRefrescar = false;
        // Announced offers are forgotten too, so a still-listed offer can sound again after a
        // reset.
        ofertasAvisadas.clear();
    }
}
