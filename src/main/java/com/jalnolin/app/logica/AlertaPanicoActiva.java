package com.jalnolin.app.logica;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Estado puro de la alerta de pánico recibida por el conductor, testeable sin
 * Android: deduplicación por id, máquina de estados local de la respuesta,
 * guardia inicial de los botones, cierre por evento y limpieza completa.
 *
 * <p>Una alerta de pánico que empieza a sonar cierra la oferta de carrera
 * vinculada con motivo {@code "panic"}, y mientras está activa no puede sonar
 * ninguna alerta de carrera.
 *
 * <p>Los ensayos ({@code ensayo=true}) no se registran como sonados ni se
 * bloquean por un cierre previo del mismo id.
 */
public final class AlertaPanicoActiva {

    /** Tiempo desde que se mostró la alerta durante el cual los botones no responden. */
    public static final long GUARDIA_BOTONES_MS = 500L;

    /** Hasta 60 s sin punto nuevo se muestra "HACE n S". */
    public static final long SENAL_VIEJA_MS = 60_000L;

    /** Duración del aviso de alerta cerrada. */
    public static final long AVISO_CERRADA_DURACION_MS = 120_000L;

    /**
     * Each id record keeps at most 128 entries. Once an id is evicted from idsSonados it can sound
     * again. Once it is evicted from idsCerrados, a late alert with that id is no longer blocked.
     */
    private static final int MAX_IDS_RECORDADOS = 128;

    /** Zona horaria de Huaquillas, para mostrar horas locales. */
    private static final ZoneId ZONA_HUAQUILLAS = ZoneId.of("America/Guayaquil");

    public static final String TEXTO_ENCABEZADO_REAL = "🚨 COMPAÑERO EN PELIGRO";
    public static final String TEXTO_ENCABEZADO_SIMULACRO = "🧪 SIMULACRO — NO ES REAL";
    public static final String TEXTO_ADVERTENCIA = "NO TE ENFRENTES. MIRA DE LEJOS Y LLAMA AL 911";

    /** Máquina de estados local de la respuesta. */
    public enum Estado { NINGUNA, SONANDO, RESPONDIENDO, RESPONDIDA, CERRADA }

    /** Resultado de recibir una alerta. */
    public enum ResultadoRecepcion {
        /** Nueva alerta admitida y sonando. */
        NUEVA_SONANDO,
        /** La nueva alerta desplazó a la que estaba activa. */
        REEMPLAZA_ANTERIOR,
        /** Alerta ya sonada en esta sesión. */
        DUPLICADA,
        /** Es propia: nunca suena. */
        ES_PROPIA,
        /** Ya cerrada o contestada: se ignora. */
        NO_ACTIVA,
        /** Alerta nula o sin id. */
        INVALIDA;

        public boolean debeSonar() {
            return this == NUEVA_SONANDO || this == REEMPLAZA_ANTERIOR;
        }
    }

    /** Resultado de aplicar una actualización al incidente vigente. */
    public enum ResultadoActualizacion {
        /** Datos actualizados sin sacar al conductor de su pantalla. */
        ACTUALIZADA,
        /** Cerró o se contestó: la pantalla y el sonido se cancelan. */
        CERRAR,
        /** No aplica a la alerta vigente. */
        IGNORADA
    }

    /** Resultado de un cierre entrante. */
    public static final class ResultadoCierre {
        /** true si la alerta era vigente o conocida: hay que avisar del cierre. */
        public final boolean cerrada;
        /** Id del incidente cerrado (vacío si el evento no traía id). */
        public final String id;
        /** Unidad del cerrado (puede estar vacía si nunca se conoció la alerta). */
        public final String unidad;
        /** Si era ensayo. */
        public final boolean drill;
        /**
         * Texto para el aviso "ALERTA CERRADA".
         * Vacío = no avisar.
         */
        public final String textoAvisoCerrada;

        /**
         * Null text becomes empty, so callers can check isEmpty() directly.
         */
        public ResultadoCierre(boolean cerrada, String id, String unidad, boolean drill, String textoAvisoCerrada) {
            this.cerrada = cerrada;
            this.id = id == null ? "" : id;
            this.unidad = unidad == null ? "" : unidad;
            this.drill = drill;
            this.textoAvisoCerrada = textoAvisoCerrada == null ? "" : textoAvisoCerrada;
        }
    }

