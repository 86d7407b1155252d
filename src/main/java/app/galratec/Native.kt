/*
 * Declares the JNI entry points into the galratec_android library. Requests and results cross as
 * plain strings that callers build and parse, and attachService hands the VPN service object to
 * native code.
 */
package app.galratec

import kotlin.jvm.JvmStatic

/** Bindings to the native galratec_android library. */
object Native {
    /**
     * The init block runs on the first access to Native, so the library is loaded before any
     * external call.
     */
    init {
        System.loadLibrary("galratec_android")
    }

    @JvmStatic external fun verifyRelease(sums: String, signature: String): Boolean
    @JvmStatic external fun decodeCode(code: String): String?
    @JvmStatic external fun newKeypair(): String?
    @JvmStatic external fun status(): String?
    @JvmStatic external fun connect(request: String): String
    @JvmStatic external fun disconnect()
    @JvmStatic external fun refreshDevice(): String
    @JvmStatic external fun setTicket(ticket: String)
    @JvmStatic external fun setLinks(json: String)
    @JvmStatic external fun setLinkRole(link: String, role: String)
    @JvmStatic external fun shareStart(name: String, lans: String): String?
    @JvmStatic external fun shareStop()
    @JvmStatic external fun isActive(): Boolean
    @JvmStatic external fun shareStatus(): String?
    @JvmStatic external fun shareForget(device: String)
    @JvmStatic external fun shareNearby(on: Boolean)
    @JvmStatic external fun shareNetworks(lans: String)
    @JvmStatic external fun proxyStart(lans: String): String?
    @JvmStatic external fun proxyStop()
    @JvmStatic external fun qrCode(text: String): String
    @JvmStatic external fun probe(request: String): String?
    @JvmStatic external fun attachService(service: GalratecVpnService)
}
