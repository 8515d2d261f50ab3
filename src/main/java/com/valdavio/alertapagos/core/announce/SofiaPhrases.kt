package com.valdavio.alertapagos.core.announce

/**
 * Catálogo de frases pregrabadas del sistema (Sofía por defecto, Mateo como
 * alternativa), con su texto exacto y su variante para la voz masculina.
 */
object SofiaPhrases {

    // ---------- IDs ----------
    const val TRANSFERENCIA_RECIBIDA = "sofia_transferencia_recibida"
    /**
     * IDs double as map keys and must stay distinct; the shared prefix plays no part in lookup.
     */
    const val PAGO_RECIBIDO = "sofia_pago_recibido"
    const val CONSIGNACION = "sofia_consignacion"
    const val DEVOLUCION = "sofia_devolucion"
    const val PAGO_REALIZADO = "sofia_pago_realizado"
    const val RETIRO = "sofia_retiro"
    const val COMPRA = "sofia_compra"
    const val REQUIERE_AUTORIZACION = "sofia_requiere_autorizacion"
    const val ALERTA_SALDO = "sofia_alerta_saldo"
    const val OTRO_MOVIMIENTO = "sofia_otro_movimiento"
    const val NOTIFICACION_BANCARIA = "sofia_notificacion_bancaria"
    const val NO_IDENTIFICADO = "sofia_no_identificado"
    const val IMPORTE_NO_IDENTIFICADO = "sofia_importe_no_identificado"
    const val PROCESANDO = "sofia_procesando"
    const val TODO_OK = "sofia_todo_ok"
    const val BIENVENIDA = "sofia_bienvenida"
    const val ESCUCHANDO = "sofia_escuchando"
    const val GUARDADO_HISTORIAL = "sofia_guardado_historial"
    const val SIN_INTERNET = "sofia_sin_internet"

    /** Sufijo de la variante masculina. */
    const val MALE_SUFFIX = "_m"

    /** Catálogo: id -> texto de la voz FEMENINA. */
    val texts: LinkedHashMap<String, String> = linkedMapOf(
        BIENVENIDA to "Hola, soy Sofía. Estoy lista para avisarte de tus movimientos.",
        ESCUCHANDO to "Estoy escuchando.",
        NO_IDENTIFICADO to "No logré identificar el movimiento. Por favor, revisa la notificación.",
        PROCESANDO to "Atención, estoy procesando una nueva notificación.",
        TODO_OK to "Todo está funcionando correctamente.",
        TRANSFERENCIA_RECIBIDA to "Atención, recibiste una transferencia.",
        PAGO_RECIBIDO to "Atención, recibiste un pago.",
        CONSIGNACION to "Se registró una consignación.",
        DEVOLUCION to "Recibiste una devolución de dinero.",
        PAGO_REALIZADO to "Atención, se registró un pago realizado.",
        RETIRO to "Se detectó un retiro de dinero.",
        COMPRA to "Se registró una compra.",
        NOTIFICACION_BANCARIA to "Tienes una nueva notificación bancaria.",
        IMPORTE_NO_IDENTIFICADO to "No fue posible identificar el importe.",
        GUARDADO_HISTORIAL to "Movimiento guardado en el historial.",
        SIN_INTERNET to "No hay conexión a Internet. Seguiremos funcionando localmente.",
        REQUIERE_AUTORIZACION to "El servicio de notificaciones necesita autorización.",
        ALERTA_SALDO to "Tienes una alerta de saldo.",
        OTRO_MOVIMIENTO to "Se detectó otro movimiento en tu cuenta.",
    )

    /**
     * Variante MASCULINA (voz de hombre). Si el id no está aquí, se reutiliza
     * el texto de [texts].
     */
    val maleOverrides: Map<String, String> = mapOf(
        BIENVENIDA to "Hola, soy Mateo. Estoy listo para avisarte de tus movimientos.",
    )

    /** Texto de la voz femenina. */
    fun text(id: String): String = texts[id] ?: ""

    /**
     * Texto de la variante elegida: voz Sofía (femenina, por defecto) o Mateo
     * (masculina). Si no hay frase masculina para el id, se usa la femenina.
     */
    fun text(id: String, male: Boolean): String =
        if (male) maleOverrides[id] ?: text(id) else text(id)
}