    /** Acción decidida al completar el envío de una respuesta. */
    public enum AccionRespuesta {
        /** Se respondió GOING: pantalla de conductor. */
        ABRIR_CONDUCTOR,
        /** Cualquier otra respuesta: cerrar la alerta. */
        CERRAR,
        /** 401: la sesión expiró. */
        SESION_EXPIRADA,
        /** Incidente ya no vigente: la operación no altera estado. */
        IGNORAR
    }

    /**
     * Alerta de pánico normalizada. Sin {@code status} se asume "ACTIVE".
     */
    public static final class IncidentePanico {
        public final String id;
        public final boolean mine;
        public final String status;
        public final boolean drill;
        public final boolean ensayo;
        public final long createdAt;
        public final Long okAt;
        public final String myAnswer;
        public final int goingCount;
        public final String unidad;
        public final String nombre;
        public final String placa;
        public final String telefono;
        public final Double lat;
        public final Double lng;
        public final Double accuracy;
        public final Long puntoEnMs;
        public final Integer distanciaMetros;

        public IncidentePanico(String id, boolean mine, String status, boolean drill, boolean ensayo,
                               long createdAt, Long okAt, String myAnswer, int goingCount,
                               String unidad, String nombre, String placa, String telefono,
                               Double lat, Double lng, Double accuracy,
                               Long puntoEnMs, Integer distanciaMetros) {
            // Normalization: id is trimmed; blank status becomes "ACTIVE"; status, answer, unit
            // and plate are upper-cased; a blank answer becomes null; a negative goingCount
            // becomes 0.
            this.id = id == null ? "" : id.trim();
            this.mine = mine;
            this.status = (status == null || status.trim().isEmpty()) ? "ACTIVE" : status.trim().toUpperCase(Locale.ROOT);
            this.drill = drill;
            this.ensayo = ensayo;
            this.createdAt = createdAt;
            this.okAt = okAt;
            this.myAnswer = (myAnswer == null || myAnswer.trim().isEmpty()) ? null : myAnswer.trim().toUpperCase(Locale.ROOT);
            this.goingCount = Math.max(0, goingCount);
            this.unidad = unidad == null ? "" : unidad.trim().toUpperCase(Locale.ROOT);
            this.nombre = nombre == null ? "" : nombre.trim();
            this.placa = placa == null ? "" : placa.trim().toUpperCase(Locale.ROOT);
            this.telefono = telefono == null ? "" : telefono.trim();
            this.lat = lat;
            this.lng = lng;
            this.accuracy = accuracy;
            this.puntoEnMs = puntoEnMs;
            this.distanciaMetros = distanciaMetros;
        }

        /** Ensayo de diagnóstico con datos de prueba fijos. */
        public static IncidentePanico crearEnsayoDiagnostico(long ahoraServidorMs) {
            // The id includes the server time, so each diagnostic ensayo has its own id. Because
            // it is an ensayo, it is never recorded as sounded.
            return new IncidentePanico("ensayo-panico-" + ahoraServidorMs, false, "ACTIVE", true, true,
                    ahoraServidorMs, null, null, 0, "01", "CONDUCTOR DE PRUEBA", "OAA-0000",
                    "", -3.4755, -80.2310, 10.0, ahoraServidorMs, 350);
        }

        public String textoEncabezado() {
            return formatearEncabezado(drill);
        }

        public String textoUnidad() {
            return unidad.isEmpty() ? "UNIDAD —" : "UNIDAD " + unidad;
        }

        public String textoNombre() {
            return nombre.isEmpty() ? "COMPAÑERO" : nombre.toUpperCase(Locale.ROOT);
        }

        /** Placa o vacío. */
        public String textoPlaca() {
            return placa.isEmpty() ? "" : placa;
        }

        /** "A 350 M" / "A 1,2 KM", o vacío sin distancia. */
        public String textoDistancia() {
            return formatearDistancia(distanciaMetros);
        }

        /** "HACE n S" fresco o "SIN SEÑAL DESDE LAS 10:42" rancio. */
        public String textoSenal(long ahoraServidorMs) {
            // Without a point time, the signal age is measured from createdAt.
            long puntoMs = puntoEnMs != null ? puntoEnMs : createdAt;
            return formatearSenal(puntoMs, ahoraServidorMs);
        }
    }

    /**
     * Insertion order matters here: the eviction loops drop the first element the iterator
     * returns, which is the oldest id added. Re-adding an id that is already present does not move
     * it to the end.
     */
    private final LinkedHashSet<String> idsSonados = new LinkedHashSet<>();
    private final LinkedHashSet<String> idsCerrados = new LinkedHashSet<>();
    private final LinkedHashMap<String, String> unidadesPorId = new LinkedHashMap<>();
    private final LinkedHashMap<String, Boolean> drillPorId = new LinkedHashMap<>();

