package com.valdavio.alertapagos.voice

import android.speech.tts.Voice
import java.util.Comparator

/** Desempata por calidad descendente cuando el comparator previo da empate. */
internal class QualityDescendingComparator(
    private val comparator: Comparator<Voice>,
) : Comparator<Voice> {
    /**
     * Higher quality sorts first, but only when the wrapped comparator ties.
     */
    override fun compare(a: Voice, b: Voice): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(b.quality, a.quality)
}
