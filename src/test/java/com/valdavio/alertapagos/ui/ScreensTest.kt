/*
 * Drives each screen job from home: the home status, the owner PIN, history filters and detail,
 * categories, CSV export and cleanup, bank apps and voice settings. A rule chain stores
 * onboardingDone before MainActivity starts, so every test opens on home. The kit is then built in
 * setUp and records clips and speech. The helpers work from the visible texts: they scroll to a
 * node when needed, click it and wait for the answer text. Stored results are read back from
 * app.settings, app.db and shared preferences.
 */
package com.valdavio.alertapagos.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valdavio.alertapagos.MainActivity
import com.valdavio.alertapagos.R
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.RawNotification
import com.valdavio.alertapagos.core.settings.AppSettings
import com.valdavio.alertapagos.core.settings.VoiceGender
import com.valdavio.alertapagos.service.ListenerState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Each screen job driven from MainActivity, on a start after onboarding. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * Not a rule by itself; it runs inside the chain below so its activity launches after the
     * settings write.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Writes the flag before the activity exists; without it MainActivity would open the welcome
     * screen and no home tile would be found.
     */
    private val onboarded = object : ExternalResource() {
        override fun before() =
            ApplicationProvider.getApplicationContext<ValdavioApp>().settings.update { it.copy(onboardingDone = true) }
    }
    /**
     * outerRule(onboarded) runs its before() first, then the compose rule launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(onboarded).around(compose)

    private lateinit var kit: ScreenTestKit
    /**
     * A getter rather than a field, so it reads kit only after setUp has assigned it.
     */
    private val app get() = kit.app

    @Before fun setUp() { kit = ScreenTestKit(compose) }

    private fun click(text: String) {
        // Screens that fit need no scrolling (and have no scroll parent).
        runCatching { compose.onNodeWithText(text).performScrollTo() }
        compose.onNodeWithText(text).performClick()
    }
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    private fun back() = compose.onNodeWithContentDescription("Volver").performClick()
    /**
     * Items of a lazy list are not composed until scrolled to, so the single scrollable container
     * is moved to the item before it is looked up; onNode fails if more than one container
     * matches.
     */
    private fun lazyClick(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }
    /**
     * Blocks the test thread on the DAO's suspend count.
     */
    private fun count() = runBlocking { app.db.movements().count() }

    /** Opens the owner menu from home, creating the PIN 1234. */
    private fun owner() {
        // With no PIN stored, "Configuración" opens the create form (see the PIN test), so this
        // helper expects a fresh start.
        click("Configuración")
        type("PIN", "1234"); type("Repite el PIN", "1234")
        click("Guardar PIN")
        // The owner menu title confirms the PIN was saved and the session unlocked.
        kit.waitFor("Configuración del propietario")
    }

    /** The simulator on the diagnostics screen, with its default Nequi transfer of $50.000. */
    private fun simulate(expected: String) {
        click("Diagnóstico")
        // The simulator button sits in a lazy list, so it needs lazyClick.
        lazyClick("Simular notificación")
        kit.waitFor(expected)
        // Returns to home so the next click finds the home tiles.
        back()
    }

    @Test
    fun homeShowsStatusVoiceTestAndTiles() {
        listOf("Servicio de detección", "Permiso de notificaciones", "Funciona con la app cerrada", "Aún no hay movimientos")
            .forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        click("Probar voz de Sofía")
        // The test phrase's spoken part, "de ochenta y cinco mil pesos.", follows its clip, which
        // must be the transfer-received one.
        kit.until("test phrase") { "de ochenta y cinco mil pesos." in kit.tts.spokenTextList }
        assertEquals(kit.clip(R.raw.sofia_transferencia_recibida), kit.played.first())
        click("Permisos")
        kit.waitFor("Estado de permisos")
    }

    @Test
    fun ownerPinIsCreatedChangedLockedAndLocksOutAfterFiveFailures() {
        click("Configuración")
        compose.onNodeWithText("Crea tu PIN de propietario").assertExists()
        type("PIN", "12"); type("Repite el PIN", "12"); click("Guardar PIN")
        // "12" has two digits, under the allowed 4 to 8.
        kit.waitFor("El PIN debe tener de 4 a 8 números.")
        type("PIN", "1234"); type("Repite el PIN", "1235"); click("Guardar PIN")
        kit.waitFor("Los PIN no coinciden.")
        // Only the repeat field is retyped; the PIN field still holds 1234.
        type("Repite el PIN", "1234"); click("Guardar PIN")
        kit.waitFor("Configuración del propietario")

        click("Cambiar PIN")
        type("Nuevo PIN", "5678"); type("Repite el PIN", "5678")
        compose.onNodeWithText("Guardar").performClick()
        kit.waitFor("PIN actualizado.")
        // Matches nodes that carry neither a Text nor a ContentDescription property.
        val unlabelled = SemanticsMatcher("unlabelled") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        // The lock button of the owner menu's top bar is its only button with neither text nor description.
        val lock = hasClickAction() and unlabelled and !hasAnyDescendant(!unlabelled)
        // Locking ends the owner session at once.
        compose.onNode(lock).performClick()
        assertFalse(OwnerSession.isUnlocked())

        fun enter(pin: String, answer: String) { type("PIN", pin); click("Entrar"); kit.waitFor(answer) }
        click("Configuración")
        // The PIN from before the change is refused, and the new one, 5678, opens the menu.
        enter("1234", "PIN incorrecto.")
        enter("5678", "Configuración del propietario")
        compose.onNode(lock).performClick()
        click("Configuración")
        // After five wrong PINs even the right one, 5678, gets "Demasiados intentos." and the
        // session stays locked.
        repeat(5) { enter("0000", "PIN incorrecto.") }
        enter("5678", "Demasiados intentos.")
        assertFalse(OwnerSession.isUnlocked())
        // Mode 0 is private; 0 is also the default when the key is missing.
        val lockedUntil = app.getSharedPreferences("valdavio_pin", 0).getLong("locked_until", 0)
        // Pins down how lockoutRemainingSec rounds: 900 short of the stored locked_until must
        // report 1 second.
        assertEquals(1L, app.pin.lockoutRemainingSec(lockedUntil - 900))
    }

    @Test
    fun simulatedMovementShowsInHistoryFiltersAndDetail() {
        // The simulator's default Nequi transfer of $50.000 is stored under Transferencias
        // recibidas.
        simulate("Guardado como Transferencias recibidas")
        compose.onNodeWithText("Ver detalle").assertExists()
        click("Historial (1)")
        kit.waitFor("1 movimientos")
        // An incoming transfer is hidden by "Salidas" and shown again by "Entradas".
        compose.onNodeWithText("Salidas").performClick()
        kit.waitFor("No hay movimientos con estos filtros.")
        compose.onNodeWithText("Entradas").performClick()
        kit.waitFor("1 movimientos")
        compose.onNodeWithText("Fecha").performClick()
        // The movement was posted today, so "Ayer" leaves 0.
        compose.onNodeWithText("Ayer").performClick()
        kit.waitFor("0 movimientos")
        // The date chip's label becomes "Fecha: Ayer"; clicking it reopens the choices, and "Hoy"
        // brings the movement back.
        compose.onNodeWithText("Fecha: Ayer").performClick()
        compose.onNodeWithText("Hoy").performClick()
        compose.onNodeWithText("Banco").performClick()
        compose.onNodeWithText("Nequi").performClick()
        kit.waitFor("1 movimientos")

        // Clicking the row's category text opens the movement's detail.
        compose.onNodeWithText("Transferencias recibidas").performClick()
        kit.waitFor("Detalle del movimiento")
        compose.onNodeWithText("SIMULADO").assertExists()
        click("Copiar texto para enviar como ejemplo")
        kit.waitFor("Copiado: pégalo en un mensaje")
        // Reads the first item of the primary clip set by the copy button.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, "Texto: Recibiste \$50.000 de una transferencia de JUAN PEREZ." in clip)
        // Speech already on the list is skipped, so only a phrase said after "Repetir anuncio"
        // counts.
        val before = kit.tts.spokenTextList.size
        click("Repetir anuncio")
        // "cincuenta mil pesos" is the spoken form of the simulated $50.000.
        kit.until("repeat") { kit.tts.spokenTextList.drop(before).any { "cincuenta mil pesos" in it } }
    }

    @Test
    fun categorySwitchedOffIsNoLongerStored() {
        owner()
        click("Categorías de movimientos")
        kit.waitFor("Detectar y guardar")
        // The first "Probar" plays the transfer-received clip, so the first row is that category.
        compose.onAllNodesWithContentDescription("Probar")[0].performClick()
        kit.until("category phrase") { kit.played.isNotEmpty() }
        assertEquals(kit.clip(R.raw.sofia_transferencia_recibida), kit.played.first())
        // The first switch turns off TRANSFER_RECEIVED and the change is saved at once.
        compose.onAllNodesWithText("Detectar y guardar")[0].performClick()
        assertFalse(app.settings.current.category(Category.TRANSFER_RECEIVED).enabled)
        // Two backs lead from categories through the owner menu to home, where the Diagnóstico
        // tile is.
        back(); back()
        simulate("Ignorado: Categoría desactivada")
        // An ignored notification leaves no movement in the database.
        assertEquals(0, count())
    }

    @Test
    fun ownerMenuExportsCsvDeletesSimulatedAndResetsPreferences() {
        // Values other than the defaults, so the reset further down has something to undo.
        app.settings.update { it.copy(announcementsEnabled = false, volume = 40) }
        // Gives two movements from the same Nequi package: the simulated one says $10.000 and the
        // other says $20.000. ids holds the simulated one first.
        val ids = listOf(true, false).map { simulated ->
            val raw = RawNotification("com.nequi.MobileApp", "Nequi", "Recibiste \$${if (simulated) 1 else 2}0.000 de JUAN.",
                postedAt = System.currentTimeMillis(), notificationKey = "k$simulated")
            runBlocking { app.processor.process(raw, simulated, "nequi") }
            // Takes the flow's first emission and picks the movement with the matching flag.
            runBlocking { app.db.movements().observeAll().first() }.first { it.isSimulated == simulated }.id
        }
        owner()
        click("Exportar historial (CSV)")
        var sent: Intent? = null
        // The start's own notification-permission request comes first.
        kit.until("share intent") { sent = shadowOf(app).nextStartedActivity; sent?.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val csv = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Checks the header start, both ids in quotes, and the simulated $10.000 written as
        // "10000.00".
        assertTrue(csv, csv.startsWith("id,fecha_ms,banco") && ids.all { "\"$it\"" in csv } && "\"10000.00\"" in csv)

        click("Borrar movimientos simulados")
        // "Borrar" is the confirm button of the dialog that follows.
        compose.onNodeWithText("Borrar").performClick()
        kit.until("simulated deleted") { count() == 1 }
        // ids[1] is the movement that was not simulated, and it is the only one left.
        assertEquals(ids[1], runBlocking { app.db.movements().observeAll().first() }.single().id)

        click("Restablecer preferencias")
        compose.onNodeWithText("Restablecer").performClick()
        kit.waitFor("Preferencias restablecidas.")
        // The reset restores the defaults but keeps onboardingDone; the PIN and the remaining
        // movement are not touched.
        assertEquals(AppSettings(onboardingDone = true), app.settings.current)
        assertTrue(app.pin.hasPin)
        assertEquals(1, count())
    }

    @Test
    fun banksScreenSwitchesBanksAndAuthorizesAndRemovesApps() {
        // Marks a package as seen by the listener, so the banks screen offers it with "Usar".
        ListenerState.onSeen("com.otro.banco", System.currentTimeMillis())
        owner()
        click("Aplicaciones bancarias")
        kit.waitFor("Bancos con análisis propio")
        // The first switch is Nequi's, and turning it off removes "nequi" from enabledBanks.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertFalse("nequi" in app.settings.current.enabledBanks)

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Agregar otra app"))
        type("Nombre del paquete, ej. com.banco.ejemplo", "com.banco.ejemplo")
        // Index 0 picks the first node whose whole text is "Agregar".
        compose.onAllNodesWithText("Agregar")[0].performClick()
        // A custom app added by package alone is named after its package.
        assertEquals(mapOf("com.banco.ejemplo" to "com.banco.ejemplo"), app.settings.current.customApps)
        compose.onNodeWithContentDescription("Quitar").performClick()
        assertTrue(app.settings.current.customApps.isEmpty())

        compose.onAllNodesWithText("Usar")[0].performClick()
        assertEquals(setOf("com.otro.banco"), app.settings.current.customApps.keys)
        // Once added through "Usar", the seen package passes the processor's authorization.
        assertTrue(app.processor.isAuthorizedPackage("com.otro.banco"))
    }

    @Test
    fun voiceScreenTogglesSettingsAndPlaysPhrases() {
        owner()
        click("Voz y anuncios")
        kit.waitFor("Anuncios de voz activados")
        // Each click flips one setting: announcements off, bank name off, brief mode, the male
        // voice, and quiet hours on.
        compose.onNodeWithText("Anuncios de voz activados").performClick()
        compose.onNodeWithText("Decir el nombre del banco").performClick()
        compose.onNodeWithText("Breve").performClick()
        lazyClick(VoiceGender.MALE.label)
        lazyClick("No anunciar en este horario (sí se guarda)")
        // All five changes are saved at once; no save button is involved.
        with(app.settings.current) {
            assertFalse(announcementsEnabled); assertFalse(sayBankName); assertTrue(quietHoursEnabled)
            assertEquals(VoiceGender.MALE, voiceGender); assertEquals("BRIEF", mode.name)
        }
        // Scrolls to Mateo's sample phrase, whose first "Reproducir" plays the male welcome clip.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Hola, soy Mateo", substring = true))
        compose.onAllNodesWithContentDescription("Reproducir")[0].performClick()
        kit.until("male welcome clip") { kit.played.isNotEmpty() }
        assertEquals(kit.clip(R.raw.sofia_bienvenida_m), kit.played.first())
    }
}
