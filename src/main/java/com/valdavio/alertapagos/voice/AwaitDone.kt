package com.valdavio.alertapagos.voice

import kotlinx.coroutines.CompletableDeferred

/**
 * Espera a que el listener del TextToSpeech complete el [CompletableDeferred]
 * de una utterance y devuelve su resultado.
 */
internal suspend fun awaitDone(deferred: CompletableDeferred<Boolean>): Boolean =
    deferred.await()
