package com.valdavio.alertapagos.voice

import android.media.MediaPlayer
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Equivalente a [SofiaVoice.speak] pero para audio pre-renderizado
 * (MP3 en res/raw). Usa [MediaPlayer] dentro de una suspendCancellableCoroutine
 * con timeout de seguridad (20s) y los [attrs] de audio del SofiaVoice.
 * Devuelve true si la reproduccion termino normalmente, false si hubo error
 * o se agoto el tiempo.
 *
 * [onStart] se invoca justo despues de [MediaPlayer.start].
 */
internal suspend fun SofiaVoice.playRaw(
    rawResId: Int,
    volume: Float,
    onStart: () -> Unit = {},
): Boolean = withTimeoutOrNull(20_000L) {
    suspendCancellableCoroutine { cont ->
        var created: MediaPlayer? = null
        val mp = try {
            val player = MediaPlayer().also { created = it }
            player.setAudioAttributes(attrs)
            context.resources.openRawResourceFd(rawResId).use { afd ->
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            player.setVolume(volume, volume)
            player.prepare()
            player
        } catch (e: Exception) {
            Log.e("ValdavioVoz", "No se pudo abrir el MP3", e)
            // Any setup failure releases the player, resolves false and skips the listeners and
            // start.
            created?.release()
            cont.resume(false)
            return@suspendCancellableCoroutine
        }
        mp.setOnCompletionListener {
            it.release()
            // isActive skips resuming once cancelled.
            if (cont.isActive) cont.resume(true)
        }
        mp.setOnErrorListener { it, _, _ ->
            it.release()
            if (cont.isActive) cont.resume(false)
            // Returning true marks the error handled, so the completion listener does not also
            // fire.
            true
        }
        // Runs on timeout too; runCatching covers a player already released by a listener.
        cont.invokeOnCancellation { runCatching { mp.stop(); mp.release() } }
        mp.start()
        onStart()
    }
} ?: false