    /**
     * Volatile because estaActiva(), estaSonando() and puedeSonarAlertaCarrera() read these two
     * fields without taking the lock.
     */
    private volatile IncidentePanico incidenteActual;
    private volatile Estado estado = Estado.NINGUNA;
    private Reloj reloj;
    private OfertaActiva ofertaCarreraVinculada;
    /** Alerta real aún sin responder, guardada para entregarla más tarde. */
    private IncidentePanico pendienteEnPantalla;
    private long mostradaEnMs = 0L;
    private boolean botonesHabilitados = false;
    /**
     * "Llamar 911" se puede usar una sola vez por alerta mostrada: tras tocarlo
     * deja de ser accionable.
     */
    private boolean llamada911Usada = false;
    /** Qué respuesta se envió ("GOING"/"CANT"). */
    private String tipoRespuestaEnCurso = "";

    public AlertaPanicoActiva(Reloj reloj, OfertaActiva ofertaCarrera) {
        // A null clock falls back to Reloj.TELEFONO. setReloj ignores null for the same reason.
        this.reloj = reloj != null ? reloj : Reloj.TELEFONO;
        vincularOfertaCarrera(ofertaCarrera);
    }

    public AlertaPanicoActiva() {
        this(Reloj.TELEFONO, null);
    }

    public AlertaPanicoActiva(Reloj reloj) {
        this(reloj, null);
    }

    public synchronized void setReloj(Reloj reloj) {
        if (reloj != null) this.reloj = reloj;
    }

    public synchronized Reloj getReloj() {
        return reloj;
    }

    /**
     * Vincula la oferta de carrera: al empezar a sonar una alerta de pánico,
     * la carrera vigente se cierra localmente.
     */
    public synchronized void vincularOfertaCarrera(OfertaActiva ofertaCarrera) {
        ofertaCarreraVinculada = ofertaCarrera;
        // The link goes both ways, so the offer can ask this object whether a ride alert may
        // sound.
        if (ofertaCarrera != null) ofertaCarrera.setAlertaPanicoActiva(this);
    }

    // ── formateo puro ──

    /** "A 350 M" bajo 1 km; "A 1,2 KM" desde 1 km. Sin distancia: vacío. */
    public static String formatearDistancia(Number metros) {
        if (metros == null) return "";
        double m = metros.doubleValue();
        if (!Double.isFinite(m) || m < 0) return "";
        // Examples: 999.4 gives "A 999 M". 999.6 rounds to 1000 and gives "A 1 KM". 1234 gives "A
        // 1,2 KM".
        long redondeado = Math.round(m);
        if (redondeado < 1000) return "A " + redondeado + " M";
        // Locale.US guarantees a dot to strip ".0" from, before it is turned into the decimal
        // comma.
        String km = String.format(Locale.US, "%.1f", m / 1000.0);
        if (km.endsWith(".0")) km = km.substring(0, km.length() - 2);
        km = km.replace('.', ',');
        return "A " + km + " KM";
    }

    /**
     * Señal fresca ("HACE n S", nunca negativo) o rancia ("SIN SEÑAL DESDE
     * LAS 10:42"). Un punto más de 60 s en el futuro se trata como sin señal.
     */
    public static String formatearSenal(Long puntoEnMs, long ahoraServidorMs) {
        // A missing or non-positive time means no signal. A point up to 60 s in the future is
        // clamped to "HACE 0 S".
        if (puntoEnMs == null || puntoEnMs <= 0L) return "📡 SIN SEÑAL";
        if (puntoEnMs - ahoraServidorMs > SENAL_VIEJA_MS) return "📡 SIN SEÑAL";
        long atrasoMs = Math.max(0L, ahoraServidorMs - puntoEnMs);
        // Exactly 60_000 ms behind still gives "HACE 60 S". At 60_001 ms it shows the local hour
        // in Guayaquil.
        if (atrasoMs > SENAL_VIEJA_MS) {
            ZonedDateTime local = Instant.ofEpochMilli(puntoEnMs).atZone(ZONA_HUAQUILLAS);
            return "📡 SIN SEÑAL DESDE LAS " + String.format(Locale.US, "%02d:%02d",
                    local.getHour(), local.getMinute());
        }
        // Integer division truncates: 42_900 ms gives "HACE 42 S".
        return "HACE " + Math.max(0L, atrasoMs / 1000L) + " S";
    }

    public static String formatearEncabezado(boolean ensayo) {
        return ensayo ? TEXTO_ENCABEZADO_SIMULACRO : TEXTO_ENCABEZADO_REAL;
    }

