/*
 * Tests meeting rules on MeetingViewModel directly, with host and viewer as two view models in one
 * application. login() registers a fresh account with the stub server's invite code and stores its
 * token in TokenStore before each test. room() waits for both sides to be IN_ROOM and for both
 * rosters to list both names. until advances the main looper on every poll. The tests cover media
 * tiles, mute-all, kicking, re-attaching a MeetingManager, and the messages for blank or unknown
 * join codes.
 */
package com.drarevan.app

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.MeetingApi
import com.drarevan.app.data.TokenStore
import com.drarevan.app.meeting.MeetingManager
import com.drarevan.app.meeting.MeetingStage
import com.drarevan.app.meeting.MeetingViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/** Meeting rules at the MeetingViewModel level (the meetings themselves run from the screens in MeetingScreenTest), two people as two view models, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun login() {
        Stub.server
        // Registration needs no token, so the token provider returns null, and the server's own
        // invite code is used.
        val auth = runBlocking { ApiClient(tokenProvider = { null }).register(Stub.unique("m"), "pw123456", Stub.server.settings.inviteCode, "dev") }
        TokenStore(ctx).token = auth.token
    }

    /** Host creates and joins, a viewer joins by code; both rosters list both. */
    private fun room(): Pair<MeetingViewModel, MeetingViewModel> {
        // The creator receives the "host" role, and someone joining by code receives "viewer".
        val host = MeetingViewModel(ctx).apply { createAndJoin("周会", "Alice") }
        until("host in room") { host.stage == MeetingStage.IN_ROOM }
        assertEquals("host", host.role)
        val viewer = MeetingViewModel(ctx).apply { joinExisting(host.code!!, "Bob") }
        until("viewer in room") { viewer.stage == MeetingStage.IN_ROOM }
        assertEquals("viewer", viewer.role)
        for (vm in listOf(host, viewer)) until("roster") { vm.roster.map { it.displayName }.toSet() == setOf("Alice", "Bob") }
        return host to viewer
    }

    /** Stub.until that also moves the paused main looper's clock, so the roster fetch's 350 ms debounce runs. */
    private fun until(what: String, cond: () -> Boolean) =
        Stub.until(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

    /**
     * Looks up the anonId by display name, and throws if nobody has that name.
     */
    private fun MeetingViewModel.anonOf(name: String) = roster.first { it.displayName == name }.anonId

    /** Rules the screen tests (MeetingScreenTest) leave out: audio-only entry, camera → remote tile, mute all, kick's teardown message. */
    @Test fun remoteTileMuteAllAndKick() {
        val cm = ctx.getSystemService(CameraManager::class.java)
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        val (host, viewer) = room()
        val alice = viewer.anonOf("Alice")
        // Before the camera is on, the host appears at the viewer as audio-only.
        until("host audio reaches viewer") { alice in viewer.remoteAudioOnlyIds }
        host.enableCamera()
        // Enabling the camera moves the host from the viewer's audio-only set to its video tiles.
        until("remote tile") { host.cameraOn && host.localVideo != null && alice in viewer.remoteVideoTiles && alice !in viewer.remoteAudioOnlyIds }
        host.hostMuteAll()
        until("all muted") { viewer.micMuted && host.micMuted }
        host.kickParticipant(host.anonOf("Bob"))
        // Kicking returns the viewer to LOBBY with the kick message and clears its meeting code.
        until("kicked") { viewer.stage == MeetingStage.LOBBY && viewer.error == "你已被主持人移出会议" && viewer.code == null }
        until("roster after kick") { host.roster.map { it.displayName } == listOf("Alice") }
        // a manager released and attached again still subscribes
        val code = host.code!!
        // Finds the one track name that the host republishes as audio. The filter plus single()
        // fails if there is not exactly one.
        val audio = host.meetingManager!!.republishedTracks().filterValues { it == "audio" }.keys.single()
        val carol = runBlocking { MeetingApi().join(code, "Carol", null) }
        val heard = CopyOnWriteArrayList<String>()
        val events = object : MeetingManager.Events {
            override fun onLocalVideo(track: VideoTrack) {}
            override fun onTrackPublished(trackName: String, kind: String) {}
            override fun onRemoteTrack(fromAnonId: String, track: MediaStreamTrack, stream: MediaStream) { heard += fromAnonId }
            override fun onSfuError(message: String) {}
        }
        MeetingManager(ctx).apply {
            // attach, release and attach again in a row. The subscription below must still deliver
            // Alice's remote track to the second attach.
            attach(code, carol.meetingToken, events); release(); attach(code, carol.meetingToken, events)
            queueSubscribe(alice, audio, "audio")
            until("subscribed after re-attach") { alice in heard }
            // Releases the extra manager before the host ends the meeting.
            release()
        }
        host.endMeeting()
    }

    @Test fun joinCodeMessages() {
        val vm = MeetingViewModel(ctx)
        // A blank code is refused right away, and the error is asserted without waiting.
        vm.joinExisting("  ", "Bob")
        assertEquals("请输入会议号", vm.error)
        vm.joinExisting("000000000", "Bob")
        // A code the server does not know gives the not-found message and leaves the view model in
        // LOBBY.
        until("unknown code") { vm.error == "会议不存在" && vm.stage == MeetingStage.LOBBY }
    }
}
