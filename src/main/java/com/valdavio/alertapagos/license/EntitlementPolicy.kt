package com.valdavio.alertapagos.license

object EntitlementPolicy {

    /**
     * 86,400,000 ms.
     */
    private const val DAY = 24L * 60 * 60 * 1000

    /**
     * Decide el [Entitlement].
     *
     * @param now marca de tiempo actual
     * @param localHighWater mayor reloj conocido del dispositivo (anti-retroceso)
     * @param localTrialStart inicio del trial local
     * @param claims último token verificado (y guardado), o null
     * @param deviceHash huella actual del dispositivo
     * @param tampered true si se detectó que la copia de la app fue modificada
     */
    fun evaluate(
        now: Long,
        localHighWater: Long,
        localTrialStart: Long,
        claims: LicenseClaims?,
        deviceHash: String,
        tampered: Boolean,
        trialDays: Int = LicenseConfig.TRIAL_DAYS,
    ): Entitlement {
        // Integridad primero, independiente de todo lo demás.
        if (tampered) return Entitlement(LicenseState.TAMPERED, until = null, claims = claims)

        // Token válido solo si pertenece a ESTE dispositivo.
        val valid = claims?.takeIf { it.deviceHash == deviceHash }

        // A token issued for another device is ignored completely and evaluation falls through to
        // the local trial.
        if (valid != null) {
            // claim.iat es piso del reloj: el reloj del dispositivo no puede ir antes.
            val clock = maxOf(now, valid.issuedAt)
            // Suspension is checked before any dates, so it wins even while the licence is paid.
            if (valid.status == "suspended")
                return Entitlement(LicenseState.SUSPENDED, null, valid)
            // paidUntil is exclusive: a clock exactly equal to it already counts as expired.
            if (valid.status == "expired" || clock >= valid.paidUntil)
                return Entitlement(LicenseState.EXPIRED, valid.paidUntil, valid)
            // Pagado, pero lleva demasiado tiempo sin verificarse.
            if (clock >= valid.graceUntil)
                return Entitlement(LicenseState.OFFLINE_TOO_LONG, valid.graceUntil, valid)
            // Any status other than "trial" that reaches here, including unknown strings, is
            // treated as ACTIVE.
            val state = if (valid.status == "trial") LicenseState.TRIAL else LicenseState.ACTIVE
            return Entitlement(state, valid.paidUntil, valid)
        }

        // Sin token válido de este dispositivo → cuenta regresiva local,
        // con el high-water local como piso del reloj.
        val clock = maxOf(now, localHighWater)
        // Example: 7 trial days add 604,800,000 ms. Because DAY is a Long, the product is computed
        // as Long.
        val localEnd = localTrialStart + trialDays * DAY
        // Because the clock is raised to the high-water mark, setting the device clock back does
        // not extend the trial.
        return if (clock < localEnd)
            Entitlement(LicenseState.LOCAL_TRIAL, localEnd, null)
        else
            Entitlement(LicenseState.NEEDS_REGISTRATION, localEnd, null)
    }
}