    /**
     * Texto del aviso local de un pánico cerrado.
     * Ejemplo: "✔️ ALERTA CERRADA · UNIDAD 04".
     */
    public static String formatearAvisoCerrada(String unidad) {
        String u = unidad == null ? "" : unidad.trim().toUpperCase(Locale.ROOT);
        if (u.isEmpty()) return "✔️ ALERTA CERRADA";
        return "✔️ ALERTA CERRADA · UNIDAD " + u;
    }

    // ── parseo puro ──

    /** Mapa de datos del mensaje → alerta normalizada, o null sin id. */
    public static IncidentePanico leerIncidente(Map<String, Object> datos) {
        if (datos == null || datos.isEmpty()) return null;
        String id = JsonSimple.comoTexto(datos.get("id"));
        // Sin id no hay dedupe: no hay alerta.
        if (id == null || id.trim().isEmpty()) return null;

        boolean mine = Boolean.TRUE.equals(JsonSimple.comoBooleano(datos.get("mine")));
        String status = JsonSimple.comoTexto(datos.get("status"));
        boolean drill = Boolean.TRUE.equals(JsonSimple.comoBooleano(datos.get("drill")));
        Long createdAt = JsonSimple.comoLong(datos.get("createdAt"));
        Long okAt = JsonSimple.comoLong(datos.get("okAt"));
        String myAnswer = JsonSimple.comoTexto(datos.get("myAnswer"));
        Integer goingCount = JsonSimple.comoInt(datos.get("goingCount"));

        String unidad = "";
        String nombre = "";
        String placa = "";
        String telefono = "";
        Map<String, Object> victim = JsonSimple.comoMapa(datos.get("victim"));
        if (victim != null) {
            String unidadBruta = JsonSimple.comoTexto(victim.get("unitNumber"));
            unidad = unidadBruta != null ? unidadBruta.trim() : "";
            String first = JsonSimple.comoTexto(victim.get("firstName"));
            String last = JsonSimple.comoTexto(victim.get("lastName"));
            StringBuilder nom = new StringBuilder();
            if (first != null && !first.trim().isEmpty()) nom.append(first.trim());
            if (last != null && !last.trim().isEmpty()) {
                if (nom.length() > 0) nom.append(' ');
                nom.append(last.trim());
            }
            nombre = nom.toString();
            String plate = JsonSimple.comoTexto(victim.get("plate"));
            placa = plate != null ? plate.trim() : "";
            String phone = JsonSimple.comoTexto(victim.get("phone"));
            telefono = phone != null ? phone.trim() : "";
        }

        Double lat = null;
        Double lng = null;
        Double accuracy = null;
        Long puntoEnMs = null;
        Map<String, Object> location = JsonSimple.comoMapa(datos.get("location"));
        if (location != null) {
            lat = JsonSimple.comoDouble(location.get("lat"));
            lng = JsonSimple.comoDouble(location.get("lng"));
            accuracy = JsonSimple.comoDouble(location.get("accuracy"));
            puntoEnMs = JsonSimple.comoLong(location.get("at"));
        }
        // The location's own time is preferred. lastPointAt is used only when location has no
        // "at".
        if (puntoEnMs == null) {
            puntoEnMs = JsonSimple.comoLong(datos.get("lastPointAt"));
        }

        Integer distanciaMetros = null;
        Double metros = JsonSimple.comoDouble(datos.get("meters"));
        if (metros != null) distanciaMetros = (int) Math.round(metros);

        // Parsed messages are never ensayos. Only drill is read from the payload, and ensayo=true
        // comes only from crearEnsayoDiagnostico.
        return new IncidentePanico(id, mine, status, drill, false, createdAt != null ? createdAt : 0L,
                okAt, myAnswer, goingCount != null ? goingCount : 0,
                unidad, nombre, placa, telefono,
                lat, lng, accuracy, puntoEnMs, distanciaMetros);
    }

    /** Mensaje del servidor → alerta (PANIC_ALERT y PANIC_UPDATED comparten forma). */
    public static IncidentePanico leerMensaje(MensajeServidor mensaje) {
        if (mensaje == null || !mensaje.valido || mensaje.datos == null) return null;
        if (!"PANIC_ALERT".equals(mensaje.tipo)
                && !"PANIC_UPDATED".equals(mensaje.tipo)) return null;
        return leerIncidente(mensaje.datos);
    }

    // ── pánico en pantalla ──

