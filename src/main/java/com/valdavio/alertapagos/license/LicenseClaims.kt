package com.valdavio.alertapagos.license

/** Claims del token de licencia firmado por el servidor. */
data class LicenseClaims(
    val licenseId: String,
    val deviceHash: String,
    val status: String,      // "active" | "trial" | "expired" | "suspended"
    val plan: String,
    val paidUntil: Long,     // epoch ms
    val issuedAt: Long,      // epoch ms — piso del reloj del dispositivo
    val graceUntil: Long,    // epoch ms — límite para seguir sin verificar
    val business: String,
)
