package com.valdavio.alertapagos.license

object LicenseConfig {
    const val DEFAULT_BASE_URL = "https://license-server.example"

    // Clave pública (SPKI, Base64) para verificar los tokens de licencia.
    const val PUBLIC_KEY_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDwGQBwTBPvUgnKgPoAReyDp0g2Gv1BO" +
        "1MAICo7ThZl8KJAMqr27B6MAxCYUtvYviMCorXCInb1W8IqNb2dvm+Q=="

    // SHA-256 esperado del certificado TLS del servidor de licencias.
    const val EXPECTED_CERT_SHA256: String = "31bd90909fbec2a4906679acd624a54f5f7a5d87c8bf3790872a4f24424d7956"

    // WhatsApp para trial/renovación.
    const val WHATSAPP_NUMBER = "573000000000"  // formato E.164 sin + para wa.me
    /**
     * This is the display form; keep it matching WHATSAPP_NUMBER.
     */
    const val WHATSAPP_DISPLAY = "+57 300 000 0000"

    /**
     * This is the default trialDays for EntitlementPolicy.evaluate.
     */
    const val TRIAL_DAYS = 7

    /**
     * 86,400,000 ms between routine checks.
     */
    const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000   // cada 24 horas
    /**
     * 900,000 ms. The shorter retry applies while the app is blocked.
     */
    const val RETRY_WHEN_LOCKED_MS = 15L * 60 * 1000     // con app bloqueada: 15 min
}
