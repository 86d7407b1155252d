package app.galratec

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/** The panel, relay and key store stand-ins, started before the app's activity and stopped after. */
class StandIns : ExternalResource() {
    lateinit var panel: PanelStandIn
    lateinit var relay: RelayStandIn

    override fun before() {
        KeyStoreStandIn.install()
        panel = PanelStandIn.start(URL(BuildConfig.PANEL_URL).port)
        relay = RelayStandIn.start()
    }

    override fun after() {
        if (Native.isActive()) Native.disconnect()
        relay.stop()
        panel.stop()
    }
}

/** The app as a person uses it: MainActivity with the stand-ins running and Android's host parts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val panel get() = standIns.panel

    /** Lets the app, its service and the stand-ins run for [seconds], a tenth at a time. */
    fun settle(seconds: Double = 0.5) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            Host.pump(rule.activity)
        }
        rule.waitForIdle()
    }

    /** Settles until [condition] holds, failing after [seconds]. */
    fun until(seconds: Double = 10.0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; on screen: " + onScreen() }
            settle(0.1)
        }
    }

    /** The texts on screen, for failure messages. */
    fun onScreen(): String = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.joinToString(" | ")

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { texts(it) }

    /** Clicks (or long-clicks) the control showing [text], through its semantics action. */
    fun click(text: String, long: Boolean = false) {
        rule.onAllNodesWithText(text).onFirst()
            .performSemanticsAction(if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick)
        settle()
    }

    /** Flips the switch on the row labelled [label] (the text-less control beside it). */
    fun flip(label: String) {
        val row = rule.onAllNodesWithText(label).onFirst().fetchSemanticsNode().positionInRoot.y
        val switches = rule.onAllNodes(hasClickAction())
        val i = switches.fetchSemanticsNodes().indexOfFirst {
            SemanticsProperties.Text !in it.config && it.positionInRoot.y in row - 20f..row + 60f
        }
        switches[i].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Types [text] into the [index]th text field on screen. */
    fun type(index: Int, text: String) {
        check(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index) { "no field $index; on screen: " + onScreen() }
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun signIn(user: String = "alice", password: String = "alice-pass-2024", code: String = "") {
        type(1, user)
        type(2, password)
        type(3, code)
        click("Sign in")
        until { Store.account.value != null && Store.servers.value.isNotEmpty() }
        settle()
    }
}
