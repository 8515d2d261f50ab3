/*
 * Classifies bank notifications by keyword lists. Each bank adds its own rules on top of the rules
 * shared by all banks.
 */
package com.valdavio.alertapagos.core.parsing

import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.core.model.RawNotification

/**
 * Parser genérico: clasifica por palabras clave.
 */
open class RuleBasedBankParser(
    override val bankId: String,
    override val displayName: String,
    override val knownPackages: Set<String>,
    private val extraRules: KeywordRules = KeywordRules()
) : BankParser {

    /**
     * Combined once, when the parser is built, using KeywordRules' plus operator, with the bank's
     * rules on the left.
     */
    private val rules = extraRules + MovementClassifier.COMMON

    /**
     * Only the bank id and the notification's fullText reach the classifier.
     */
    override fun parse(n: RawNotification): ParsedMovement =
        MovementClassifier.classify(bankId, n.fullText, rules)
}
