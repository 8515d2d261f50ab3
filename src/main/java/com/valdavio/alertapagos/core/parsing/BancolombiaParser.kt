package com.valdavio.alertapagos.core.parsing

/**
 * Bancolombia: parser por palabras clave para sus apps.
 */
object BancolombiaParser : RuleBasedBankParser(
    bankId = "bancolombia",
    displayName = "Bancolombia",
    knownPackages = setOf("com.todo1.mobile", "com.bancolombia.alamano"),
    extraRules = KeywordRules(
        deposit = listOf("consignacion en su cuenta", "consignacion recibida"),
        transferReceived = listOf(
            "recibiste una transferencia",
            "le transfirieron",
            "te transfirieron",
            "recibiste un abono",
        ),
        withdrawal = listOf("le informa retiro", "retiro por"),
        purchasePayment = listOf(
            "qr bancolombia", "pago con codigo qr",
            "le informa compra",
            "compra por",
            "pago de factura",
            "pago pse",
            "pse",
            "transferiste",
            "compraste",
            "pagaste",
        ),
    ),
)
