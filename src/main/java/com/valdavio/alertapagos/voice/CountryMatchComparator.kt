package com.valdavio.alertapagos.voice

import android.speech.tts.Voice
import java.util.Comparator
import java.util.Locale

/** Comparator da prioridad a una voz cuyo pais coincide con el locale elegido. */
internal class CountryMatchComparator(private val chosen: Locale) : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice): Int {
        val aMatches = a.locale.country == chosen.country
        val bMatches = b.locale.country == chosen.country
        // Arguments are reversed so a matching country sorts first: true beats false.
        return compareValues(bMatches, aMatches)
    }
}
