package com.valdavio.alertapagos.core.parsing

/**
 * Parser genérico para apps agregadas por el usuario que no nombran un banco
 * conocido. Usa las reglas por defecto de [RuleBasedBankParser].
 */
class GenericParser(packageName: String, label: String) : RuleBasedBankParser(
    bankId = "app:$packageName",
    displayName = label,
    knownPackages = setOf(packageName),
)
