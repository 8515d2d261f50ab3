package com.valdavio.alertapagos.core.parsing

/**
 * Bancolombia: parser por palabras clave para sus apps.
 */
object BancolombiaParser : RuleBasedBankParser(
    bankId = "bancolombia",
    displayName = "Bancolombia",
    knownPackages = setOf("com.todo1.mobile", "com.bancolombia.alamano"),
    rules = KeywordRules(
        incomeAmount = listOf("consignacion en su cuenta", "consignacion recibida"),
        outgoingAmount = listOf("qr bancolombia", "pago con codigo qr"),
        incomeVerbs = listOf(
            "recibiste una transferencia",
            "le transfirieron",
            "te transfirieron",
            "recibiste un abono",
        ),
        withdrawal = listOf("le informa retiro", "retiro por"),
        outgoingVerbs = listOf(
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
