package com.valdavio.alertapagos.core.model

/** Estado de un intento de anuncio por voz, para que el registro muestre si se avisó o por qué se omitió. */
enum class AnnounceStatus(val label: String) {
    PENDING("Pendiente"),
    ANNOUNCED("Anunciado"),
    /** Se reprodujo, pero con la voz del teléfono porque faltaba el clip de audio. */
    ANNOUNCED_TTS_FALLBACK("Anunciado con voz del teléfono (faltaba audio de Sofía)"),
    ANNOUNCEMENTS_OFF("Anuncios desactivados"),
    CATEGORY_MUTED("Categoría sin voz"),
    QUIET_HOURS("Horario silencioso"),
    /** Confirmación de un envío propio: se registra sin voz. */
    COMPANION("Confirmación de un envío propio (sin voz)"),
    /** La licencia no autoriza el anuncio por voz. */
    LICENSE_INACTIVE("Sin voz: licencia inactiva (activa tu licencia)"),
    FAILED("Error al reproducir");

    companion object {
        /**
         * Matches the exact enum name. Null or unknown names read back as PENDING, so renaming an
         * entry makes stored values show as pending.
         */
        fun fromName(n: String?): AnnounceStatus = entries.firstOrNull { it.name == n } ?: PENDING
    }
}
