/*
 * Checks app.voice.play under Robolectric. A phrase's clip is played first (after the chorus clip
 * when asked), then the remaining text is spoken by TextToSpeech, both at the given volume. Each
 * test chooses before the engine answers, through ttsAnswers, whether it succeeds and which
 * languages and voices exist. Media players are recorded as they are created, and the broken
 * source makes one clip unplayable. The PlayResult then says what mix of clips and speech could be
 * played.
 */
package com.valdavio.alertapagos.voice

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valdavio.alertapagos.R
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.announce.Segment
import com.valdavio.alertapagos.drive
import com.valdavio.alertapagos.core.announce.SofiaPhrases
import com.valdavio.alertapagos.core.settings.VoiceGender
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class SofiaVoiceTest {

    private val app: ValdavioApp = ApplicationProvider.getApplicationContext()
    private lateinit var tts: ShadowTextToSpeech
    /**
     * Every MediaPlayer shadow in creation order; played() maps them to their data sources.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * The data source whose media info is null, so that clip fails to prepare.
     */
    private var broken: DataSource? = null

    @Before
    fun setUp() {
        // A raw clip's data source is named by its offset in the resource apk, so each clip is told apart.
        DataSource.setFileDescriptorTransform { _, offset -> "raw@$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ds -> if (ds == broken) null else ShadowMediaPlayer.MediaInfo(300, 0) }
        // Guarded by the list's own lock, which played() takes as well.
        ShadowMediaPlayer.setCreateListener { _, shadow -> synchronized(players) { players += shadow } }
        // The engine made at app start; it stays uninitialized until ttsAnswers reports a result.
        tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /**
     * Calls the init listener directly, so a test adds languages and voices before the engine
     * answers.
     */
    private fun ttsAnswers(code: Int = TextToSpeech.SUCCESS) = tts.onInitListener.onInit(code)

    private fun clip(res: Int): DataSource = app.resources.openRawResourceFd(res).use {
        DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length)
    }

    private fun played() = synchronized(players) { players.map { it.dataSource } }

    /**
     * Passes volume 70, which shows up as 0.7 on the player and in the speech params.
     */
    private fun play(vararg segments: Segment, chorus: Boolean = false, onStart: (Long) -> Unit = {}): PlayResult =
        app.drive { app.voice.play(segments.toList(), 70, "prueba", chorus, onStart) }

    @Test
    fun announcementPlaysChorusThenClipThenSpeechAtTheVolume() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "CO"))
        ttsAnswers()
        var startedAt: Long? = null
        val result = play(
            Segment.Clip(SofiaPhrases.TRANSFERENCIA_RECIBIDA), Segment.Speech("de ochenta y cinco mil pesos."),
            chorus = true,
        ) { startedAt = it }

        // A clip and then speech gives MP3_PLUS_TTS.
        assertEquals(PlayResult.MP3_PLUS_TTS, result)
        // With chorus on, the chorus clip plays before the phrase clip.
        assertEquals(listOf(clip(R.raw.suenaplata_coro), clip(R.raw.sofia_transferencia_recibida)), played())
        assertEquals(listOf("de ochenta y cinco mil pesos."), tts.spokenTextList)
        // 70 out of 100 becomes a 0.7 volume on the last player.
        assertEquals(0.7f, players.last().leftVolume, 0.001f)
        assertEquals(0.7f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
        // onStart was called with a start time.
        assertNotNull(startedAt)
        assertEquals("es-CO", app.voice.status.value.locale)
    }

    @Test
    fun mateoPlaysMaleClipsAndSpeaksWithTheMaleVoice() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "CO"))
        // Spain's voice has very high quality and Colombia's only normal, yet Sofía takes
        // Colombia's.
        val spain = Voice("es-es-x-eea-local", Locale("es", "ES"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        val colombia = Voice("es-co-x-esc-local", Locale("es", "CO"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        val male = Voice("es-co-x-esd-local", Locale("es", "CO"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        listOf(spain, colombia, male).forEach { ShadowTextToSpeech.addVoice(it) }
        ttsAnswers()
        // The country beats quality for Sofía; Mateo's voice is found by its name.
        assertEquals("es-co-x-esc-local", app.voice.status.value.voiceName)
        assertEquals("es-co-x-esd-local", app.voice.status.value.maleVoiceName)

        // Switching the gender to male makes clips use their male version and speech use the male
        // voice.
        app.settings.update { it.copy(voiceGender = VoiceGender.MALE) }
        assertEquals(PlayResult.MP3_PLUS_TTS, play(Segment.Clip(SofiaPhrases.BIENVENIDA), Segment.Speech("de mil pesos.")))
        assertEquals(listOf(clip(R.raw.sofia_bienvenida_m)), played())
        assertEquals(male, tts.currentVoice)
    }

    @Test
    fun resultTellsWhatCouldBePlayed() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "CO"))
        ttsAnswers()
        // Clips only, all playable, gives ALL_MP3 and no speech.
        assertEquals(PlayResult.ALL_MP3, play(Segment.Clip(SofiaPhrases.PAGO_RECIBIDO), Segment.Clip(SofiaPhrases.TODO_OK)))
        assertEquals(emptyList<String>(), tts.spokenTextList)

        // A clip that cannot be played is said by the phone's voice with its phrase text.
        broken = clip(R.raw.sofia_retiro)
        // The retiro clip fails, so its phrase text is spoken instead and the result is
        // TTS_FALLBACK.
        assertEquals(PlayResult.TTS_FALLBACK, play(Segment.Clip(SofiaPhrases.RETIRO)))
        assertEquals(listOf(SofiaPhrases.text(SofiaPhrases.RETIRO)), tts.spokenTextList)
    }

    @Test
    fun nothingPlayableFailsWithoutWaitingForTheVoice() {
        // An init error leaves the voice not ready.
        ttsAnswers(TextToSpeech.ERROR)
        assertFalse(app.voice.status.value.ready)
        broken = clip(R.raw.sofia_compra)
        // The clip fails and there is no voice to speak for it, so the result is FAILED and
        // nothing is spoken.
        assertEquals(PlayResult.FAILED, play(Segment.Clip(SofiaPhrases.COMPRA), Segment.Speech("de mil pesos.")))
        assertEquals(emptyList<String>(), tts.spokenTextList)
    }
}
