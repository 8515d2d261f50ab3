package com.valdavio.alertapagos.voice

import com.valdavio.alertapagos.core.settings.VoiceGender

object VoiceGenderHeuristics {

    fun guess(name: String, features: Set<String> = emptySet()): VoiceGender? {
        // Lowercasing makes every check case-insensitive.
        val n = name.lowercase()
        val feat = features.joinToString(" ").lowercase()

        // Hints más fuertes primero: el campo "gender" en las features.
        if (Regex("gender\\s*=\\s*female").containsMatchIn(feat)) return VoiceGender.FEMALE
        if (Regex("gender\\s*=\\s*male").containsMatchIn(feat)) return VoiceGender.MALE

        // String literal en el nombre.
        if (n.contains("female")) return VoiceGender.FEMALE
        // A letter before "male" blocks the match, so names containing "female" never count as
        // male.
        if (Regex("(^|[^a-z])male").containsMatchIn(n)) return VoiceGender.MALE

        // Tokens específicos por proveedor.
        if (Regex("smtf\\d").containsMatchIn(n)) return VoiceGender.FEMALE
        if (Regex("smtm\\d").containsMatchIn(n)) return VoiceGender.MALE
        // Male tokens are tested first, so a name holding both kinds is male.
        if (googleMale.any { it in n }) return VoiceGender.MALE
        if (googleFemale.any { it in n }) return VoiceGender.FEMALE

        // Null means no hint matched.
        return null
    }

    // Voces esd/eed = masculinas; esc/esf/eea/eec = femeninas en servicios Google.
    private val googleMale = listOf("-esd-", "-eed-")
    private val googleFemale = listOf("-esc-", "-esf-", "-eea-", "-eec-")
}
