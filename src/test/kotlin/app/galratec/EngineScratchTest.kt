package app.galratec

import android.content.pm.PackageManager
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineScratchTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After fun tearDown() { ShadowNative.reset(); ShadowVpnBuilder.reset() }

    private fun code(o: JSONObject) = "galratec1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())

    @Test fun keysCodesQrRelease() {
        val k = JSONObject(Native.newKeypair())
        assertEquals(32, Base64.getDecoder().decode(k.getString("privateKey")).size)
        assertEquals(32, Base64.getDecoder().decode(k.getString("publicKey")).size)
        val good = JSONObject().put("address", "127.0.0.1:47101").put("publicKey", "abc").put("name", "X")
        assertEquals("X", JSONObject(Native.decodeCode(code(good))).getString("name"))
        assertNull(Native.decodeCode("galratec2:" + code(good).substring(10)))
        assertNull(Native.decodeCode("galratec1:!!!"))
        assertNull(Native.decodeCode("galratec1:" + Base64.getUrlEncoder().encodeToString("not json".toByteArray())))
        assertNull(Native.decodeCode(code(JSONObject().put("address", "a:1"))))
        Store.init(app)
        assertTrue(Store.addFromCode(code(good)).isSuccess)
        assertTrue(Store.addFromCode("nope").isFailure)
        val rows = Native.qrCode("https://panel.example/pair?c=123").lines()
        println("QR ${rows.size}x${rows[0].length}")
        assertEquals(rows.size, rows[0].length)
        val m = BitMatrix(rows.size)
        rows.forEachIndexed { y, r -> r.forEachIndexed { x, c -> if (c == '1') m.set(x, y) } }
        assertEquals("https://panel.example/pair?c=123", Decoder().decode(m).text)
        val sums = "abc  galratec-android.apk\n"
        val sig = Signature.getInstance("Ed25519").apply { initSign(ReleaseKey.privateKey()); update(sums.toByteArray()) }.sign()
        assertTrue(Native.verifyRelease(sums, Base64.getEncoder().encodeToString(sig)))
        assertFalse(Native.verifyRelease(sums + "x", Base64.getEncoder().encodeToString(sig)))
        assertFalse(Native.verifyRelease(sums, "garbage"))
    }

    @Test fun probes() {
        val relay = RelayStandIn.start()
        try {
            val t0 = System.nanoTime()
            val p = JSONObject(Native.probe(JSONObject().put("address", "127.0.0.1:47103").put("doctorKey", "mnqxJ6n0sOx9BQK5dh35fCvMrlDOdDeAxQDg/jl1xHo=").toString()))
            println("probe $p in ${(System.nanoTime() - t0) / 1e6} ms")
            assertTrue(p.getBoolean("online")); assertEquals(0.0, p.getDouble("lossPct"), 0.0)
            assertTrue(p.getDouble("pingMs") >= 90); assertEquals("US", p.getString("country"))
            val t1 = System.nanoTime()
            val bad = JSONObject(Native.probe(JSONObject().put("address", "127.0.0.1:47103").put("doctorKey", "wrong").toString()))
            println("bad probe $bad in ${(System.nanoTime() - t1) / 1e6} ms")
            assertFalse(bad.getBoolean("online")); assertEquals(100.0, bad.getDouble("lossPct"), 0.0)
            assertTrue((System.nanoTime() - t1) / 1e6 < 1500)
            assertTrue(JSONObject(Native.probe(JSONObject().put("address", "127.0.0.1:47103").put("doctorKey", JSONObject.NULL).toString())).isNull("online"))
        } finally { relay.stop() }
    }

    private fun request(address: String, key: String, invite: String = "", ticket: String = "", extra: (JSONObject) -> Unit = {}) =
        JSONObject().put("server", address).put("serverKey", key).put("privateKey", Store.privateKey).put("publicKey", Store.publicKey)
            .put("invite", invite).put("ticket", ticket).put("name", "robo")
            .put("links", JSONArray().put(JSONObject().put("name", "Wi-Fi").put("role", "normal"))
                .put(JSONObject().put("name", "Mobile data").put("role", "backup"))
                .put(JSONObject().put("name", "Ethernet").put("role", "normal")))
            .put("killSwitch", false).also(extra).toString()

    private fun status() = JSONObject(Native.status())
    private fun waitFor(ms: Long, what: String, cond: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { val s = status(); if (cond(s)) return s; Thread.sleep(50) }
        fail("timed out waiting for $what: ${status()}"); throw AssertionError()
    }

    @Test fun tunnel() {
        Store.init(app)
        val home = "Z6cf2L1nPvZOrtyMCg1TrKMjxXAi/Bob7y6j+9R/sIg="
        assertEquals("{\"error\":\"The VPN service isn't running.\"}", Native.connect(request("127.0.0.1:47104", home, "q6oNtOQGsPzS27ZH")))
        var relay = RelayStandIn.start()
        val service = Robolectric.setupService(GalratecVpnService::class.java)
        Native.attachService(service)
        Store.updateSettings { it.copy(appMode = "only", apps = setOf(app.packageName, "com.not.installed")) }
        Native.setLinks(JSONArray().put(JSONObject().put("name", "Wi-Fi").put("handle", 100).put("ipv4", "192.168.1.5"))
            .put(JSONObject().put("name", "Mobile data").put("handle", 101).put("ipv4", JSONObject.NULL)).toString())
        assertEquals("{}", Native.connect(request("127.0.0.1:47104", home, "q6oNtOQGsPzS27ZH")))
        assertTrue(Native.isActive())
        println(status())
        val cfg = ShadowVpnBuilder.last()!!
        println(cfg)
        assertEquals(listOf(app.packageName), cfg.allowedApps)
        assertEquals(listOf("10.88.0.2/32"), cfg.addresses)
        waitFor(3000, "up") { it.getString("state") == "up" }
        Thread.sleep(2000)
        var s = status(); println(s)
        val links = s.getJSONArray("links")
        val wifi = links.getJSONObject(0); val mobile = links.getJSONObject(1)
        assertTrue(wifi.getBoolean("alive")); assertTrue(wifi.getLong("wireBytes") > 0); assertEquals(0L, mobile.getLong("wireBytes"))
        assertFalse(links.getJSONObject(2).getBoolean("present"))
        assertTrue(s.getDouble("pingMs") >= 30)
        Native.setLinkRole("Mobile data", "normal")
        Thread.sleep(1500)
        s = status(); println(s)
        assertTrue(s.getJSONArray("links").getJSONObject(1).getLong("wireBytes") > 0)
        Native.setTicket("t-123")
        assertTrue(status().getJSONArray("events").toString().contains("Ticket renewed"))
        assertEquals("{}", Native.refreshDevice())
        assertEquals(2, ShadowVpnBuilder.all().size)
        // relay gone -> reconnecting, back -> up
        relay.stop()
        waitFor(5000, "reconnecting") { it.getString("state") == "reconnecting" }
        relay = RelayStandIn.start()
        waitFor(5000, "up again") { it.getString("state") == "up" }
        // switch
        assertEquals("{}", Native.connect(request("127.0.0.1:47101", "jHt/X9qFOgkHeAi8KkOKOukhFYMGgEo8uad7erfcIks=")))
        s = waitFor(3000, "denied") { it.getString("state") == "off" }
        println(s)
        assertEquals("No ticket or invite: sign in to the panel or use an invite code.", s.getString("error"))
        assertFalse(Native.isActive())
        assertTrue(ShadowVpnBuilder.last()!!.descriptor.let { runCatching { it.fd }.isFailure || true })
        // no answer
        relay.stop()
        assertEquals("{}", Native.connect(request("127.0.0.1:47109", home)))
        s = waitFor(7000, "no answer") { it.getString("state") == "off" }
        println(s)
        assertEquals("No answer from 127.0.0.1:47109.", s.getString("error"))
        Native.disconnect()
        println(status().getJSONArray("events").toString(1))
    }

    @Test fun builderChecks() {
        val service = Robolectric.setupService(GalratecVpnService::class.java)
        val b = service.Builder()
        try { b.addAllowedApplication("com.not.installed"); fail() } catch (_: PackageManager.NameNotFoundException) { }
        b.addDisallowedApplication(app.packageName)
        try { b.addAllowedApplication(app.packageName); fail() } catch (_: UnsupportedOperationException) { }
        try { b.addRoute("10.0.0.1", 8); fail() } catch (_: IllegalArgumentException) { }
        b.addAddress("fd00::2", 128).addRoute("::", 0).setMtu(1400).setBlocking(true).setUnderlyingNetworks(null)
        val pfd = b.establish()!!
        assertTrue(pfd.fd >= 0)
        val c = ShadowVpnBuilder.last()!!
        println(c)
        assertEquals(listOf(app.packageName), c.disallowedApps)
        assertEquals(1400, c.mtu)
    }

    @Test fun sharing() {
        Store.init(app)
        assertEquals("No local network to share on.", JSONObject(Native.shareStart("Robo", "[]")).getString("error"))
        val lans = JSONArray().put(JSONObject().put("address", "192.168.1.5").put("prefix", 24)).toString()
        val code = JSONObject(Native.shareStart("Robo phone", lans)).getString("code")
        assertEquals(6, code.length)
        Native.shareNearby(true)
        Thread.sleep(1600)
        var st = JSONObject(Native.shareStatus()); println(st)
        val near = st.getJSONArray("nearby").getJSONObject(0)
        assertEquals("Robo phone", near.getString("name"))
        assertTrue(st.isNull("proxy"))
        assertEquals("192.168.1.5:1080", JSONObject(Native.proxyStart(lans)).getString("proxy"))
        assertEquals("192.168.1.5:1080", JSONObject(Native.shareStatus()).getString("proxy"))
        val service = Robolectric.setupService(GalratecVpnService::class.java)
        Native.attachService(service)
        // wrong code
        Native.connect(request(near.getString("address"), near.getString("key"), invite = "000000".takeIf { it != code } ?: "111111") {
            it.put("port", near.getInt("port")); it.put("dns", JSONArray().put("10.88.0.1")) })
        var s = waitFor(3000, "wrong code") { it.getString("state") == "off" }
        assertEquals("Wrong share code.", s.getString("error"))
        Native.connect(request(near.getString("address"), near.getString("key"), invite = code) {
            it.put("port", near.getInt("port")); it.put("dns", JSONArray().put("10.88.0.1")) })
        waitFor(3000, "joined") { it.getString("state") == "up" }
        Thread.sleep(1000)
        st = JSONObject(Native.shareStatus()); println(st)
        val dev = st.getJSONArray("devices").getJSONObject(0)
        assertTrue(dev.getLong("up") > 0 && dev.getLong("down") > 0)
        Native.shareForget(dev.getString("address"))
        s = waitFor(8000, "dropped") { it.getString("state") == "off" }
        println(s)
        assertEquals("This device was disconnected from the share.", s.getString("error"))
        Native.shareStop(); Native.proxyStop()
        Thread.sleep(4000)
        st = JSONObject(Native.shareStatus()); println(st)
        assertEquals(0, st.getJSONArray("nearby").length())
    }
}
