package com.valdavio.alertapagos.core.parsing

import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.core.model.RawNotification

/**
 * Permite registrar el mismo banco para paquetes adicionales sin duplicar la
 * lógica del parser base.
 */
class MappedParser(
    private val base: BankParser,
    pkg: String,
    label: String,
) : BankParser {
    /**
     * The bank id comes from base, so movements from the extra package count as the same bank.
     * Only the display name and package differ.
     */
    override val bankId: String = base.bankId
    override val displayName: String = label
    override val knownPackages: Set<String> = setOf(pkg)
    /**
     * Parsing is delegated unchanged, so the package this instance was built with does not affect
     * the result.
     */
    override fun parse(n: RawNotification): ParsedMovement = base.parse(n)
}
