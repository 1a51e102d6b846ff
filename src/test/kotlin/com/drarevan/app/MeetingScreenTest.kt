package com.drarevan.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.TokenStore
import com.drarevan.app.meeting.MeetingStage
import com.drarevan.app.meeting.MeetingViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 29-30 from MainActivity: the chats menu's 会议 opens the lobby; a second person joins through its own MeetingViewModel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MeetingScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    @After fun close() = scenario.close()

    /** Also moves the paused main looper's clock, so the roster fetch's 350 ms debounce runs. */
    private fun until(cond: () -> Boolean) =
        rule.waitUntil(10000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }
    private fun see(text: String) = try { until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) {
        println("DEBUG want $text\n" + rule.onRoot(useUnmergedTree = true).printToString())
        scenario.onActivity { val h = androidx.lifecycle.ViewModelProvider(it)[MeetingViewModel::class.java]; println("DEBUG host ${h.stage} ${h.role} ${h.error} ${h.roster.toList()}") }
        throw e }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun tap(desc: String) = rule.onNodeWithContentDescription(desc).performClick()

    /** Signed in (stored session), permissions granted, lobby opened from the chats tab's menu. */
    private fun lobby() {
        Stub.server
        val auth = runBlocking { ApiClient(tokenProvider = { null }).register(Stub.unique("m"), "pw123456", Stub.server.settings.inviteCode, "test") }
        TokenStore(app).apply { token = auth.token; selfId = auth.user.id; selfUsername = auth.user.username }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        see("暂无会话")
        tap("更多"); click("会议")
        see("发起会议")
    }

    @Test fun createJoinRosterAndHostControls() {
        lobby()
        rule.onNodeWithText("你的显示名").performTextReplacement("Alice")
        rule.onNodeWithText("会议标题（选填）").performTextReplacement("周会")
        click("立即开会")
        see("主持人  ·  参会者 1")
        tap("分享会议号")
        val shared = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        val code = Regex("会议号：([0-9 ]+)").find(shared)!!.groupValues[1].replace(" ", "")
        val bob = MeetingViewModel(app).apply { joinExisting(code, "Bob") }
        see("参会者 2")
        bob.raiseHand()
        see("Bob 举手了")
        tap("成员")
        see("参会 2 人"); see("Alice(我)")
        tap("提为发言嘉宾")
        until { bob.role == "panelist" }
        see("嘉宾")
        rule.onNodeWithContentDescription("降为听众").assertExists()
        tap("移出")
        until { bob.stage == MeetingStage.LOBBY }
        see("参会 1 人")
        tap("返回")
        click("结束会议")
        see("发起会议")
    }
}
