package com.valdavio.alertapagos;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;
        public static int ic_bg = 0x7f020005;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_stat_sofia = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class raw {
        public static int sofia_alerta_saldo = 0x7f090000;
        public static int sofia_alerta_saldo_m = 0x7f090001;
        public static int sofia_bienvenida = 0x7f090002;
        public static int sofia_bienvenida_m = 0x7f090003;
        public static int sofia_compra = 0x7f090004;
        public static int sofia_compra_m = 0x7f090005;
        public static int sofia_consignacion = 0x7f090006;
        public static int sofia_consignacion_m = 0x7f090007;
        public static int sofia_devolucion = 0x7f090008;
        public static int sofia_devolucion_m = 0x7f090009;
        public static int sofia_escuchando = 0x7f09000a;
        public static int sofia_escuchando_m = 0x7f09000b;
        public static int sofia_guardado_historial = 0x7f09000c;
        public static int sofia_guardado_historial_m = 0x7f09000d;
        public static int sofia_importe_no_identificado = 0x7f09000e;
        public static int sofia_importe_no_identificado_m = 0x7f09000f;
        public static int sofia_no_identificado = 0x7f090010;
        public static int sofia_no_identificado_m = 0x7f090011;
        public static int sofia_notificacion_bancaria = 0x7f090012;
        public static int sofia_notificacion_bancaria_m = 0x7f090013;
        public static int sofia_otro_movimiento = 0x7f090014;
        public static int sofia_otro_movimiento_m = 0x7f090015;
        public static int sofia_pago_realizado = 0x7f090016;
        public static int sofia_pago_realizado_m = 0x7f090017;
        public static int sofia_pago_recibido = 0x7f090018;
        public static int sofia_pago_recibido_m = 0x7f090019;
        public static int sofia_procesando = 0x7f09001a;
        public static int sofia_procesando_m = 0x7f09001b;
        public static int sofia_requiere_autorizacion = 0x7f09001c;
        public static int sofia_requiere_autorizacion_m = 0x7f09001d;
        public static int sofia_retiro = 0x7f09001e;
        public static int sofia_retiro_m = 0x7f09001f;
        public static int sofia_sin_internet = 0x7f090020;
        public static int sofia_sin_internet_m = 0x7f090021;
        public static int sofia_todo_ok = 0x7f090022;
        public static int sofia_todo_ok_m = 0x7f090023;
        public static int sofia_transferencia_recibida = 0x7f090024;
        public static int sofia_transferencia_recibida_m = 0x7f090025;
        public static int suenaplata_coro = 0x7f090026;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int listener_label = 0x7f0a0011;

        private string() {}
    }

    public static final class style {
        public static int Theme_Valdavio = 0x7f0b0009;

        private style() {}
    }
}
