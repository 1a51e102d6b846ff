/*
 * Drives MainActivity under Robolectric with a Compose rule against the stub server, covering
 * registration, password/TOTP/wallet login, logout, profile, security, settings, announcement and
 * update. Screens are found by their visible text, and each wait is a waitUntil poll of up to 15
 * seconds. user() creates accounts directly through ApiClient and can seed TokenStore so the app
 * starts logged in. close() logs out, closes the activity, idles the main looper and resets the
 * server settings these tests change.
 */
package com.drarevan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.LoginOutcome
import com.drarevan.app.data.TokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Totp

/** Account, settings, announcement and update, driven through MainActivity against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountScreenTest {
    /**
     * The rule is empty because start() launches the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()
    /**
     * A getter, so each use reads the application's current view model.
     */
    private val vm get() = app.appVm
    /**
     * Uses the same application context the app reads its tokens from.
     */
    private val store by lazy { TokenStore(app) }
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun close() {
        if (vm.authed) vm.logout()   // disconnects this test's ChatSocket
        scenario.close()
        // Drain what closing queued on the main looper (Compose's UI dispatcher), so the next test starts idle.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val d = stubserver.Settings()
        // Only the announcement and versionCode are changed on the server by these tests, so only
        // those are reset.
        Stub.server.settings.apply { announcement = d.announcement; versionCode = d.versionCode }
    }

    /**
     * Evaluates Stub.server before the activity is launched.
     */
    private fun start() { Stub.server; scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntil(15000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(15000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * waitForIdle on each poll lets Compose settle before the condition is read.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15000) { rule.waitForIdle(); cond() }
    /**
     * Scrolling fails for nodes outside a scrollable container, and that failure is ignored.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Requiring a click action picks the tab rather than other nodes that show "我".
     */
    private fun meTab() = rule.onNode(hasText("我") and hasClickAction()).performClick()
    /**
     * Replaces the field's whole content, so typing into a field a second time overwrites it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /** A user registered through its own ApiClient; with [session] its session is stored, as if logged in before. */
    private fun user(session: Boolean = false): Triple<String, String, ApiClient> {
        Stub.server
        val name = Stub.unique("u")
        var token: String? = null
        // The lambda reads token at call time, so calls after register, such as totpSetup, are
        // authenticated.
        val api = ApiClient(tokenProvider = { token })
        val auth = runBlocking { api.register(name, "pw1", Stub.server.settings.inviteCode, "fp") }
        token = auth.token
        // With the token and self id stored, the activity starts already logged in.
        if (session) { store.token = auth.token; store.selfId = auth.user.id; store.selfUsername = name }
        return Triple(name, "pw1", api)
    }

    @Test fun register() {
        start()
        click("注册新账号")
        val name = Stub.unique("r")
        type("用户名", name); type("密码", "pw1")
        // The first submit has no invite code, the second a wrong one, and only the third a valid
        // one.
        click("注册"); see("请填写用户名、密码和邀请码")
        type("邀请码", "NOPE"); click("注册"); see("邀请码无效")
        // "暂无会话", the empty conversation list, is used throughout as the sign that the main screen
        // was reached.
        type("邀请码", Stub.server.settings.inviteCode); click("注册"); see("暂无会话")
        assertEquals(name, vm.self?.username)
    }

    @Test fun loginRemembersPassword() {
        val (name, pw) = user()
        start()
        type("用户名", name); type("密码", "wrong"); click("登录"); see("用户名或密码错误")
        type("密码", pw); click("登录"); see("暂无会话")
        // A successful login saves both the username and the password.
        assertEquals(name to pw, store.savedUsername to store.savedPassword)
    }

    @Test fun loginWithTotp() {
        val (name, pw, api) = user()
        // TOTP is enabled through the API before launch, so the app's login must ask for a code.
        val secret = runBlocking { api.totpSetup().secret.also { api.totpEnable(Totp.code(it)) } }
        start()
        type("用户名", name); type("密码", pw); click("登录"); see("两步验证")
        type("验证码", Totp.code(secret)); click("验证"); see("暂无会话")
    }

    @Test fun createWallet() {
        start()
        click("创建钱包"); see("我已抄好,登录")
        // The mnemonic screen labels the twelfth word "12. <word>".
        rule.onNodeWithText("12. " + vm.newMnemonic!!.split(" ")[11]).assertExists()
        click("我已抄好,登录"); see("暂无会话")
        // 12 bytes of IV, 32 of padded key and 16 of GCM tag make 60.
        assertEquals(12 + 16 + 32, File(app.filesDir, "wallet.enc").length())   // only on the device, encrypted: IV + key + GCM tag
    }

    @Test fun importWallet() {
        start()
        click("导入钱包")
        val field = "0x 私钥,或 12/24 个助记词"
        // Three words do not start with 0x, so they get the mnemonic error rather than the key
        // error.
        type(field, "abandon abandon abandon"); see("不是合法的助记词", substring = true)
        type(field, "0x1234"); see("不是合法的私钥", substring = true)
        // Private key 1 is the smallest value isValid accepts.
        type(field, "0x" + "0".repeat(63) + "1"); click("导入并登录"); see("暂无会话")
        assertEquals("wallet_7e5f4552", vm.self?.username)
    }

    @Test fun logoutFromSettingsAndFromMeTab() {
        val (name, pw) = user(session = true)
        store.savedUsername = name; store.savedPassword = pw
        start()
        meTab(); click("更多设置")
        // Two nodes show "退出登录", so the last one is clicked, then "退出" confirms.
        rule.onAllNodesWithText("退出登录").onLast().performClick(); click("退出"); see("账号登录")
        assertNull(store.token)
        // After logout, the saved username is still shown on the login form.
        rule.onNodeWithText(name).assertExists()
        // Logging in again uses the prefilled saved credentials.
        click("登录"); until { vm.authed }
        meTab(); click("退出登录"); click("退出"); see("账号登录")
        // Logging out from the Me tab also keeps the saved credentials.
        assertEquals(name to pw, store.savedUsername to store.savedPassword)
    }

    @Test fun editProfile() {
        user(session = true)
        start()
        meTab(); click("编辑资料")
        // The edit screen closing, with its save button gone, marks the save as finished.
        type("昵称", "新昵称"); click("保存"); gone("保存")
        assertEquals("新昵称", vm.self?.displayName)
        click("编辑资料"); click("更换头像")
        val bytes = ByteArray(300) { it.toByte() }
        val f = File.createTempFile("avatar", ".jpg").apply { writeBytes(bytes) }
        // The image picker is faked by answering the next activity-for-result with the temp file's
        // Uri.
        scenario.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        until { vm.self?.avatarUrl != null }
        // Fetches the avatar from the returned URL to check the server holds the exact uploaded
        // bytes.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(vm.self!!.avatarUrl!!).build()).execute()
        assertArrayEquals(bytes, served.use { it.body!!.bytes() })
    }

    @Test fun accountSecurity() {
        val (name, pw, api) = user(session = true)
        start()
        meTab(); click("更多设置"); click("账号与安全")
        type("原密码(钱包账号留空)", pw); type("新密码", "pw2"); type("确认新密码", "pw2")
        click("确认修改"); see("密码已修改")
        // The new password is checked through a separate client, independently of the app.
        assertTrue(runBlocking { api.login(name, "pw2") } is LoginOutcome.Success)
        click("账号与安全"); until { !vm.loading }   // the button is disabled while the screen loads the 2FA status
        click("开启两步验证"); until { vm.totpSetup != null }
        val secret = vm.totpSetup!!.secret
        rule.onNodeWithText(secret).assertExists()
        // Enabling and then disabling each need a fresh code from the same secret.
        type("验证码", Totp.code(secret)); click("确认开启"); see("关闭两步验证")
        type("验证码", Totp.code(secret)); click("关闭两步验证"); see("开启两步验证")
        assertFalse(vm.totpEnabled)
    }

    @Test fun settings() {
        val (_, _, api) = user(session = true)
        start()
        meTab(); click("加我为好友时"); click("同意任何人")
        until { vm.friendPermission == "anyone" }
        // The choice is checked on the server as well as in the view model.
        assertEquals("anyone", runBlocking { api.getFriendPermission() })
        click("更多设置"); click("通用")
        // This switch starts on, so one click turns read receipts off.
        click("消息阅读状态(已读回执)"); assertFalse(vm.readReceiptsOn)
        click("消息通知"); click("去设置")
        // "去设置" opens the system notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithContentDescription("返回").performClick()
        click("关于"); see("关于 Drarevan"); click("确定")
        click("收藏"); see("收藏功能敬请期待"); rule.onNodeWithContentDescription("返回").performClick()
        click("表情"); see("聊天里点 :) 即可发表情")
        // back on the Me tab, its read-receipt row follows the switch in 通用
        rule.onNodeWithContentDescription("返回").performClick(); rule.onNodeWithContentDescription("关闭").performClick()
        // The row shows "关闭" once read receipts are off.
        rule.onNode(hasText("消息阅读状态") and hasText("关闭")).assertExists()
    }

    @Test fun announcement() {
        Stub.server.settings.announcement = "今晚维护"
        start()
        // Dismissing the announcement removes its text from the screen.
        see("今晚维护"); click("知道了"); gone("今晚维护")
    }

    @Test fun updateDownloadsAndInstalls() {
        Stub.server.settings.versionCode = 2
        start()
        see("发现新版本 1.0.4"); click("立即更新")
        // Waits until the download reaches 100% and the updating flag clears.
        until { vm.updateProgress == 100 && !vm.updating }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is saved under cacheDir/update with the version code in its name and must match
        // the server's bytes.
        assertArrayEquals(Stub.server.settings.apk, File(app.cacheDir, "update/drarevan-2.apk").readBytes())
    }
}
