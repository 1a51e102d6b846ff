package com.drarevan.app

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.TokenStore
import com.drarevan.app.vm.AppViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Totp

/** Jobs 2-8 and 10 (account) on AppViewModel against stubs/server, with their rules. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val vm by lazy { Stub.vm() }
    private val store by lazy { TokenStore(ApplicationProvider.getApplicationContext()) }

    /** Runs [action] and waits until the account call is over; returns the message it left. */
    private fun run(action: AppViewModel.() -> Unit): String? {
        vm.error = null
        vm.action()
        Stub.until("account call") { !vm.loading }
        return vm.error
    }

    private fun registered(): Pair<String, String> {
        val name = Stub.unique("u")
        assertNull(run { register(name, "pw1", Stub.server.settings.inviteCode) })
        assertTrue(vm.authed)
        return name to "pw1"
    }

    @Test fun register() {
        assertEquals("请填写用户名、密码和邀请码", run { register("a", "", "X") })
        assertEquals("邀请码无效", run { register(Stub.unique("u"), "pw", "NOPE") })
        assertFalse(vm.authed)
        val (name, _) = registered()
        assertEquals(name, vm.self?.username)
        assertEquals(name, store.selfUsername)
    }

    @Test fun loginRememberedOrNotAndLogout() {
        val (name, pw) = registered()
        vm.logout()
        assertFalse(vm.authed)
        assertEquals("请输入用户名和密码", run { login(name, "", true) })
        assertEquals("用户名或密码错误", run { login(name, "wrong", true) })
        assertNull(run { login(name, pw, true) })
        assertTrue(vm.authed)
        vm.logout()
        assertNull(store.token)
        assertEquals(name to pw, vm.savedUsername to vm.savedPassword)
        run { login(name, pw, false) }
        vm.logout()
        assertEquals(name to "", vm.savedUsername to vm.savedPassword)
        assertFalse(vm.rememberPassword)
    }

    @Test fun accountSecurityAndTotpLogin() {
        val (name, _) = registered()
        var done = false
        assertEquals("原密码错误", run { changePassword("bad", "pw2") { done = true } })
        run { changePassword("pw1", "pw2") { done = true } }
        assertTrue(done)
        run { startTotpSetup() }
        val secret = vm.totpSetup!!.secret
        assertEquals("验证码错误", run { enableTotp(if (Totp.code(secret) == "000000") "111111" else "000000") })
        run { enableTotp(Totp.code(secret)) }
        assertTrue(vm.totpEnabled)

        vm.logout()
        run { login(name, "pw2", true) }
        assertFalse(vm.authed)
        assertNotNull(vm.totpPending)
        assertEquals("验证码错误", run { submitTotp("12345x") })
        assertNull(run { submitTotp(Totp.code(secret)) })
        assertTrue(vm.authed)
        assertEquals("pw2", store.savedPassword)
        run { disableTotp(Totp.code(secret)) }
        assertFalse(vm.totpEnabled)
    }

    @Test fun createWalletAndLogInWithIt() {
        vm.openCreateWallet()
        assertTrue(vm.showCreateWallet)
        assertEquals(12, vm.newMnemonic!!.split(" ").size)
        assertNull(run { createWallet() })
        assertTrue(vm.authed && !vm.showCreateWallet && vm.hasWallet)
        val id = vm.self!!.id
        val app = ApplicationProvider.getApplicationContext<DrarevanApplication>()
        assertEquals(12 + 16 + 32, File(app.filesDir, "wallet.enc").length())   // IV + encrypted key + GCM tag
        vm.logout()
        run { loginWithWallet() }
        assertEquals(id, vm.self?.id)
    }

    @Test fun importWalletRules() {
        val bad = listOf(
            "abandon abandon abandon" to "助记词",                                         // word count
            List(12) { "abandon" }.joinToString(" ") to "助记词",                          // checksum
            (List(11) { "abandon" } + "zzzz").joinToString(" ") to "助记词",               // not in the wordlist
            "0x1234" to "私钥", "0x" + "0".repeat(64) to "私钥", "0x" + "g".repeat(64) to "私钥",
        )
        for ((input, kind) in bad) assertTrue(input, run { importWallet(input) }!!.startsWith("不是合法的$kind"))
        assertFalse(vm.authed)
        vm.openImportWallet()
        run { importWallet((List(11) { "abandon" } + "about").joinToString(" ")) }
        assertEquals("wallet_9858effd", vm.self?.username)   // m/44'/60'/0'/0/0 of the BIP-39 test phrase
        assertFalse(vm.showImportWallet)
        vm.logout()
        run { importWallet("0x" + "0".repeat(63) + "1") }
        assertEquals("wallet_7e5f4552", vm.self?.username)
    }

    @Test fun editProfile() {
        registered()
        run { updateProfile("新昵称") }
        assertEquals("新昵称", vm.self?.displayName)
        assertEquals("新昵称", runBlocking { vm.api.me() }.displayName)
        val bytes = ByteArray(300) { it.toByte() }
        val f = File.createTempFile("avatar", ".jpg").apply { writeBytes(bytes) }
        run { uploadAvatar(Uri.fromFile(f)) }
        val url = vm.self!!.avatarUrl!!
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
        assertEquals(url, store.selfAvatarUrl)
    }
}
