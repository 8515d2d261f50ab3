/*
 * Nequi's keyword lists, stacked on the generic rule-based parser. They are joined with the shared
 * rules and matched against the notification text. Every phrase is written in lowercase without
 * accents.
 */
package com.valdavio.alertapagos.core.parsing

/**
 * Some short phrases, such as "te envio", "te llego" and "enviaste", are the opening words of
 * longer phrases in the same list. sentConfirmation holds the wording of confirmations for sent
 * money.
 */
object NequiParser : RuleBasedBankParser(
    bankId = "nequi", displayName = "Nequi",
    knownPackages = setOf("com.nequi.MobileApp"),
    extraRules = KeywordRules(
        paymentReceived = listOf(
            "te pagaron con nequi", "pago en tu negocio",
            "recibiste un pago en tu negocio"
        ),
        transferReceived = listOf(
            "te envio plata", "te llego plata", "recibiste plata",
            "te envio", "te llego"
        ),
        withdrawal = listOf("sacaste plata"),
        purchasePayment = listOf(
            "enviaste plata", "pagaste con nequi",
            "envio de plata por", "envio de plata exitoso", "enviaste"
        ),
        sentConfirmation = listOf(
            "la plata ya esta en el nequi destino",
            "nequi destino",
            "tu plata llego con exito",
            "envio exitoso"
        )
    )
)
