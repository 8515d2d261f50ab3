package com.valdavio.alertapagos.core.parsing

/**
 * Davivienda (app principal y Daviplata): parser por palabras clave.
 */
object DaviviendaParser : RuleBasedBankParser(
    bankId = "davivienda",
    displayName = "Davivienda",
    knownPackages = setOf("com.davivienda.daviviendaapp", "com.davivienda.daviplataapp"),
    extraRules = KeywordRules(
        transferReceived = listOf(
            "transferencia a su cuenta",
            "abono a su cuenta",
            "recibio una transferencia",
            "le llego plata",
            "recibiste una transferencia",
            "te llego plata",
        ),
        withdrawal = listOf("retiro en cajero", "retiro aprobado"),
        purchasePayment = listOf(
            "compra aprobada",
            "pago aprobado",
            "transferencia desde su cuenta",
            "transferiste",
            "compraste",
            "pagaste",
            "enviaste plata",
        ),
    ),
)
