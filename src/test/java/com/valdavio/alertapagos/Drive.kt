package com.valdavio.alertapagos

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Turns the main looper (TTS and MediaPlayer callbacks, Room results) until [cond] holds; false after [timeoutMs]. */
fun turnMainLooperUntil(timeoutMs: Long, cond: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return true
}

/** Runs [block] off the main thread while the main looper turns. */
fun <T> ValdavioApp.drive(block: suspend () -> T): T {
    val job = appScope.async(Dispatchers.IO) { block() }
    check(turnMainLooperUntil(30_000) { job.isCompleted }) { "timeout" }
    return runBlocking { job.await() }
}
