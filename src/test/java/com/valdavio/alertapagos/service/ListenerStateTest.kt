/*
 * Tests how BankNotificationListener feeds ListenerState. The connect and disconnect callbacks
 * change what the home screen says, the Reconnect button rebinds the listener component, and each
 * posted notification updates the last-seen time and the list of recent packages. The listener is
 * created with Robolectric, and its callbacks are called directly instead of by the system.
 */
package com.valdavio.alertapagos.service

import android.app.Notification
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valdavio.alertapagos.MainActivity
import com.valdavio.alertapagos.ValdavioApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenerStateTest {

    @get:Rule val compose = createEmptyComposeRule()
    private val app: ValdavioApp = ApplicationProvider.getApplicationContext()

    /**
     * Only the package and the post time vary; the notification content is the same for every
     * call.
     */
    private fun posted(pkg: String, at: Long) = StatusBarNotification(
        pkg, pkg, 1, null, 10_001, 0, Notification.Builder(app, "x").setContentTitle("Hola").build(),
        Process.myUserHandle(), null, at,
    )

    @Test
    fun connectAndDisconnectReachHomeAndTheReconnectButtonRebindsTheListener() {
        val component = ComponentName(app, BankNotificationListener::class.java)
        // Listing the component in enabled_notification_listeners makes access count as granted,
        // so a disconnect shows the authorised-but-waiting text.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component.flattenToString())
        app.settings.update { it.copy(onboardingDone = true, keepAlive = false) }
        // The flag is set to false before launch so the home screen's change can come only from
        // onListenerConnected.
        ListenerState.connected.value = false
        val listener = Robolectric.setupService(BankNotificationListener::class.java)

        ActivityScenario.launch(MainActivity::class.java).use {
            listener.onListenerConnected()
            compose.onNodeWithText("Estoy escuchando tus apps bancarias").assertExists()
            compose.onNodeWithText("Activo").assertExists()

            listener.onListenerDisconnected()
            compose.onNodeWithText("Autorizado, esperando conexión").assertExists()
            compose.onNodeWithText("Reconectar").performScrollTo().performClick()
            // The listener component was switched off and on again.
            assertEquals(
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.packageManager.getComponentEnabledSetting(component),
            )
        }
    }

    @Test
    fun notificationsSeenFeedTheRecentNotifiersMostRecentFirst() {
        val listener = Robolectric.setupService(BankNotificationListener::class.java)
        listener.onNotificationPosted(posted("com.example.chat", 1_000))
        listener.onNotificationPosted(posted("com.example.tienda", 2_000))
        listener.onNotificationPosted(posted("com.example.chat", 3_000))

        // lastSeenAt follows the newest post time.
        assertEquals(3_000L, ListenerState.lastSeenAt.value)
        // The chat package appears only once, with its later time, ahead of tienda; take(2)
        // compares only the two leading entries.
        assertEquals(
            listOf("com.example.chat" to 3_000L, "com.example.tienda" to 2_000L),
            ListenerState.recentPackages.value.take(2),
        )
    }
}
