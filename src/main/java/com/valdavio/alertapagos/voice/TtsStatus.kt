package com.valdavio.alertapagos.voice

/**
 * Estado observable que la UI superior puede mostrar para diagnostico.
 *
 * [maleVoiceName] es el nombre de la voz masculina detectada, si la hay.
 */
data class TtsStatus(
    val state: String = "Iniciando…",
    val ready: Boolean = false,
    val locale: String? = null,
    val voiceName: String? = null,
    val offline: Boolean? = null,
    val maleVoiceName: String? = null,
)