    /**
     * Recuerda una alerta real aún sin responder para entregarla más tarde.
     * No suena ni toca los sets de sonados y cerrados.
     */
    public synchronized boolean recordarPendienteEnPantalla(IncidentePanico incidente) {
        // Own alerts, ensayos, answered or closed alerts, and ids already closed are never kept as
        // pending.
        if (incidente == null || incidente.id.isEmpty() || incidente.mine
                || incidente.ensayo || !sigueSinResponder(incidente)
                || idsCerrados.contains(incidente.id)) return false;
        recordarMetadatos(incidente.id, incidente.unidad, incidente.drill);
        pendienteEnPantalla = incidente;
        return true;
    }

    /**
     * Consume la alerta pendiente una sola vez y la quita de los sonados para
     * que pueda volver a sonar. Null si no hay o ya se cerró.
     */
    public synchronized IncidentePanico tomarPendienteParaSegundoPlano() {
        IncidentePanico incidente = pendienteEnPantalla;
        pendienteEnPantalla = null;
        if (incidente == null || idsCerrados.contains(incidente.id)) return null;
        // Removed from the sounded set so that a later mostrar() with this same alert returns
        // NUEVA_SONANDO instead of DUPLICADA.
        idsSonados.remove(incidente.id);
        return incidente;
    }

    /** Olvida la alerta pendiente si coincide el id (o cualquiera si el id es null). */
    public synchronized void olvidarPendiente(String id) {
        // A null id clears whatever alert is pending.
        if (pendienteEnPantalla != null && (id == null || pendienteEnPantalla.id.equals(id))) {
            pendienteEnPantalla = null;
        }
    }

    public synchronized IncidentePanico getPendienteEnPantalla() {
        return pendienteEnPantalla;
    }

    // ── recepción ──

    private static boolean sigueSinResponder(IncidentePanico incidente) {
        return !"CLOSED".equalsIgnoreCase(incidente.status)
                && incidente.okAt == null && incidente.myAnswer == null;
    }

    /**
     * Registra una alerta nueva. Idempotente por id para alertas reales.
     * Entrar a SONANDO cierra la carrera vigente con motivo {@code "panic"}.
     */
    public synchronized ResultadoRecepcion mostrar(IncidentePanico incidente) {
        if (incidente == null || incidente.id.isEmpty()) return ResultadoRecepcion.INVALIDA;
        if (incidente.mine) return ResultadoRecepcion.ES_PROPIA;
        recordarMetadatos(incidente.id, incidente.unidad, incidente.drill);
        // A direct delivery replaces the pending copy with the same id, so it is not delivered
        // twice.
        olvidarPendiente(incidente.id);
        // Checked before the duplicate test, so an already answered or closed alert reports
        // NO_ACTIVA even if it had sounded. Ensayos ignore earlier closes of their id.
        if ("CLOSED".equalsIgnoreCase(incidente.status) || incidente.okAt != null
                || "CANT".equalsIgnoreCase(incidente.myAnswer)
                || "GOING".equalsIgnoreCase(incidente.myAnswer)
                || (!incidente.ensayo && idsCerrados.contains(incidente.id))) {
            return ResultadoRecepcion.NO_ACTIVA;
        }
        if (!incidente.ensayo && idsSonados.contains(incidente.id)) {
            return ResultadoRecepcion.DUPLICADA;
        }
        // Los ensayos no se registran como sonados: pueden repetirse.
        if (!incidente.ensayo) registrarIdSonado(incidente.id);

        // Computed before incidenteActual is overwritten. Read afterwards, estaActiva() would
        // always be true and every alert would report REEMPLAZA_ANTERIOR.
        boolean reemplaza = estaActiva();
        incidenteActual = incidente;
        estado = Estado.SONANDO;
        mostradaEnMs = reloj.ahoraServidor();
        // Still gated by enGuardiaInicial() for the first 500 ms; see botonesHabilitados().
        botonesHabilitados = true;
        llamada911Usada = false;
        tipoRespuestaEnCurso = "";
        // El pánico cierra la oferta de carrera vigente con motivo "panic".
        OfertaActiva ofertaCarrera = ofertaCarreraVinculada;
        if (ofertaCarrera != null) {
            // Called while holding this object's lock, after the state is already SONANDO.
            ofertaCarrera.cerrarSiCoincide(null, "panic");
        }
        return reemplaza ? ResultadoRecepcion.REEMPLAZA_ANTERIOR : ResultadoRecepcion.NUEVA_SONANDO;
    }

