/*
 * Runs a full 1:1 video call and then an incoming voice call through MainActivity's Compose UI.
 * The friend is played by CallTest.Peer, which has its own socket and CallManager. Before
 * launching the activity the test stores a session, grants permissions and registers fake front
 * and back cameras. It waits for the friend to appear and treats the peer's chat message as proof
 * that the socket is live. Buttons are found by content description and progress by on-screen
 * text, while the peer's signals and call records confirm what crossed the wire.
 */
package com.drarevan.app

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** 1:1 calls from MainActivity: a video call started in the chat, answered by the friend's own CallManager (CallTest.Peer), and an incoming call accepted. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    /**
     * An empty compose rule, because the activity is launched through ActivityScenario rather than
     * by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()

    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Closed after the test so the activity does not outlive it.
     */
    @After fun close() = scenario.close()

    /**
     * Polls for up to 8 s until at least n nodes contain the text; substring matching also finds
     * text inside longer labels, such as a running timer.
     */
    private fun waitText(text: String, n: Int = 1) =
        rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= n }
    private fun click(desc: String) = rule.onNodeWithContentDescription(desc).performClick()

    @Test fun videoCallFromTheChatThenAnIncomingCallAccepted() {
        val (meApi, me) = Stub.account(); val friend = Stub.account("anyone").second
        // The friendship is set up through my account's API, so the friend is already in the list
        // when the activity starts.
        runBlocking { meApi.sendFriendRequest(friend.user.username) }
        val p = CallTest.Peer(friend.user, friend.token, me.user.id, online = true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val cams = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Two shadow cameras, id 0 facing front and id 1 facing back, give the switch-camera
        // button something to switch between.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK))
            cams.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        Stub.storeSession(me.token, me.user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val vm = app.appVm
        Stub.until("friends") { vm.friends.any { it.id == friend.user.id } }
        vm.openChatWith(friend.user)
        p.say("在吗")   // its arrival means my socket is ready
        waitText("在吗")
        // video call from the chat's top bar; the friend answers
        click("视频通话")
        waitText("正在等待对方接听")
        Stub.until("offer") { p.got("offer") }
        p.answer(video = true)
        // 00:0 matches the call timer during its first seconds, which only shows once the call is
        // connected.
        waitText("00:0")
        Stub.until("video both ways") { vm.remoteVideoTrack != null && p.remoteVideo != null }
        // After these clicks the mute and speaker buttons change their descriptions, which the
        // next two assertions check.
        click("静音"); click("关闭免提"); click("切换摄像头")
        rule.onNodeWithContentDescription("取消静音").assertExists()
        rule.onNodeWithContentDescription("免提").assertExists()
        // Advances the main looper three seconds so the quality line can appear and the call lasts
        // long enough for the recorded duration of at least 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitText("丢包")   // the quality line
        click("挂断")
        waitText("通话时长")   // the call record in the chat
        Stub.until("end and record") { p.got("end") && p.records.isNotEmpty() }
        // The peer's side is ended locally as well before it places the next call.
        p.cm.hangup(false)
        assertEquals(listOf(true, "done"), p.records.single().let { listOf(it.video, it.result) })
        assertTrue(p.records.single().dur >= 3)
        // an incoming voice call, accepted on the call screen; the friend hangs up
        p.call(video = false)
        waitText("邀请你语音通话")
        click("接听")
        Stub.until("accepted") { vm.callState == "connected" }
        rule.onNodeWithContentDescription("静音").assertExists()
        p.cm.hangup(true)
        // The call screen is gone once no hang-up button is left.
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("挂断").fetchSemanticsNodes().isEmpty() }
        assertEquals("none", vm.callState)
    }
}
