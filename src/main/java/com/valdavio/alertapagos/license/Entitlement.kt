package com.valdavio.alertapagos.license

/** Resultado de evaluar la licencia. */
data class Entitlement(
    val state: LicenseState,
    /** Hasta cuándo está cubierto hoy (epoch ms) o null si no aplica. */
    val until: Long?,
    val claims: LicenseClaims?,
) {
    /**
     * This depends only on state; until and claims do not affect it.
     */
    val allowed: Boolean get() = state.allowed
}
