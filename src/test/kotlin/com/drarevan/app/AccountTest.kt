/*
 * Drives account flows on a Robolectric-hosted AppViewModel against the stub server and checks the
 * error message each call leaves behind. Each test starts with a fresh, uniquely named user from
 * registered(). It then goes through login, logout, password change, TOTP or wallet import via
 * errorOf. errorOf clears vm.error, runs the action and polls until vm.loading is false before
 * reading the message. A TokenStore on the same application context shows what logout leaves on
 * the device.
 */
package com.drarevan.app

import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.TokenStore
import com.drarevan.app.vm.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Totp

/** Account rules on AppViewModel against stubs/server (the account screens themselves: AccountScreenTest). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Created on first use; JUnit builds a new test instance for every test method, so each test
     * works with its own view model.
     */
    private val vm by lazy { Stub.vm() }
    private val store by lazy { TokenStore(ApplicationProvider.getApplicationContext()) }

    /** Runs [action] and waits until the account call is over; returns the message it left. */
    private fun errorOf(action: AppViewModel.() -> Unit): String? {
        // Cleared first so that a message left by an earlier call is not read as this action's
        // result; null afterwards means the call succeeded.
        vm.error = null
        vm.action()
        // Waits on loading rather than on error, because a successful call leaves error null and
        // there would be nothing to wait for.
        Stub.until("account call") { !vm.loading }
        return vm.error
    }

    private fun registered(): Pair<String, String> {
        val name = Stub.unique("u")
        // Registration needs the stub server's invite code; the fixed password is returned so a
        // test can log back in later.
        assertNull(errorOf { register(name, "pw1", Stub.server.settings.inviteCode) })
        assertTrue(vm.authed)
        return name to "pw1"
    }

    @Test fun loginRememberedOrNotAndLogout() {
        val (name, pw) = registered()
        vm.logout()
        assertFalse(vm.authed)
        assertEquals("请输入用户名和密码", errorOf { login(name, "", true) })
        assertEquals("用户名或密码错误", errorOf { login(name, "wrong", true) })
        assertNull(errorOf { login(name, pw, true) })
        assertTrue(vm.authed)
        vm.logout()
        // Logout drops the stored token, but after a login with remember=true the name and
        // password stay saved for the login form.
        assertNull(store.token)
        assertEquals(name to pw, vm.savedUsername to vm.savedPassword)
        errorOf { login(name, pw, false) }
        vm.logout()
        // After a login with remember=false, logout keeps only the user name and clears the
        // remember flag.
        assertEquals(name to "", vm.savedUsername to vm.savedPassword)
        assertFalse(vm.rememberPassword)
    }

    @Test fun wrongOldPasswordAndTotpCodes() {
        val (name, pw) = registered()
        assertEquals("原密码错误", errorOf { changePassword("bad", "pw2") {} })
        errorOf { startTotpSetup() }
        val secret = vm.totpSetup!!.secret
        // Picks a wrong code that cannot equal the currently valid one: if the real code happens
        // to be 000000, 111111 is sent instead.
        assertEquals("验证码错误", errorOf { enableTotp(if (Totp.code(secret) == "000000") "111111" else "000000") })
        errorOf { enableTotp(Totp.code(secret)) }
        vm.logout()
        errorOf { login(name, pw, true) }
        // With TOTP enabled, the password login only leads to the code step; a malformed code is
        // rejected and the user stays signed out.
        assertEquals("验证码错误", errorOf { submitTotp("12345x") })
        assertFalse(vm.authed)
    }

    @Test fun importWalletRules() {
        val bad = listOf(
            "abandon abandon abandon" to "助记词",                                         // word count
            List(12) { "abandon" }.joinToString(" ") to "助记词",                          // checksum
            (List(11) { "abandon" } + "zzzz").joinToString(" ") to "助记词",               // not in the wordlist
            "0x1234" to "私钥", "0x" + "0".repeat(64) to "私钥", "0x" + "g".repeat(64) to "私钥",
        )
        // Each bad input must fail with a message naming its kind; the input is passed as the
        // assertion message so a failing case can be identified.
        for ((input, kind) in bad) assertTrue(input, errorOf { importWallet(input) }!!.startsWith("不是合法的$kind"))
        assertFalse(vm.authed)
        // Opened so the test can check that a successful import closes the dialog again.
        vm.openImportWallet()
        errorOf { importWallet((List(11) { "abandon" } + "about").joinToString(" ")) }
        assertEquals("wallet_9858effd", vm.self?.username)   // m/44'/60'/0'/0/0 of the BIP-39 test phrase
        assertFalse(vm.showImportWallet)
        vm.logout()
        // A private key that is a valid nonzero value is accepted, and the signed-in username
        // follows from that key.
        errorOf { importWallet("0x" + "0".repeat(63) + "1") }
        assertEquals("wallet_7e5f4552", vm.self?.username)
    }
}
