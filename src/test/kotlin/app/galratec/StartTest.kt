/*
 * A fresh start must show the sign-in form with the default panel URL, and a second Store.init
 * must keep the same 44-character public key.
 */
package app.galratec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
    @Test
    fun signedOutPhoneShowsTheSignInFormWithAKeyPairKeptAcrossStarts() {
        assertTrue(shows("Sign in"))
        assertTrue(shows(Panel.DEFAULT_URL))
        val key = Store.publicKey
        Store.init(RuntimeEnvironment.getApplication())
        assertEquals(key, Store.publicKey)
        assertEquals(44, key.length)
    }
}
