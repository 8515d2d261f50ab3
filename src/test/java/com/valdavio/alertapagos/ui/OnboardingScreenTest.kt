/*
 * Drives MainActivity through a first start and then a second one, with ScreenTestKit recording
 * what is played. The welcome screen's privacy line and its listen button come first. Then
 * "Continuar" marks onboarding done and opens the permissions screen on top of home. After the
 * activity is closed and launched again, home opens directly and the welcome button is gone.
 */
package com.valdavio.alertapagos.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valdavio.alertapagos.MainActivity
import com.valdavio.alertapagos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingScreenTest {
    /**
     * Launches MainActivity before each test, so the kit below finds the activity and app already
     * running.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartWelcomesThenPermissionsOverHomeAndLaterStartsOpenHome() {
        val kit = ScreenTestKit(compose)
        compose.onNodeWithText("Nunca pide claves bancarias", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Escuchar a Sofía").performClick()
        // The clip is opened on the main looper, so the check waits for the first recorded clip
        // before comparing.
        kit.until("welcome clip") { kit.played.isNotEmpty() }
        assertEquals(listOf(kit.clip(R.raw.sofia_bienvenida)), kit.played)
        // Listening alone does not finish onboarding; only "Continuar" sets the flag.
        assertFalse(kit.app.settings.current.onboardingDone)

        compose.onNodeWithText("Continuar").performClick()
        assertTrue(kit.app.settings.current.onboardingDone)
        compose.onNodeWithText("Estado de permisos").assertIsDisplayed()
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Probar voz de Sofía").assertExists()

        // The first scenario is closed before a new one starts, so the relaunch reads the
        // onboardingDone flag saved on the second step.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Probar voz de Sofía").assertExists()
            assertFalse(kit.shows("Escuchar a Sofía"))
        }
    }
}
