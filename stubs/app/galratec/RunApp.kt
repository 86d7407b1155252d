/*
 * Launcher (stand-in for a device): starts the panel and relay stand-ins on 127.0.0.1, boots
 * GalratecApp and MainActivity under Robolectric (a phone, or a TV with -Dgalratec.tv=true), can
 * play a few steps given in -Dgalratec.steps, prints the texts on screen and writes a PNG.
 * Run: see README.md.
 */
package app.galratec

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL
import java.time.Duration
import kotlin.system.exitProcess

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val tv = System.getProperty("galratec.tv") == "true"
        val result = JUnitCore.runClasses(if (tv) TvLauncher::class.java else PhoneLauncher::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Boots the app with the stand-ins running, plays the steps, prints the screen's texts, saves a PNG. */
abstract class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        KeyStoreStandIn.install()
        val panel = PanelStandIn.start(URL(BuildConfig.PANEL_URL).port.takeIf { it > 0 } ?: 0)
        val relay = RelayStandIn.start()
        try {
            println("panel stand-in: ${panel.url()}")
            settle(2)
            for (step in System.getProperty("galratec.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                println("step: $step")
                when (verb) {
                    // type:N=VALUE puts VALUE into the Nth text field on screen (from 0).
                    "type" -> rule.onAllNodes(hasSetTextAction())[arg.substringBefore('=').toInt()]
                        .performTextReplacement(arg.substringAfter('='))
                    "click" -> rule.onAllNodesWithText(arg).onFirst().performSemanticsAction(SemanticsActions.OnClick)
                    "long" -> rule.onAllNodesWithText(arg).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
                    "wait" -> settle(arg.toLong())
                    else -> error("unknown step $step")
                }
                settle(1)
            }
            println("--- texts on screen ---")
            // Every window's texts (a dialog is a window of its own); the picture is of the activity's.
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println(it) }
            val out = File(System.getProperty("galratec.screenshot", "target/screenshots/app.png"))
            out.parentFile?.mkdirs()
            out.outputStream().use {
                rule.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("screenshot: ${out.absolutePath}")
        } finally {
            relay.stop()
            panel.stop()
        }
    }

    /** Lets the app and its background work run for [seconds], a tenth of a second at a time. */
    private fun settle(seconds: Long) {
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Host.pump(rule.activity)
        }
        rule.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" },
        ) + node.children.flatMap { texts(it) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class PhoneLauncher : Launcher()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [ShadowTvUiMode::class])
class TvLauncher : Launcher()