    /**
     * Aplica datos nuevos de la misma alerta; cierra si viene cerrada,
     * con okAt o ya contestada.
     */
    public synchronized ResultadoActualizacion actualizar(IncidentePanico incidente) {
        if (incidente == null || incidente.id.isEmpty() || incidente.mine) {
            return ResultadoActualizacion.IGNORADA;
        }
        recordarMetadatos(incidente.id, incidente.unidad, incidente.drill);
        // The pending alert is refreshed even when it is not the current one. An update that
        // closes or answers it drops the pending alert.
        if (pendienteEnPantalla != null && pendienteEnPantalla.id.equals(incidente.id)) {
            pendienteEnPantalla = sigueSinResponder(incidente)
                    ? fusionar(pendienteEnPantalla, incidente) : null;
        }
        // Updates for another id, or arriving after the alert was answered or closed, change no
        // state beyond metadata and the pending alert.
        if (incidenteActual == null || !incidenteActual.id.equals(incidente.id)
                || !estaActiva()) {
            return ResultadoActualizacion.IGNORADA;
        }
        if ("CLOSED".equalsIgnoreCase(incidente.status) || incidente.okAt != null
                || "CANT".equalsIgnoreCase(incidente.myAnswer)
                || "GOING".equalsIgnoreCase(incidente.myAnswer)) {
            estado = Estado.CERRADA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            return ResultadoActualizacion.CERRAR;
        }
        // Misma alerta con datos nuevos: se fusionan sin cambiar de estado.
        incidenteActual = fusionar(incidenteActual, incidente);
        return ResultadoActualizacion.ACTUALIZADA;
    }

    /** Una actualización con campos vacíos o nulos no borra los ya leídos. */
    private static IncidentePanico fusionar(IncidentePanico actual, IncidentePanico nuevo) {
        String unidad = nuevo.unidad.isEmpty() ? actual.unidad : nuevo.unidad;
        String nombre = nuevo.nombre.isEmpty() ? actual.nombre : nuevo.nombre;
        String placa = nuevo.placa.isEmpty() ? actual.placa : nuevo.placa;
        String telefono = nuevo.telefono.isEmpty() ? actual.telefono : nuevo.telefono;
        Long puntoEnMs = nuevo.puntoEnMs != null ? nuevo.puntoEnMs : actual.puntoEnMs;
        Integer distanciaMetros = nuevo.distanciaMetros != null ? nuevo.distanciaMetros : actual.distanciaMetros;
        // status, okAt, myAnswer, goingCount and drill always come from the new data. id and
        // ensayo are kept from the current alert. Blank text, null numbers and createdAt 0 keep
        // the earlier values.
        return new IncidentePanico(actual.id, false, nuevo.status, nuevo.drill, actual.ensayo,
                nuevo.createdAt > 0L ? nuevo.createdAt : actual.createdAt,
                nuevo.okAt, nuevo.myAnswer, nuevo.goingCount, unidad, nombre, placa, telefono,
                nuevo.lat != null ? nuevo.lat : actual.lat,
                nuevo.lng != null ? nuevo.lng : actual.lng,
                nuevo.accuracy != null ? nuevo.accuracy : actual.accuracy,
                puntoEnMs, distanciaMetros);
    }

