package com.jalnolin.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165281;
        public static int ic_launcher_foreground = 2131165282;
        public static int splash                  = 2131165297;
        public static int ic_aviso_moto           = 2131165274;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher             = 2131492864;
        public static int ic_launcher_round       = 2131492866;
        public static int ic_launcher_foreground  = 2131492865;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main              = 2131427358;
        public static int activity_alerta_carrera    = 2131427356;
        public static int activity_alerta_panico     = 2131427357;
    }

    public static final class raw {
        private raw() {}
        public static int tono_carrera = 2131558400;
        public static int tono_panico = 2131558401;
    }

    public static final class id {
        private id() {}
        public static int alertaRoot             = 2131230789;
        public static int alertaHeaderCard       = 2131230784;
        public static int alertaTitulo           = 2131230791;
        public static int alertaSubtitulo        = 2131230790;
        public static int alertaCuentaRegresiva  = 2131230781;
        public static int alertaRecogerEn        = 2131230787;
        public static int alertaReferencia       = 2131230788;
        public static int alertaDistanciaMinutos = 2131230782;
        public static int alertaPasajeroEtiqueta = 2131230785;
        public static int alertaPasajeroNombre   = 2131230786;
        public static int alertaEstadoMensaje    = 2131230783;
        public static int btnAceptar             = 2131230798;
        public static int btnRechazar            = 2131230804;
        public static int alertaBannerEnsayo     = 2131230780;
        public static int btnCerrarEnsayo        = 2131230799;
        // Pantalla de pánico.
        public static int panicoRoot                = 2131230865;
        public static int panicoHeaderCard          = 2131230862;
        public static int panicoEncabezado          = 2131230861;
        public static int panicoNombre              = 2131230863;
        public static int panicoDistancia           = 2131230860;
        public static int panicoPlaca               = 2131230864;
        public static int panicoUnidad              = 2131230867;
        public static int panicoAdvertenciaFija     = 2131230859;
        public static int panicoSenal               = 2131230866;
        public static int btnPanicoVoy              = 2131230803;
        public static int btnPanicoLlamar911        = 2131230801;
        public static int btnPanicoNoPuedo          = 2131230802;
        public static int btnPanicoCerrarEnsayo     = 2131230800;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }

    public static final class string {
        private string() {}
        public static int app_name                = 2131623975;
        public static int package_name            = 2131623999;
        public static int title_activity_main     = 2131624008;
        public static int custom_url_scheme       = 2131623997;
        public static int canal_carreras_nombre      = 2131623993;
        public static int canal_carreras_descripcion = 2131623992;
        public static int alerta_titulo_nueva_carrera = 2131623973;
        public static int alerta_subtitulo_cercano    = 2131623971;
        public static int alerta_etiqueta_pasajero    = 2131623968;
        public static int alerta_etiqueta_ensayo      = 2131623967;
        public static int alerta_boton_aceptar        = 2131623964;
        public static int alerta_boton_aceptando      = 2131623963;
        public static int alerta_boton_cerrar         = 2131623965;
        public static int alerta_boton_rechazar       = 2131623966;
        public static int alerta_reintentando_red     = 2131623970;
        public static int alerta_tiempo_agotado       = 2131623972;
        public static int alerta_recoger_en_prefijo   = 2131623969;
        public static int aviso_en_carrera_titulo      = 2131623979;
        public static int aviso_en_carrera_texto       = 2131623978;
        public static int aviso_disponible_titulo      = 2131623977;
        public static int aviso_disponible_texto       = 2131623976;
        public static int boton_no_disponible          = 2131623984;
        public static int aviso_reinicio_disponible    = 2131623982;
        public static int aviso_sesion_terminada       = 2131623983;
        public static int canal_panico_nombre           = 2131623995;
        public static int canal_panico_descripcion      = 2131623994;
        public static int aviso_panico_discreto_titulo  = 2131623981;
        public static int aviso_panico_discreto_texto   = 2131623980;
        public static int canal_servicio_nombre         = 2131623996;
        public static int panico_encabezado_real        = 2131624004;
        public static int panico_encabezado_simulacro   = 2131624005;
        public static int panico_advertencia_fija       = 2131624000;
        public static int panico_boton_voy              = 2131624003;
        public static int panico_boton_llamar_911       = 2131624001;
        public static int panico_boton_no_puedo         = 2131624002;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820545;
        public static int config     = 2131820544;
    }

    public static final class style {
        private style() {}
        public static int AppTheme                 = 2131689477;
        public static int AppTheme_NoActionBar     = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }
}
