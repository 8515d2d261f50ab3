/*
 * A fixed set of example notifications, each tagged with the bank whose parser should read it, for
 * checking the classifier by hand or in tests. The set covers money received and sent, purchases,
 * withdrawals, deposits, refunds and balance alerts. It also has text that is not a payment: a
 * message with no amount, one with two amounts, a one-time code and a login notice. Labels ending
 * in "(se ignora)" mark the samples expected to produce no movement.
 */
package com.valdavio.alertapagos.core.parsing

/**
 * Notificaciones de ejemplo para validar el clasificador.
 */
object SampleNotifications {
    /**
     * title and text are kept apart, like a notification's two text fields. label describes the
     * case and its expected result. bankId uses the same ids as the parsers, such as "nequi".
     */
    data class Sample(val bankId: String, val label: String, val title: String, val text: String)

    /**
     * The amounts come in several formats: dots for thousands with a comma for decimals
     * ("$1.250.000,50"), "COP 120000" with no separators, and a bare "1000" with no currency sign
     * in the first Nequi sample. Some texts carry extra numbers too, such as dates, times, card
     * endings and reference codes. Each dollar sign is escaped as \$ so Kotlin does not treat it
     * as a string template. The Bold samples use a numeric sender as the title. Their sent and
     * received cases differ only in "Realizaste ... desde" versus "Has recibido ... a".
     */
    val all: List<Sample> = listOf(

        // ── NEQUI · formato real ──────────────────────────────────────────
        Sample("nequi", "Nequi REAL · te envió 1000",
            "Envío", "SOFIA RAMOS te envió 1000, ¡lo mejor!"),
        Sample("nequi", "Nequi REAL · envío de plata exitoso",
            "Envío de plata exitoso", "Te contamos que el envío de plata por \$1.000 fue exitoso. Puedes revisar e..."),
        Sample("nequi", "Nequi REAL · tu plata llegó (sin voz)",
            "Tu plata llegó con éxito", "Envío exitoso, la plata ya está en el Nequi destino.✈ Recue..."),

        // ── NEQUI · genéricas ─────────────────────────────────────────────
        Sample("nequi", "Nequi · transferencia recibida", "Nequi",
            "Recibiste \$50.000 de una transferencia de JUAN PEREZ."),
        Sample("nequi", "Nequi · pago QR recibido", "¡Te pagaron con QR!",
            "Recibiste un pago con QR por \$85.000 en tu negocio. Ref M1234567"),
        Sample("nequi", "Nequi · envío de plata", "Nequi",
            "Enviaste \$20.000 a CARLOS GOMEZ desde tu Nequi."),

        // ── BANCOLOMBIA ───────────────────────────────────────────────────
        Sample("bancolombia", "Bancolombia · transferencia", "Bancolombia",
            "Bancolombia: Recibiste una transferencia por \$1.250.000,50 de MARIA LOPEZ en tu cuenta *1234 el 21/11/2026 a las 10:15."),
        Sample("bancolombia", "Bancolombia · compra", "Bancolombia",
            "Bancolombia le informa compra por \$45.900 en EXITO CALLE 80 10:20. 21/11/2026 T.Deb *1234. Inquietudes al 018000931987"),
        Sample("bancolombia", "Bancolombia · retiro", "Bancolombia",
            "Bancolombia le informa retiro por \$200.000 en cajero ATM CENTRO. 21/11/2026 11:02. Cta *1234"),

        // ── DAVIVIENDA ────────────────────────────────────────────────────
        Sample("davivienda", "Davivienda · abono", "Davivienda",
            "Davivienda: Se realizó una transferencia a su cuenta por COP 120000. Saldo disponible \$1.530.000."),
        Sample("davivienda", "Davivienda · consignación", "Davivienda",
            "Le informamos una consignación en su cuenta de ahorros por \$300.000. Comprobante 884512."),
        Sample("davivienda", "Davivienda · devolución", "Davivienda",
            "Davivienda: Recibió una devolución por \$35.000 de compra en TIENDA XYZ."),
        Sample("davivienda", "Davivienda · alerta de saldo", "Davivienda",
            "Alerta: su saldo es de \$12.500. Saldo bajo en cuenta *9876."),

        // ── CASOS AMBIGUOS / RUIDO ───────────────────────────────────────
        Sample("nequi", "Ambiguo · sin importe", "Nequi", "Tienes un nuevo movimiento en tu cuenta. Revisa la app."),
        Sample("bancolombia", "Ambiguo · dos importes", "Bancolombia", "Movimiento por \$50.000 y \$70.000 en tu cuenta."),
        Sample("nequi", "Código OTP (se ignora)", "Nequi", "Tu clave dinámica es 123456. No la compartas con nadie."),

        // ── BOLD · formato real ───────────────────────────────────────────
        Sample("bold", "Bold REAL · recibido \$1.000", "890412",
            "BoldCF: Has recibido una transferencia a traves de llaves por valor de \$1.000,00 a tu cuenta terminada en *0421. 23/11/2026 10:46PM"),
        Sample("bold", "Bold REAL · recibido \$33.000", "890412",
            "BoldCF: Has recibido una transferencia a traves de llaves por valor de \$33.000,00 a tu cuenta terminada en *0421. 23/11/2026 11:16PM"),
        Sample("bold", "Bold REAL · envío \$3.800 (salida)", "890412",
            "BoldCF: Realizaste una transferencia a traves de llaves por un valor de \$3.800,00 desde tu cuenta terminada en *0421. 23/11/2026 11:15PM"),
        // No es un movimiento: hay que ignorarla.
        Sample("bold", "Bold REAL · ingreso a cuenta (se ignora)", "Bold CF",
            "Bold CF: Has ingresado exitosamente a tu cuenta Bold. Si no fuiste tú, comunícate con soporte.")
    )
}
