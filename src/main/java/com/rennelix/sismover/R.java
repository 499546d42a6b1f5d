package com.rennelix.sismover;

public final class R {
    private R() {}

    public static final class color {
        public static int amarillo = 2131034139;
        public static int azul = 2131034142;
        public static int azul_claro = 2131034143;
        public static int borde = 2131034148;
        public static int fondo = 2131034218;
        public static int fondo_icono = 2131034219;
        public static int muted = 2131034878;
        public static int naranja = 2131034879;
        public static int panel = 2131034882;
        public static int rojo = 2131034893;
        public static int rojo_claro = 2131034894;
        public static int tarjeta = 2131034905;
        public static int texto = 2131034906;
        public static int verde = 2131034909;
        public static int verde_claro = 2131034910;

        private color() {}
    }

    public static final class drawable {
        public static int badge_alta = 2131165307;
        public static int badge_baja = 2131165308;
        public static int badge_media = 2131165309;
        public static int circulo_punteado = 2131165318;
        public static int fondo_aviso_verde = 2131165343;
        public static int fondo_boton_desplegar = 2131165344;
        public static int fondo_boton_rojo = 2131165345;
        public static int fondo_boton_verde = 2131165346;
        public static int ic_campana = 2131165356;
        public static int ic_escudo_verde = 2131165359;
        public static int sv_aguila_analitica = 2131165442;
        public static int sv_panel = 2131165443;

        private drawable() {}
    }

    public static final class id {
        public static int badgeMag = 2131230809;
        public static int btnActivar = 2131230821;
        public static int btnDesplegar = 2131230822;
        public static int circuloPunteado = 2131230840;
        public static int iconoCampana = 2131230945;
        public static int listaSismos = 2131230971;
        public static int notaActivar = 2131231047;
        public static int scrollPrincipal = 2131231107;
        public static int statHoy = 2131231154;
        public static int statSuscritos = 2131231155;
        public static int svAntes = 2131231163;
        public static int svAntesTexto = 2131231164;
        public static int svCalificar = 2131231165;
        public static int svCiudad = 2131231166;
        public static int svCiudadAtencion = 2131231167;
        public static int svCiudadConsent = 2131231168;
        public static int svCiudadGuardar = 2131231169;
        public static int svCiudadLista = 2131231170;
        public static int svCiudadMsg = 2131231171;
        public static int svCiudadPrivacidad = 2131231172;
        public static int svCiudadTexto = 2131231173;
        public static int svComentario = 2131231174;
        public static int svDespues = 2131231175;
        public static int svDespuesTexto = 2131231176;
        public static int svDetalleFuente = 2131231177;
        public static int svDetalleGuia = 2131231178;
        public static int svDetalleLugar = 2131231179;
        public static int svDetalleMag = 2131231180;
        public static int svDetalleMeta = 2131231181;
        public static int svDetalleNota = 2131231182;
        public static int svDetalleOficial = 2131231183;
        public static int svDetalleSenti = 2131231184;
        public static int svDurante = 2131231185;
        public static int svDuranteTexto = 2131231186;
        public static int svEstadoDetalle = 2131231187;
        public static int svEstadoTitulo = 2131231188;
        public static int svEstoyBien = 2131231189;
        public static int svEstrellas = 2131231190;
        public static int svGoogle = 2131231191;
        public static int svGuia = 2131231192;
        public static int svGuiaEstoyBien = 2131231193;
        public static int svGuiaFuente = 2131231194;
        public static int svGuiaTitulo = 2131231195;
        public static int svMagnitud = 2131231196;
        public static int svOpinionAtencion = 2131231197;
        public static int svOpinionConsent = 2131231198;
        public static int svOpinionEnviar = 2131231199;
        public static int svOpinionGoogle = 2131231200;
        public static int svOpinionLabel = 2131231201;
        public static int svOpinionMsg = 2131231202;
        public static int svOpinionPrivacidad = 2131231203;
        public static int svOpinionTexto = 2131231204;
        public static int svPais = 2131231205;
        public static int svProbarSonido = 2131231206;
        public static int svUltimoDetalle = 2131231207;
        public static int svUltimoLugar = 2131231208;
        public static int svUltimoMag = 2131231209;
        public static int svUltimoMeta = 2131231210;
        public static int svUltimoSenti = 2131231211;
        public static int svUltimoTitulo = 2131231212;
        public static int textoActivar = 2131231243;
        public static int tituloSismos = 2131231248;
        public static int txtDetalle = 2131231264;
        public static int txtLugar = 2131231265;
        public static int txtVersion = 2131231266;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_sismo = 2131427375;
        public static int sv_dialog_ciudad = 2131427437;
        public static int sv_dialog_detalle = 2131427438;
        public static int sv_dialog_guia = 2131427439;
        public static int sv_dialog_opinion = 2131427440;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int firebase_database_url = 2131755079;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755081;
        public static int google_app_id = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int project_id = 2131755193;

        private string() {}
    }

    public static final class style {
        public static int Theme_SismoVer = 2131821172;

        private style() {}
    }

    public static final class xml {
        public static int rutas_actualizacion = 2131951616;

        private xml() {}
    }
}
