package com.valdavio.alertapagos.core.model

/**
 * Categorías de movimiento, cada una con su dirección por defecto y el clip de voz que la anuncia.
 */
enum class Category(
    val id: String,
    val label: String,
    val defaultDirection: Direction,
    /** id del clip de voz a reproducir. */
    val phraseId: String,
) {
    /**
     * Ids must stay unique, because fromId returns the first entry whose id matches.
     */
    TRANSFER_RECEIVED("transfer_received", "Transferencias recibidas", Direction.IN, "sofia_transferencia_recibida"),
    QR_PAYMENT_RECEIVED("qr_payment_received", "Pagos QR recibidos", Direction.IN, "sofia_pago_recibido"),
    WITHDRAWAL("withdrawal", "Retiros", Direction.OUT, "sofia_retiro"),
    PURCHASE_PAYMENT("purchase_payment", "Compras y pagos realizados", Direction.OUT, "sofia_pago_realizado"),
    DEPOSIT("deposit", "Consignaciones", Direction.IN, "sofia_consignacion"),
    REFUND("refund", "Reembolsos y devoluciones", Direction.IN, "sofia_devolucion"),
    BALANCE_ALERT("balance_alert", "Alertas de saldo", Direction.UNKNOWN, "sofia_alerta_saldo"),
    OTHER("other", "Otros movimientos", Direction.UNKNOWN, "sofia_otro_movimiento");

    companion object {
        /**
         * Lookup is by id, not enum name. Null or unknown ids map to OTHER, so stored ids must not
         * change.
         */
        fun fromId(id: String?): Category = entries.firstOrNull { it.id == id } ?: OTHER
    }
}
