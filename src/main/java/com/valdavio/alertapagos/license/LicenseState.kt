package com.valdavio.alertapagos.license

/**
 * Estados de la licencia.
 *
 * [allowed] indica si la app abre normalmente; con false queda bloqueada.
 */
enum class LicenseState(val label: String, val allowed: Boolean) {
    /**
     * This is the only allowed state that needs no server token.
     */
    LOCAL_TRIAL("Prueba gratis (falta registrarte)", true),
    TRIAL("Prueba gratis", true),
    ACTIVE("Licencia activa", true),
    EXPIRED("Licencia vencida", false),
    SUSPENDED("Licencia suspendida", false),
    /**
     * The label is text shown to the user, and allowed decides whether the app is blocked.
     */
    NEEDS_REGISTRATION("Prueba terminada: activa tu licencia", false),
    /** Token válido de este dispositivo, pero ya pasó su graceUntil sin verificarse. */
    OFFLINE_TOO_LONG("Sin verificar la licencia hace varios días", false),
    /** Se detectó que la copia de la app fue modificada. */
    TAMPERED("Esta copia de la app fue modificada", false),
}
