package com.valdavio.alertapagos.core.announce

/**
 * Piezas de un anuncio de voz.
 *
 *  - [Clip]   : frase fija pregrabada, identificada por su 'id'
 *               (ver [SofiaPhrases]).
 *  - [Speech] : texto generado (importes, nombres de banco) que se sintetiza.
 */
sealed class Segment {
    /**
     * An id missing from SofiaPhrases.texts gives an empty fallbackText.
     */
    data class Clip(val id: String) : Segment() {
        /** Texto de la frase según [SofiaPhrases]. */
        val fallbackText: String get() = SofiaPhrases.text(id)
    }
    data class Speech(val text: String) : Segment()
}
