package com.valdavio.alertapagos.core.money

/** Un monto candidato hallado en un texto. */
data class AmountCandidate(
    val cents: Long,
    /** Fragmento original del monto (p.ej. "$ 109.797,77"). */
    val raw: String,
    /** Posición (índice de char) en el texto donde empieza el monto. */
    val start: Int,
    /** Texto inmediatamente anterior al monto. */
    val contextBefore: String,
    /** true si vino sin símbolo de moneda. */
    val plain: Boolean = false,
)
