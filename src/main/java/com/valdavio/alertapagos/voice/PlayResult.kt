package com.valdavio.alertapagos.voice

/**
 * Outcome of a playback attempt.
 *
 * - [ALL_MP3]:      the whole phrase was played from MP3 clips.
 * - [MP3_PLUS_TTS]: MP3 clips combined with TTS.
 * - [TTS_FALLBACK]: the phrase was rendered through TTS.
 * - [FAILED]:       nothing could be played.
 */
enum class PlayResult {
    ALL_MP3, MP3_PLUS_TTS, TTS_FALLBACK, FAILED
}
