/*
 * Drives the licence flow end to end. A stub licence server is started once for the class as a
 * child Java process, and each test points app.license.baseUrl at it or works without it. The
 * tests act either through the Compose screens or by calling LicenseManager directly. A rule
 * ordered ahead of the Compose rule prepares settings and licence preferences before MainActivity
 * is launched, so the activity finds them when it starts. The last test covers the end of the
 * local trial.
 */
package com.valdavio.alertapagos.license

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valdavio.alertapagos.MainActivity
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.model.AnnounceStatus
import com.valdavio.alertapagos.core.model.RawNotification
import com.valdavio.alertapagos.service.ProcessResult
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Job 14 through the app: the licence screen and LicenseManager against the stand-in server
 * (stubs/license-server, started here on a free loopback port), and the end of the local trial.
 */
@RunWith(AndroidJUnit4::class)
class LicenseFlowTest {

    // Runs before MainActivity starts: onboarding done, and for the trialOver test the trial start
    // that LicenseManager reads at first use, 8 days back.
    @get:Rule(order = 0)
    val before = object : TestWatcher() {
        // JUnit calls starting before each test body, and order 0 puts it ahead of the activity
        // launch done by the order-1 rule. Only methods whose name begins with trialOver get a
        // trial start eight days back (8 × 86 400 000 ms).
        override fun starting(d: Description) {
            val app = ApplicationProvider.getApplicationContext<ValdavioApp>()
            app.settings.update { it.copy(onboardingDone = true) }
            if (d.methodName.startsWith("trialOver")) {
                licensePrefs(app).edit()
                    .putLong("local_trial_start", System.currentTimeMillis() - 8 * 86_400_000L).commit()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is read through the activity, so it only works once the Compose rule has launched it.
     */
    private val app get() = compose.activity.application as ValdavioApp

    /**
     * Polls for up to 15 s because the answer arrives off the main thread; waitUntil throws when
     * the time runs out, which fails the test.
     */
    private fun awaitText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun registrationFromHomeBannerIsRefusedByServer() {
        app.license.baseUrl = url
        compose.onNodeWithText("Prueba gratis: 7 día(s)").performClick()
        compose.onNodeWithText("Tu WhatsApp", substring = true).performScrollTo().performTextInput("+573001112233")
        compose.onNodeWithText("Registrar y activar").performScrollTo().performClick()
        // With only a phone number filled in, the screen answers with its validation message.
        awaitText("Escribe el nombre del negocio y un teléfono válido.")

        compose.onNodeWithText("Nombre del negocio").performScrollTo().performTextInput("Tienda Luz")
        compose.onNodeWithText("Registrar y activar").performScrollTo().performClick()
        // Once the business name is added, the refusal is shown and the state must stay
        // LOCAL_TRIAL.
        awaitText("Código de activación no válido.")
        assertEquals(LicenseState.LOCAL_TRIAL, app.license.state.value.state)
    }

    @Test
    fun checkOfUnknownLicenceForgetsIt() = runBlocking {
        app.license.baseUrl = url
        // With no stored license_id, check returns the register-first message.
        assertEquals("Primero registra el negocio.", app.license.check())
        licensePrefs(app).edit().putString("license_id", "lic-1").commit()
        assertEquals("Esta licencia ya no está asignada a este teléfono.", app.license.check())
        // After lic-1 is reported as not assigned, check must have removed the stored id.
        assertNull(licensePrefs(app).getString("license_id", null))
    }

    @Test
    fun trialOverStoresSilentlyAndShowsBanner() {
        compose.onNodeWithText("Activa tu licencia").assertExists()
        val raw = RawNotification(
            packageName = "com.nequi.MobileApp",
            title = "Nequi",
            text = "Recibiste \$50.000 de una transferencia de JUAN PEREZ.",
            postedAt = System.currentTimeMillis(),
        )
        // process runs here under runBlocking on the test thread, and the cast fails unless the
        // movement was stored.
        val result = runBlocking { app.processor.process(raw, simulated = false) } as ProcessResult.Stored
        assertEquals(AnnounceStatus.LICENSE_INACTIVE, result.status)
        val stored = runBlocking { app.db.movements().observeById(result.id).first() }
        assertEquals(AnnounceStatus.LICENSE_INACTIVE.name, stored?.announceStatus)

        compose.onNodeWithText("Suscribirme por WhatsApp").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("wa.me", intent.data?.host)
    }

    companion object {
        private var stub: Process? = null
        private lateinit var url: String

        private fun licensePrefs(ctx: Context) =
            ctx.getSharedPreferences("valdavio_license", Context.MODE_PRIVATE)

        @BeforeClass
        @JvmStatic
        fun startStub() {
            val trust = File("target/license-stub-truststore.p12").absoluteFile
            val java = File(System.getProperty("java.home"), "bin/java").path
            val p = ProcessBuilder(
                java, "stubs/license-server/LicenseServerStub.java",
                "--port", "0", "--truststore", trust.path,
            ).redirectErrorStream(true).start()
            stub = p
            val out = p.inputStream.bufferedReader()
            val seen = StringBuilder()
            // Reads the child's combined output line by line until it prints LISTENING followed by
            // its URL. If the stream ends first, everything read so far goes into the error.
            while (true) {
                val line = out.readLine() ?: error("stand-in did not start:\n$seen")
                if (line.startsWith("LISTENING ")) {
                    url = line.removePrefix("LISTENING ").trim()
                    break
                }
                seen.appendLine(line)
            }
            // Keeps draining the rest of the output so the child cannot block on a full pipe.
            thread(isDaemon = true) { out.forEachLine { } }
            // The standard property, before any TLS use in this JVM; the app's code sets nothing.
            System.setProperty("javax.net.ssl.trustStore", trust.path)
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            // destroy is followed by waitFor so the process has ended before the class finishes.
            stub?.destroy()
            stub?.waitFor()
        }
    }
}