    /**
     * Cierre entrante. Registra el id como cerrado; si era la alerta vigente la
     * cierra, y avisa solo si la alerta era vigente o ya conocida.
     */
    public synchronized ResultadoCierre cerrarPorEvento(Map<String, Object> datos) {
        if (datos == null) return new ResultadoCierre(false, "", "", false, "");
        String id = JsonSimple.comoTexto(datos.get("id"));
        String idNormalizado = id != null ? id.trim() : "";
        if (idNormalizado.isEmpty()) {
            return new ResultadoCierre(false, "", "", false, "");
        }

        String unidadEvento = JsonSimple.comoTexto(datos.get("unitNumber"));
        if (unidadEvento == null || unidadEvento.trim().isEmpty()) {
            Map<String, Object> victim = JsonSimple.comoMapa(datos.get("victim"));
            if (victim != null) unidadEvento = JsonSimple.comoTexto(victim.get("unitNumber"));
        }
        Boolean drillEvento = JsonSimple.comoBooleano(datos.get("drill"));
        // Metadata is recorded only when the event names a unit, either at top level or under
        // victim.
        if (unidadEvento != null && !unidadEvento.trim().isEmpty()) {
            recordarMetadatos(idNormalizado, unidadEvento, Boolean.TRUE.equals(drillEvento));
        }
        olvidarPendiente(idNormalizado);

        // Cierre ya procesado: no se vuelve a avisar.
        if (idsCerrados.contains(idNormalizado)) {
            return new ResultadoCierre(false, idNormalizado,
                    unidadesPorId.getOrDefault(idNormalizado, ""),
                    Boolean.TRUE.equals(drillPorId.get(idNormalizado)), "");
        }

        // Evaluated after recordarMetadatos above. An unseen id whose close event carries a unit
        // therefore counts as known, and its notice is shown.
        boolean conocida = unidadesPorId.containsKey(idNormalizado)
                || idsSonados.contains(idNormalizado)
                || (incidenteActual != null && incidenteActual.id.equals(idNormalizado));
        String unidad = unidadesPorId.getOrDefault(idNormalizado, "");
        // The drill flag from the event wins over the stored one. Stored metadata is only a
        // fallback.
        boolean drill = drillEvento != null
                ? drillEvento : Boolean.TRUE.equals(drillPorId.get(idNormalizado));
        registrarIdCerrado(idNormalizado);

        if (incidenteActual != null && incidenteActual.id.equals(idNormalizado)) {
            if (unidad.isEmpty()) unidad = incidenteActual.unidad;
            estado = Estado.CERRADA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            incidenteActual = null;
            return new ResultadoCierre(true, idNormalizado, unidad, drill, formatearAvisoCerrada(unidad));
        }
        // The id is still recorded as closed, so a PANIC_ALERT arriving later for it returns
        // NO_ACTIVA. Only no notice is produced.
        if (!conocida) return new ResultadoCierre(false, idNormalizado, unidad, drill, "");
        return new ResultadoCierre(true, idNormalizado, unidad, drill, formatearAvisoCerrada(unidad));
    }

    /**
     * Cierre local. Sin {@code id}: cierra la alerta vigente. Con {@code id}:
     * solo si es la vigente.
     *
     * @param motivo con {@code "foreground"} no cierra una alerta en RESPONDIENDO,
     *               y una alerta real que sigue SONANDO se guarda como pendiente.
     */
    public synchronized boolean cerrarLocal(String id, String motivo) {
        if (incidenteActual == null || !estaActiva()) return false;
        if (id != null && !incidenteActual.id.equals(id)) return false;
        // A response is in flight. Closing here would make alCompletarRespuesta find no incident
        // and return IGNORAR.
        if ("foreground".equals(motivo)
                && estado == Estado.RESPONDIENDO) {
            return false;
        }
        // A real alert still ringing when it is sent to the background is kept as pending, so it
        // can be delivered again. This assignment skips the checks in recordarPendienteEnPantalla.
        // Ensayos are not kept.
        if ("foreground".equals(motivo)
                && estado == Estado.SONANDO && !incidenteActual.ensayo) {
            pendienteEnPantalla = incidenteActual;
        }
        estado = Estado.CERRADA;
        botonesHabilitados = false;
        tipoRespuestaEnCurso = "";
        incidenteActual = null;
        return true;
    }

    // ── guardia y respuesta ──

    /** true sin alerta activa o durante los primeros 0,5 s desde que se mostró. */
    public synchronized boolean enGuardiaInicial() {
        if (incidenteActual == null || !estaActiva()) return true;
        // Both times come from the same clock. Example: shown at 10_000 ms, still guarded at
        // 10_499 and free at 10_500. If the clock goes backwards the difference is negative and
        // the guard holds.
        return reloj.ahoraServidor() - mostradaEnMs < GUARDIA_BOTONES_MS;
    }

    /**
     * Intento de enviar una respuesta ("GOING" o "CANT"). Pasa de SONANDO a
     * RESPONDIENDO y deshabilita los botones; el envío solo debe hacerse si
     * esto devuelve true.
     */
    public synchronized boolean intentarResponder(String id, String kind) {
        if (incidenteActual == null || id == null || !incidenteActual.id.equals(id)) return false;
        if (!"GOING".equals(kind) && !"CANT".equals(kind)) return false;
        // Only from SONANDO. A second tap finds RESPONDIENDO and returns false, so a response is
        // sent at most once per alert shown.
        if (estado != Estado.SONANDO || !botonesHabilitados) return false;
        if (enGuardiaInicial()) return false;
        estado = Estado.RESPONDIENDO;
        botonesHabilitados = false;
        tipoRespuestaEnCurso = kind;
        return true;
    }

    /** Permite llamar al 911 una sola vez por alerta activa, fuera de la guardia inicial. */
    public synchronized boolean intentarLlamar911(String id) {
        if (incidenteActual == null || id == null || !incidenteActual.id.equals(id)) return false;
        // Allowed in both SONANDO and RESPONDIENDO. The flag is reset only by mostrar() for a new
        // alert.
        if (!estaActiva() || llamada911Usada) return false;
        if (enGuardiaInicial()) return false;
        llamada911Usada = true;
        return true;
    }

