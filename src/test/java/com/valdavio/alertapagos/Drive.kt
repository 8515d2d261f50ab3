package com.valdavio.alertapagos

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper (TTS and MediaPlayer callbacks) turns. */
fun <T> ValdavioApp.drive(block: suspend () -> T): T {
    val job = appScope.async(Dispatchers.IO) { block() }
    val deadline = System.currentTimeMillis() + 30_000
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timeout" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}
