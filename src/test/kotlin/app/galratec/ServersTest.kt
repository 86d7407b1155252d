/*
 * Exercises the Servers page as the root account. It covers probe pings, region chips, and adding
 * a server from a share code that is either typed into the dialog or posted to the dialog's LAN
 * page. It also covers renaming and removing an own server, keeping own servers across sign-out,
 * and the ranking on the Tests page. Share codes are built from the fourth entry of
 * stubs/panel-data.json plus an invite string. Every test starts signed in on the Servers page.
 */
package app.galratec

import android.util.Base64
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Servers as an admin (who may add their own): probes, groups, add by code, edit, Tests page. */
class ServersTest : AppTest() {
    /**
     * getJSONObject(3) is the fourth server in the data file; its address and keys are read from
     * it.
     */
    private val home = JSONObject(File("stubs/panel-data.json").readText()).getJSONArray("servers").getJSONObject(3)

    /**
     * Besides the fields a code needs, this code carries doctorKey and drops Base64 padding, so
     * codes without padding are exercised here.
     */
    private fun code(invite: String) = "galratec1:" + Base64.encodeToString(
        JSONObject().put("address", home.getString("address")).put("publicKey", home.getString("public_key"))
            .put("name", "Home relay").put("doctorKey", home.getString("doctor_key")).put("invite", invite)
            .toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Before
    fun admin() {
        signIn("root", "root-pass-2024", "314159")
        click("Servers")
    }

    @Test
    fun probesShowAndGroupChipsNarrowTheList() {
        // Waits until panel-1's probe is online, so its ping exists before the "ms" text is
        // checked.
        until { Connection.probes.value["panel-1"]?.online == true }
        settle()
        assertTrue(shows("${Connection.probes.value["panel-1"]!!.pingMs!!.toInt()} ms"))
        assertTrue(shows("Ashburn"))
        click("Europe")
        assertFalse(shows("Ashburn"))
        assertTrue(shows("Amsterdam"))
    }

    @Test
    fun codePastedOrPostedAddsAServerAndABadCodeSaysWhy() {
        click("Add server with share code")
        type(0, "not a code")
        click("Add")
        assertTrue(shows("That isn't a Galratec connection or share code."))
        // The dialog's LAN page, reached on this machine's loopback at the port it shows.
        val url = rule.onAllNodesWithText("http://", substring = true).onFirst().fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        // The port is the one the dialog's LAN page listens on, taken from the URL the dialog
        // shows.
        val port = URL(url).port
        // Garbage gets 400 and leaves the dialog open; a valid code then gets 200 and a page
        // containing "Added".
        assertEquals(400, post(port, "garbage").first)
        val (status, page) = post(port, code("q6oNtOQGsPzS27ZH"))
        assertEquals(200, status)
        assertTrue(page.contains("Added"))
        until { Store.servers.value.any { it.name == "Home relay" } }
        settle()
        assertTrue(shows("Home relay"))
        // Once the dialog has closed, the connection fails, post throws, and runCatching turns
        // that into null.
        assertNull(runCatching { post(port, "x") }.getOrNull())   // the dialog closed: the page is gone
    }

    @Test
    fun longPressRenamesAndRemovesAnOwnServer() {
        Store.addFromCode(code("qU4NCfmaFwlvGjif"))
        settle()
        // A long press on an own server opens its edit dialog, where field 0 holds the name.
        click("Home relay", long = true)
        type(0, "Lounge")
        click("Save")
        assertTrue(shows("Lounge"))
        click("Lounge", long = true)
        click("Remove")
        click("Really remove")
        assertFalse(Store.servers.value.any { it.name == "Lounge" })
    }

    @Test
    fun signingOutKeepsOwnServersAndDropsThePanels() {
        Store.addFromCode(code("qU4NCfmaFwlvGjif"))
        click("Account")
        click("Sign out")
        // After sign-out only own servers remain; the panel's servers are dropped.
        assertEquals(listOf("Home relay"), Store.servers.value.map { it.name })
    }

    @Test
    fun testsPageRanksServersByMeasuredPing() {
        click("Test")
        click("Run test")
        until(15.0) { shows("Run again") }
        val names = listOf("Frankfurt", "Amsterdam", "Ashburn")
        // Takes the top edge of the last node with each name. The list equals its sorted form only
        // if the three appear top to bottom in the order Frankfurt, Amsterdam, Ashburn.
        val tops = names.map { n -> rule.onAllNodesWithText(n).fetchSemanticsNodes().last().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assertTrue(shows("ms · A+ for gaming · Frankfurt"))
    }

    private fun post(port: Int, code: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(("code=" + URLEncoder.encode(code, "UTF-8")).toByteArray()) }
        // A status of 400 or above carries its body in errorStream, so the body is read from there
        // and both status and page are returned.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to body
    }
}
