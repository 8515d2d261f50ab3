/*
 * Checks the keep-alive foreground service from both sides. The switch on the permissions screen
 * must record the setting and ask Android to start or stop SofiaKeepAliveService. The service
 * itself must go foreground when it is enabled and stop itself when the setting is off.
 * Robolectric only records start and stop requests, so each test builds the service and calls
 * onStartCommand by hand.
 */
package com.valdavio.alertapagos.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valdavio.alertapagos.MainActivity
import com.valdavio.alertapagos.ValdavioApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {

    @get:Rule val compose = createEmptyComposeRule()
    private val app: ValdavioApp = ApplicationProvider.getApplicationContext()
    private val switch = "Mantener a Sofía activa (recomendado)"

    @Test
    fun switchStartsAndStopsTheForegroundService() {
        app.settings.update { it.copy(onboardingDone = true, keepAlive = false) }
        val intent = Intent(app, MainActivity::class.java).putExtra("route", "permissions")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            // Drops any service starts recorded during launch, so the next one read is the one the
            // switch makes.
            shadowOf(app).clearStartedServices()

            compose.onNodeWithText(switch).performScrollTo().performClick()
            compose.waitForIdle()
            assertTrue(app.settings.current.keepAlive)
            val started = shadowOf(app).nextStartedService
            assertEquals(SofiaKeepAliveService::class.java.name, started.component?.className)

            // Android runs the service it was asked for.
            val controller = Robolectric.buildService(SofiaKeepAliveService::class.java, started).create()
            // START_STICKY asks Android to recreate the service if it is killed; flags 0 and start
            // id 1 stand for a first delivery.
            assertEquals(Service.START_STICKY, controller.get().onStartCommand(started, 0, 1))
            val shown = shadowOf(controller.get()).lastForegroundNotification
            assertTrue(shown.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Sofía está escuchando"))
            // The flag is checked after onStartCommand, and the screen's status text below must
            // follow it.
            assertTrue(SofiaKeepAliveService.running.value)
            compose.onNodeWithText("Activo (aviso permanente silencioso)").assertExists()

            compose.onNodeWithText(switch).performScrollTo().performClick()
            compose.waitForIdle()
            assertFalse(app.settings.current.keepAlive)
            assertEquals(SofiaKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            // Robolectric records the stop without running it, so destroy is called to end the
            // service, and the flag must drop with it.
            controller.destroy()
            assertFalse(SofiaKeepAliveService.running.value)
        }
    }

    @Test
    fun switchedOffItIsNotStartedAndALateStartStopsItself() {
        app.settings.update { it.copy(keepAlive = false) }
        shadowOf(app).clearStartedServices()
        // While keepAlive is off, start returns false and records no start.
        assertFalse(SofiaKeepAliveService.start(app, "prueba"))
        assertNull(shadowOf(app).nextStartedService)

        // A start already on its way (or a system restart) must still go foreground, then stop.
        val service = Robolectric.buildService(SofiaKeepAliveService::class.java).create().get()
        // A null intent is what Android passes when it restarts a sticky service; START_NOT_STICKY
        // keeps the service from coming back.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
