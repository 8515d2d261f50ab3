package com.valdavio.alertapagos.core.parsing

import java.text.Normalizer
import java.util.Locale

object TextNormalizer {

    fun normalize(s: String): String {
        // NFD splits "é" into "e" plus a combining mark, which marks removes, so "Envió" becomes
        // "envio".
        val withoutAccents = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(marks, "")
        // \s+ colapsa todo el whitespace (incluidos saltos de línea) en un espacio.
        return withoutAccents.lowercase(Locale.ROOT).replace(spaces, " ").trim()
    }

    // "\p{Mn}" son los caracteres de acento al descomponer
    private val marks = Regex("\\p{Mn}+")
    private val spaces = Regex("\\s+")
}