    /** Decide qué hacer cuando termina el envío de la respuesta, según el código HTTP. */
    public synchronized AccionRespuesta alCompletarRespuesta(String id, String kind, int httpCode) {
        // The response belongs to an alert that was replaced or closed meanwhile, so nothing
        // changes. kind comes from the caller, not from tipoRespuestaEnCurso.
        if (incidenteActual == null || id == null || !incidenteActual.id.equals(id)) {
            return AccionRespuesta.IGNORAR;
        }
        // Only 401 leaves the alert CERRADA. Every other code, success or not, marks it
        // RESPONDIDA.
        if (httpCode == 401) {
            // Sesión expirada: la alerta se cierra localmente.
            estado = Estado.CERRADA;
            botonesHabilitados = false;
            tipoRespuestaEnCurso = "";
            incidenteActual = null;
            return AccionRespuesta.SESION_EXPIRADA;
        }
        // Cualquier otro resultado da la alerta por respondida; el paso
        // siguiente lo decide el tipo con el que se respondió.
        estado = Estado.RESPONDIDA;
        botonesHabilitados = false;
        tipoRespuestaEnCurso = "";
        incidenteActual = null;
        if ("GOING".equals(kind)) return AccionRespuesta.ABRIR_CONDUCTOR;
        return AccionRespuesta.CERRAR;
    }

    /** Durante un pánico activo no suena ninguna alerta de carrera. */
    public boolean puedeSonarAlertaCarrera() {
        return !estaActiva();
    }

    // ── lectores ──

    public boolean estaActiva() {
        // Requires both the state and a current incident. After actualizar returns CERRAR, the
        // incident stays set but the state is CERRADA.
        return (estado == Estado.SONANDO || estado == Estado.RESPONDIENDO) && incidenteActual != null;
    }

    public boolean estaSonando() {
        return estado == Estado.SONANDO && incidenteActual != null;
    }

    public synchronized Estado getEstado() {
        return estado;
    }

    public synchronized IncidentePanico getIncidenteActual() {
        return incidenteActual;
    }

    public synchronized boolean botonesHabilitados() {
        // The flag alone is not enough: the buttons stay inert during the initial guard.
        return botonesHabilitados && !enGuardiaInicial();
    }

    public synchronized boolean botonLlamar911Habilitado() {
        return estaActiva() && !llamada911Usada && !enGuardiaInicial();
    }

    public synchronized String getTipoRespuestaEnCurso() {
        return tipoRespuestaEnCurso;
    }

    /** Borra todo el estado y los registros de ids. */
    public synchronized void limpiar() {
        // After this, ids closed earlier can sound again.
        incidenteActual = null;
        pendienteEnPantalla = null;
        estado = Estado.NINGUNA;
        mostradaEnMs = 0L;
        botonesHabilitados = false;
        llamada911Usada = false;
        tipoRespuestaEnCurso = "";
        idsSonados.clear();
        idsCerrados.clear();
        unidadesPorId.clear();
        drillPorId.clear();
    }

    private void registrarIdSonado(String id) {
        idsSonados.add(id);
        while (idsSonados.size() > MAX_IDS_RECORDADOS) {
            String primero = idsSonados.iterator().next();
            idsSonados.remove(primero);
        }
    }

    private void registrarIdCerrado(String id) {
        idsCerrados.add(id);
        while (idsCerrados.size() > MAX_IDS_RECORDADOS) {
            String primero = idsCerrados.iterator().next();
            idsCerrados.remove(primero);
        }
    }

    /** Recuerda unidad y si es ensayo por id, con un máximo de entradas. */
    private void recordarMetadatos(String id, String unidad, boolean drill) {
        if (id == null || id.isEmpty()) return;
        if (unidad != null && !unidad.trim().isEmpty()) {
            unidadesPorId.put(id, unidad.trim().toUpperCase(Locale.ROOT));
            while (unidadesPorId.size() > MAX_IDS_RECORDADOS) {
                String primero = unidadesPorId.keySet().iterator().next();
                unidadesPorId.remove(primero);
            }
        }
        // The drill flag is overwritten on every call. The unit is only replaced by a non-blank
        // one, so an earlier unit survives updates that lack it.
        drillPorId.put(id, drill);
        while (drillPorId.size() > MAX_IDS_RECORDADOS) {
            String primero = drillPorId.keySet().iterator().next();
            drillPorId.remove(primero);
        }
    }
}
