package app.galratec

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.security.spec.NamedParameterSpec
import java.math.BigInteger
import java.util.Base64
import javax.crypto.KeyAgreement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's members answer from their input, failures included. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @After
    fun after() = ShadowNative.reset()

    private fun b64url(o: Any) = Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())

    /** X25519 shared secret of a raw base64 private key and a raw base64 public key. */
    private fun agree(priv: String, pub: String): ByteArray {
        val kf = KeyFactory.getInstance("X25519")
        val u = Base64.getDecoder().decode(pub).reversedArray()   // little-endian u coordinate
        return KeyAgreement.getInstance("X25519").run {
            init(kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, Base64.getDecoder().decode(priv))))
            doPhase(kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, u))), true)
            generateSecret()
        }
    }

    @Test
    fun keysCodesAndQrMatricesComeFromTheirInput() {
        val a = JSONObject(Native.newKeypair())
        val b = JSONObject(Native.newKeypair())
        assertNotEquals(a.getString("publicKey"), b.getString("publicKey"))
        // Each public key belongs to its private key: both sides reach the same secret.
        assertArrayEquals(agree(a.getString("privateKey"), b.getString("publicKey")),
            agree(b.getString("privateKey"), a.getString("publicKey")))

        val code = JSONObject().put("address", "127.0.0.1:47104").put("publicKey", "Z6cf").put("invite", "q6oN")
        val decoded = JSONObject(Native.decodeCode("  galratec1:" + b64url(code) + "\n"))
        assertEquals("127.0.0.1:47104", decoded.getString("address"))
        assertEquals("q6oN", decoded.getString("invite"))
        for (bad in listOf("garbage", "galratec1:%%%", "galratec1:" + b64url("[1]"),
            "galratec1:" + b64url(JSONObject().put("address", "127.0.0.1:47104")), "galratec2:" + b64url(code)))
            assertNull(bad, Native.decodeCode(bad))

        // The matrix reads back as the text it was made from.
        val rows = Native.qrCode("https://panel.example/pair?code=483920").split("\n")
        val scale = 4
        val side = (rows.size + 8) * scale
        val pixels = IntArray(side * side) { i ->
            val (y, x) = (i / side / scale - 4) to (i % side / scale - 4)
            if (rows.getOrNull(y)?.getOrNull(x) == '1') 0xFF000000.toInt() else -1
        }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))).text
        assertEquals("https://panel.example/pair?code=483920", text)
    }

    @Test
    fun aReleaseIsAcceptedOnlyWithTheReleaseKeysSignatureOfThoseSums() {
        val sums = "3f1c…  galratec-android.apk\n"
        val signature = Base64.getEncoder().encodeToString(Signature.getInstance("Ed25519").run {
            initSign(ReleaseKey.privateKey())
            update(sums.toByteArray())
            sign()
        })
        assertTrue(Native.verifyRelease(sums, signature))
        assertFalse(Native.verifyRelease(sums.replace("3f", "4f"), signature))
        assertFalse(Native.verifyRelease(sums, "not a signature"))
        assertFalse(Native.verifyRelease(sums, signature.reversed()))
    }

    @Test
    fun probesMeasureTheRelayAndAPortNobodyAnswersIsOffline() {
        val relay = RelayStandIn.start()
        try {
            val f = Server("f", "Frankfurt", "127.0.0.1:47101", "jHt/X9qFOgkHeAi8KkOKOukhFYMGgEo8uad7erfcIks=",
                "gnZMZgGtpvOjBUA/bA8l4eBzqSMsa8+JJMlPFjs4KiU=", null)
            val near = runBlocking { Connection.probe(f) }
            assertTrue(near.pingMs!! >= 15.0)   // the relay's 15 ms delay
            assertEquals(listOf(true, 0.0, "DE", "FRA", 12.0), listOf(near.online, near.lossPct, near.country, near.colo, near.steamMs))
            for (gone in listOf(f.copy(address = "127.0.0.1:47199"), f.copy(doctorKey = "d3JvbmcK"), f.copy(address = "nowhere"))) {
                val p = runBlocking { Connection.probe(gone) }
                assertEquals(Triple(false, null, 100.0), Triple(p.online, p.pingMs, p.lossPct))
            }
            assertNull(runBlocking { Connection.probe(f.copy(doctorKey = null)) }.online)   // no doctor key: unknown
        } finally {
            relay.stop()
        }
    }

    @Test
    fun theTunnelAndSharingAnswerWhyTheyCantStart() {
        fun error(answer: String) = JSONObject(answer).optString("error")
        assertEquals("The connection request isn't valid JSON.", error(Native.connect("{")))
        assertEquals("The server has no public key.", error(Native.connect("""{"server":"127.0.0.1:47101"}""")))
        assertEquals("The VPN service isn't running.", error(Native.connect("""{"server":"127.0.0.1:47101","serverKey":"k"}""")))
        assertEquals("Not connected.", error(Native.refreshDevice()))

        assertEquals("No local network to share on.", error(Native.shareStart("pixel", "[]")))
        val lan = """[{"address":"192.168.1.23","prefix":24}]"""
        assertTrue(JSONObject(Native.shareStart("pixel", lan)).getString("code").matches(Regex("\\d{6}")))
        assertEquals("192.168.1.23:1080", JSONObject(Native.proxyStart(lan)).getString("proxy"))
        assertEquals("No local network for the proxy.", error(Native.proxyStart("not json")))
    }
}
