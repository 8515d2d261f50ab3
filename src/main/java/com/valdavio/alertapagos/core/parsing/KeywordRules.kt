package com.valdavio.alertapagos.core.parsing

/**
 * Palabras clave del clasificador, SEPARADAS POR CATEGORÍA. MovementClassifier
 * decide por prioridad entre categorías. Un parser puede sumar palabras propias
 * de su formato de mensaje a las reglas comunes (MovementClassifier.COMMON)
 * con [plus].
 */
data class KeywordRules(
    val refund: List<String> = emptyList(),
    val deposit: List<String> = emptyList(),
    val qrReceived: List<String> = emptyList(),
    val paymentReceived: List<String> = emptyList(),
    val transferReceived: List<String> = emptyList(),
    val withdrawal: List<String> = emptyList(),
    val purchasePayment: List<String> = emptyList(),
    val balance: List<String> = emptyList(),
    /**
     * Confirmación de un envío/pago hecho por el propio titular. Es una
     * categoría SEPARADA de TRANSFER/PAYMENT RECEIVED: indica "lo hice yo",
     * nunca dinero que entra.
     */
    val sentConfirmation: List<String> = emptyList(),
) {
    /**
     * Each category keeps this set's keywords first, then those of o, and duplicates are kept.
     * Because classify reports the first keyword that matches, a common keyword wins over a
     * parser's own keyword in the reasons text.
     */
    operator fun plus(o: KeywordRules) = KeywordRules(
        refund + o.refund,
        deposit + o.deposit,
        qrReceived + o.qrReceived,
        paymentReceived + o.paymentReceived,
        transferReceived + o.transferReceived,
        withdrawal + o.withdrawal,
        purchasePayment + o.purchasePayment,
        balance + o.balance,
        sentConfirmation + o.sentConfirmation,
    )
}
