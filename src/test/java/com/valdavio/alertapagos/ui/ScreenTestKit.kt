package com.valdavio.alertapagos.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.turnMainLooperUntil
import java.util.Locale
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** What the screen tests share: the app, its voice answering under Robolectric, and waiting. */
class ScreenTestKit(private val compose: ComposeTestRule) {
    val app: ValdavioApp = ApplicationProvider.getApplicationContext()

    /** Clips opened by MediaPlayer, in order (see [clip]). */
    val played = mutableListOf<DataSource>()
    val tts: ShadowTextToSpeech

    init {
        // A clip is told apart by its offset inside the resource apk.
        DataSource.setFileDescriptorTransform { _, offset -> "raw@$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "CO"))
        tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        OwnerSession.lock()
    }

    // Left open: closing a descriptor needs java.io opened to Robolectric on this JVM.
    fun clip(rawId: Int): DataSource =
        app.resources.openRawResourceFd(rawId).let { DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length) }

    /** Turns the main looper (players, speech, Room results) until [cond] holds. */
    fun until(what: String, cond: () -> Boolean) {
        if (!turnMainLooperUntil(20_000) { compose.waitForIdle(); cond() }) {
            println(compose.onAllNodes(isRoot()).printToString())
            error("timeout waiting for $what")
        }
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = until(text) { shows(text) }
}
