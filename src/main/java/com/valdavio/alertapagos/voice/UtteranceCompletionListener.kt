package com.valdavio.alertapagos.voice

import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CompletableDeferred

/**
 * Listener del [TextToSpeech]. Resuelve cada utteranceId con su
 * [CompletableDeferred] pendiente. Conservamos `onError(String, Int)` y
 * `onError(String)` (deprecado) por cobertura explicita.
 *
 * Tambien dispara el callback registrado en [SofiaVoice.startCallbacks] al primer
 * `onStart` de una utteranceId.
 */
internal class UtteranceCompletionListener(
    private val voice: SofiaVoice,
) : UtteranceProgressListener() {

    /**
     * remove, not get: the start callback runs at most once per id, even if onStart repeats.
     */
    override fun onStart(utteranceId: String?) {
        utteranceId?.let { id ->
            voice.startCallbacks.remove(id)?.invoke()
        }
    }

    /**
     * remove drops the entry, so whichever of done or error arrives first decides the result.
     */
    override fun onDone(utteranceId: String?) {
        utteranceId?.let { id -> voice.pending.remove(id)?.complete(true) }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        utteranceId?.let { id -> voice.pending.remove(id)?.complete(false) }
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
        utteranceId?.let { id -> voice.pending.remove(id)?.complete(false) }
    }
}
