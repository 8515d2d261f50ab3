/*
 * Runs raw notifications through app.processor and the notification listener, with Room and the
 * voice running under Robolectric, then reads the stored movements back. Each call goes through
 * ValdavioApp.drive, which runs the work off the main thread while the main looper turns. That
 * lets Room results and the TextToSpeech and MediaPlayer callbacks the announcement waits on
 * arrive. The tests cover the announced path, which apps are read, duplicate windows, each reason
 * a movement stays silent, and the licence gate.
 */
package com.valdavio.alertapagos.service

import android.app.Notification
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.model.AnnounceStatus
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.RawNotification
import com.valdavio.alertapagos.core.parsing.SampleNotifications
import com.valdavio.alertapagos.core.settings.AppSettings
import com.valdavio.alertapagos.core.settings.CategorySettings
import com.valdavio.alertapagos.data.MovementEntity
import com.valdavio.alertapagos.data.SettingsRepository
import com.valdavio.alertapagos.drive
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class NotificationPipelineTest {

    private val app: ValdavioApp = ApplicationProvider.getApplicationContext()
    private lateinit var tts: ShadowTextToSpeech
    private val now = System.currentTimeMillis()

    @Before
    fun voiceReady() {
        // Every MediaPlayer opened reports a 500 ms clip that prepares with no delay, so a played
        // phrase clip finishes without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // Registers Spanish (Colombia) as available, so a request for that locale succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale("es", "CO"))
        // The app created its TextToSpeech on start; the shadow never answers by itself.
        tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Completing initialisation here lets announcements reach the voice; lastSpokenText and
        // spokenTextList are then read from this shadow.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun process(r: RawNotification, simulated: Boolean = false, bankId: String? = null) =
        app.drive { app.processor.process(r, simulated, bankId) }

    /**
     * notificationKey joins the post time and the text, so two raws share a key only when both
     * match; different texts posted at the same moment count as different notifications.
     */
    private fun raw(pkg: String, title: String, text: String, at: Long = now) =
        RawNotification(pkg, title, text, postedAt = at, notificationKey = "k$at$text")

    /**
     * The !! fails the test if no movement has that id.
     */
    private fun row(id: String): MovementEntity = app.drive { app.db.movements().observeById(id).first()!! }

    private fun count() = app.drive { app.db.movements().count() }

    private fun statusOf(r: ProcessResult) = (r as ProcessResult.Stored).status

    @Test
    fun postedBankNotificationIsStoredAndAnnounced() {
        val listener = Robolectric.buildService(BankNotificationListener::class.java).create().get()
        val n = Notification.Builder(app, "banco")
            .setContentTitle("Nequi")
            .setContentText("Recibiste \$50.000 de una transferencia de JUAN PEREZ.")
            .build()
        listener.onNotificationPosted(
            StatusBarNotification("com.nequi.MobileApp", "com.nequi.MobileApp", 7, null, 10_123, 0, n,
                Process.myUserHandle(), null, now)
        )

        // Polls every 20 ms until the listener's movement exists and its announcement is no longer
        // PENDING; drive throws "timeout" after 30 s if that never happens.
        val m = app.drive {
            var r: MovementEntity? = null
            while (r == null || r.announceStatus == AnnounceStatus.PENDING.name) {
                delay(20)
                r = app.db.movements().observeLatest().first()
            }
            r
        }
        assertEquals("nequi", m.bankId)
        assertEquals(Category.TRANSFER_RECEIVED.id, m.category)
        assertEquals("IN", m.direction)
        assertEquals(5_000_000L, m.amountCents)
        assertFalse(m.isSimulated)
        assertEquals(AnnounceStatus.ANNOUNCED.name, m.announceStatus)
        assertEquals("Atención, recibiste una transferencia de cincuenta mil pesos en Nequi.", m.announceText)
        // The phrase clip plays from res/raw; the amount goes through the phone's voice.
        assertEquals("de cincuenta mil pesos en Nequi.", tts.lastSpokenText)
        // The technical log keeps each step (written just after the status).
        val log = app.drive {
            var tags = emptyList<String>()
            // Waits for the ANUNCIO entry, then only checks that GUARDADO is among the tags.
            while ("ANUNCIO" !in tags) { delay(20); tags = app.db.diagnostics().observeRecent().first().map { it.tag } }
            tags
        }
        assertTrue("GUARDADO" in log)
    }

    @Test
    fun onlyWhitelistedAppsAreRead() {
        // Announcements are off, so no voice is involved. nequi is removed from the banks, and two
        // custom apps are added, only one of them named after a bank.
        app.settings.update {
            it.copy(
                announcementsEnabled = false,
                enabledBanks = it.enabledBanks - "nequi",
                customApps = mapOf("com.acme.caja" to "Caja Nequi", "com.acme.otra" to "Mi caja"),
            )
        }
        val text = "Recibiste \$50.000 de una transferencia de JUAN PEREZ."
        // Nequi's own package is ignored once nequi is disabled, and an unlisted package is
        // ignored whatever its title says.
        assertTrue(process(raw("com.nequi.MobileApp", "Nequi", text)) is ProcessResult.Ignored)
        assertTrue(process(raw("com.unknown.app", "Nequi", text)) is ProcessResult.Ignored)

        // A custom app naming a bank is read with that bank's rules under its own name.
        val mapped = row((process(raw("com.acme.caja", "Caja", text)) as ProcessResult.Stored).id)
        assertEquals("nequi" to "Caja Nequi", mapped.bankId to mapped.bankName)
        assertEquals(5_000_000L, mapped.amountCents)
        val generic = process(raw("com.acme.otra", "Caja", text)) as ProcessResult.Stored
        // A custom app whose name names no bank is stored under "app:" plus its package.
        assertEquals("app:com.acme.otra", row(generic.id).bankId)

        // SMS apps: only texts signed by Bold, and only while Bold is enabled.
        val sms = "com.google.android.apps.messaging"
        val bold = process(raw(sms, "890412", "BoldCF: Has recibido una transferencia por valor de \$5.000,00")) as ProcessResult.Stored
        assertEquals("bold" to 500_000L, row(bold.id).let { it.bankId to it.amountCents })
        assertTrue(process(raw(sms, "Banco", text)) is ProcessResult.Ignored)
        app.settings.update { it.copy(enabledBanks = it.enabledBanks - "bold") }
        // Removing bold also ends the SMS app's authorisation.
        assertFalse(app.processor.isAuthorizedPackage(sms))
        // The choice outlives a restart.
        assertFalse("bold" in SettingsRepository(app).current.enabledBanks)
        // Three rows: the mapped custom app, the generic one and the Bold SMS.
        assertEquals(3, count())
    }

    @Test
    fun duplicatesWithinWindowsAreNotStoredTwice() {
        app.settings.update { it.copy(announcementsEnabled = false) }
        val min = 60_000L
        // Every post has the same text; only the time offset, the key and whenTime vary.
        fun post(dt: Long, key: String, whenTime: Long) = process(
            RawNotification("com.nequi.MobileApp", "Nequi", "Recibiste \$50.000 de JUAN.",
                postedAt = now + dt, notificationKey = key, whenTime = whenTime)
        )
        assertTrue(post(0, "k1", 111) is ProcessResult.Stored)
        assertTrue(post(30_000, "k9", 999) is ProcessResult.Duplicate)   // same content within 60 s
        assertTrue(post(5 * min, "k1", 111) is ProcessResult.Duplicate)  // same notification within 10 min
        assertTrue(post(5 * min, "k2", 222) is ProcessResult.Stored)     // another notification, past 60 s
        // Traced: at 0 s, k1 is stored. At 30 s, the same text falls inside 60 s. At 5 min, k1 is
        // within 10 min of its first post. At 5 min, k2 is a new key, 5 min after the last stored
        // text. At 11 min, k1 is past 10 min from 0 and 6 min after the k2 row. That makes three
        // rows.
        assertTrue(post(11 * min, "k1", 111) is ProcessResult.Stored)    // same notification, past 10 min
        assertEquals(3, count())
    }

    @Test
    fun silentWithItsReason() {
        var i = 0
        // Each call bumps i into the amount ($51.000, $52.000, $53.000, …), so no two transfers
        // share content and the duplicate check never hides one.
        fun transfer() = process(raw("com.nequi.MobileApp", "Nequi", "Recibiste \$5${++i}.000 de JUAN."))

        app.settings.update { it.copy(announcementsEnabled = false) }
        assertEquals(AnnounceStatus.ANNOUNCEMENTS_OFF, statusOf(transfer()))

        app.settings.update {
            it.copy(announcementsEnabled = true,
                categories = it.categories + (Category.TRANSFER_RECEIVED to CategorySettings(announce = false)))
        }
        assertEquals(AnnounceStatus.CATEGORY_MUTED, statusOf(transfer()))

        val c = Calendar.getInstance()
        val minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // Quiet hours run from an hour before now to an hour after. At 10:30, minute is 630, start
        // is (630 + 1380) % 1440 = 570 (09:30) and end is 690 (11:30); the modulo keeps both
        // within one day around midnight.
        app.settings.update {
            it.copy(categories = AppSettings.defaultCategories(), quietHoursEnabled = true,
                quietStartMinute = (minute + 1380) % 1440, quietEndMinute = (minute + 60) % 1440)
        }
        // This is the third transfer, hence fifty-three thousand in the stored text.
        val quiet = transfer()
        assertEquals(AnnounceStatus.QUIET_HOURS, statusOf(quiet))
        // Silent movements are still stored with what would have been said.
        assertEquals("Atención, recibiste una transferencia de cincuenta y tres mil pesos en Nequi.",
            row((quiet as ProcessResult.Stored).id).announceText)

        // An own-send confirmation is stored silent as a companion; an OTP text is not stored.
        val sample = { label: String -> SampleNotifications.all.first { it.label == label } }
        val plata = sample("Nequi REAL · tu plata llegó (sin voz)")
        assertEquals(AnnounceStatus.COMPANION, statusOf(process(raw("com.nequi.MobileApp", plata.title, plata.text))))
        val otp = sample("Código OTP (se ignora)")
        assertTrue(process(raw("com.nequi.MobileApp", otp.title, otp.text)) is ProcessResult.Ignored)
        // Four rows: the three transfers and the companion. The OTP is not stored, and no call
        // reached the voice.
        assertEquals(4, count())
        assertTrue(tts.spokenTextList.isEmpty())
    }

    @Test
    fun licenceInactiveOnceTrialIsOver() {
        // The trial's first-use anchor, as LicenseManager stores it, eight days back.
        app.getSharedPreferences("valdavio_license", Context.MODE_PRIVATE).edit()
            .putLong("local_trial_start", now - 8 * 24 * 3_600_000L).commit()
        // isEntitledNow reads the trial start written just above, eight days back, and must
        // already be false.
        assertFalse(app.license.isEntitledNow())

        val real = process(raw("com.nequi.MobileApp", "Nequi", "Recibiste \$50.000 de JUAN."))
        assertEquals(AnnounceStatus.LICENSE_INACTIVE, statusOf(real))
        // The silenced real movement is still stored with its amount.
        assertEquals(5_000_000L, row((real as ProcessResult.Stored).id).amountCents)
        assertTrue(tts.spokenTextList.isEmpty())
        // The simulator is not held back by the licence.
        val sim = process(raw("com.nequi.MobileApp", "Nequi", "Recibiste \$60.000 de JUAN."), simulated = true)
        // Its text differs from the real one, so neither its key nor its content matches the
        // earlier row.
        assertEquals(AnnounceStatus.ANNOUNCED, statusOf(sim))
    }
}
