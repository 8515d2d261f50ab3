package com.valdavio.alertapagos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host here, Robolectric (not a test: surefire runs it only when named):
 * launches MainActivity as Android's launcher does, with the optional "route" extra taken from
 * -Droute=…, saves a PNG of what shows to target/screens/ and prints the texts on screen. With
 * -Dtaps="A|B", it then taps the element showing (or described by) each text in turn, as a user would, and shows
 * the screen after each tap. An entry "Label=value" types value into the text field that shows Label.
 *   mvn -B test -Dtest=StartApp [-Droute=history] [-Dtaps="Continuar|Historial|PIN=1234"]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val route = System.getProperty("route")?.takeIf { it.isNotBlank() }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        route?.let { intent.putExtra("route", it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            show(scenario, route ?: "start")
            System.getProperty("taps").orEmpty().split('|').filter { it.isNotBlank() }
                .forEachIndexed { i, entry ->
                    // "Label=value" types value into the text field that shows Label; others are taps.
                    val text = entry.substringBefore('=')
                    val shown = hasText(text, substring = true) or hasContentDescription(text, substring = true)
                    val matcher = if ('=' in entry) hasSetTextAction() and shown else shown
                    // A lazy list composes only what shows: scroll it to the element first.
                    if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
                        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
                    }
                    val node = compose.onAllNodes(matcher).onFirst()
                    runCatching { node.performScrollTo() }
                    if ('=' in entry) node.performTextReplacement(entry.substringAfter('=')) else node.performClick()
                    show(scenario, "tap${i + 1}")
                }
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        // What a tap starts on a background thread (a server call) shows once it ends: wait until the
        // coroutine workers have been still for a few checks (at most 15 s), then for the screen.
        var still = 0
        runCatching {
            compose.waitUntil(15_000) {
                Thread.sleep(50)
                val busy = Thread.getAllStackTraces().keys
                    .any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
                still = if (busy) 0 else still + 1
                still >= 3
            }
        }
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved: ${file.path}")
        }
        println("Texts on screen ($name):")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
        node.children.forEach { printTexts(it) }
    }
}
