/*
 * Runs meetings from MainActivity's screens. lobby() stores a session, grants camera, microphone
 * and notification permissions, launches the activity and opens the meeting lobby from the chats
 * menu. Other participants join either through separate MeetingViewModel instances on the same
 * application, or directly through MeetingApi. Every wait goes through until(), which advances the
 * main looper on each poll, and scenario is closed after each test.
 */
package com.drarevan.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.MeetingApi
import com.drarevan.app.meeting.MeetingStage
import com.drarevan.app.meeting.MeetingViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Meetings and their history from MainActivity: the chats menu's 会议 opens the lobby; a second person joins through its own MeetingViewModel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MeetingScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()
    /**
     * Assigned in lobby(), which every test calls first; close() would fail on a test that never
     * launched.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    @After fun close() = scenario.close()

    /** Also moves the paused main looper's clock, so the roster fetch's 350 ms debounce runs. */
    private fun until(cond: () -> Boolean) =
        rule.waitUntil(10000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }
    /**
     * Matches substrings, so labels that carry counts or names can be found by their fixed part.
     */
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun tap(desc: String) = rule.onNodeWithContentDescription(desc).performClick()

    /** Signed in (stored session), permissions granted, lobby opened from the chats tab's menu. */
    private fun lobby(): String {
        // The account uses Stub.account's default permission, and only its session is needed.
        val auth = Stub.account().second
        Stub.storeSession(auth.token, auth.user)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The empty-conversations placeholder signals that the main screen is ready before the
        // menu is used.
        see("暂无会话")
        tap("更多"); click("会议")
        see("发起会议")
        return auth.token
    }

    @Test fun createJoinRosterAndHostControls() {
        lobby()
        // Registers a front-facing camera, so turning the host camera on and flipping it have a
        // device to use.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT) })
        rule.onNodeWithText("你的显示名").performTextReplacement("Alice")
        rule.onNodeWithText("会议标题（选填）").performTextReplacement("周会")
        click("立即开会")
        see("主持人  ·  参会者 1")
        tap("分享会议号")
        val shared = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Takes the digits and spaces after the label in the shared text and drops the spaces. For
        // example, "会议号：123 456 789" gives "123456789".
        val code = Regex("会议号：([0-9 ]+)").find(shared)!!.groupValues[1].replace(" ", "")
        // Bob joins as a second view model on the same application, and the host's screen should
        // then count two participants.
        val bob = MeetingViewModel(app).apply { joinExisting(code, "Bob") }
        see("参会者 2")
        bob.raiseHand()
        see("Bob 举手了")
        // the host's own controls
        tap("静音"); see("已静音")
        tap("开启摄像头"); see("翻转"); tap("翻转")
        // Turning the host camera on should give Bob a remote video tile.
        until { bob.remoteVideoTiles.isNotEmpty() }
        tap("关闭摄像头"); see("开启摄像头")
        tap("免提开"); see("免提")
        // the roster's host controls on Bob
        tap("成员")
        see("参会 2 人"); see("Alice(我)")
        tap("提为发言嘉宾")
        // Promoting Bob is confirmed from Bob's side, where his own roster entry shows the
        // "panelist" role.
        until { bob.roster.any { it.displayName == "Bob" && it.role == "panelist" } }
        until { rule.onAllNodesWithContentDescription("降为听众").fetchSemanticsNodes().isNotEmpty() }
        // The test taps the last mute control on screen and relies on it being Bob's roster row.
        rule.onAllNodesWithContentDescription("静音").onLast().performClick()
        until { bob.micMuted && bob.error == "主持人已将你静音" }
        tap("移出")
        // Removing Bob sends his view model back to LOBBY.
        until { bob.stage == MeetingStage.LOBBY }
        see("参会 1 人")
        tap("返回")
        click("结束会议")
        see("暂无会话")
        // Polls until a fresh join attempt fails with the ended-meeting message. runCatching turns
        // the thrown error into a message that can be compared.
        until { runCatching { runBlocking { MeetingApi().join(code, "Carol", null) } }.exceptionOrNull()?.message == "会议已结束" }
    }

    @Test fun historyAndDetail() {
        val token = lobby()
        val api = MeetingApi()
        // The meeting is created through the API with my token. Carol joins with the
        // hostClaimToken, so the detail page later lists a host. Alice then joins by code as an
        // audience member, making two participants.
        val (code, carol) = runBlocking { api.createMeeting("复盘", token).let { it.code to api.join(it.code, "Carol", it.hostClaimToken) } }
        rule.onNodeWithText("你的显示名").performTextReplacement("Alice")
        rule.onNodeWithText("会议号（0-9 共 9 位）").performTextReplacement(code)
        click("加入")
        see("观众  ·  参会者 2")
        click("举手"); see("已举手")
        tap("离开")
        // Carol's meeting token ends the meeting, so it appears in history.
        runBlocking { api.end(code, carol.meetingToken) }
        tap("更多"); click("会议")
        tap("历史")
        see("复盘")
        click("复盘")
        // The detail page counts two attendances, one each for Alice and Carol.
        see("共 2 次出席"); see("Carol"); see("主持人")
    }
}
