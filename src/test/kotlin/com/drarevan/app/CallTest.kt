/*
 * Tests the rules of 1:1 calls on AppViewModel against the stub server. Each other person is
 * played by Peer, which has its own ChatSocket and CallManager: signals it receives feed its
 * CallManager, and the CallManager's outgoing signals go back over the socket. signedIn creates
 * the user, befriends one peer per flag, stores the session, builds the VM and waits until a chat
 * message shows that the VM's socket is live. One test goes through reject, busy, cancel, no
 * answer and an offline friend, and compares the call record each side ends up with. The other
 * drives two CallManagers directly and shows that an ICE candidate arriving before the answer is
 * only applied after it.
 */
package com.drarevan.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.call.CallManager
import com.drarevan.app.data.CallRecord
import com.drarevan.app.data.ChatSocket
import com.drarevan.app.data.User
import com.drarevan.app.notify.CallActionReceiver
import com.drarevan.app.notify.Notifier
import com.drarevan.app.vm.AppViewModel
import com.drarevan.app.vm.ChatProtocol
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.VideoTrack

/** The rules of 1:1 calls on AppViewModel against stubs/server (the calls themselves run from the screens in CallScreenTest); the other side runs its own ChatSocket + CallManager. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /** The other person: socket frames and CallManager callbacks land on the main looper; signals it gets go to its CallManager. */
    class Peer(val user: User, token: String, private val to: Int, online: Boolean) : ChatSocket.Listener, CallManager.Events {
        /**
         * Socket callbacks are posted here, so the signal and record lists and the CallManager are
         * only changed on the main thread.
         */
        private val main = Handler(Looper.getMainLooper())
        private val socket = ChatSocket(token)
        val cm = CallManager(ApplicationProvider.getApplicationContext())
        val signals = mutableListOf<JSONObject>()
        val records = mutableListOf<CallRecord>()
        var remoteVideo: VideoTrack? = null
        /**
         * An offline peer never connects, so calls to it are acknowledged with online=false.
         */
        init { if (online) socket.connect(this) }

        /**
         * Matches on kind, or on kind:reason when the signal has a reason, so end:reject and
         * end:busy can be told apart; a plain "end" only matches an end signal without a reason.
         */
        fun got(kind: String) = signals.any { (it.optString("kind") + it.optString("reason").let { r -> if (r.isEmpty()) "" else ":$r" }) == kind }
        /**
         * Old signals are cleared first, so got() and answer() only see this call's signals.
         */
        fun call(video: Boolean) { signals.clear(); cm.startCall(to, video, emptyList(), this) }
        /**
         * Answers the most recent offer, so an offer from an earlier call is ignored.
         */
        fun answer(video: Boolean) = cm.acceptCall(to, signals.last { it.optString("kind") == "offer" }.getString("sdp"), video, emptyList(), this)
        fun say(text: String) = socket.sendMessage(to, text, UUID.randomUUID().toString())

        override fun onMessage(fromId: Int, groupId: Int, messageId: Long, text: String, ts: Long, envelopeType: Int, clientMsgId: String?) {
            // Only call-record envelopes are kept; the !! makes an unparsable record fail the
            // test.
            main.post { if (envelopeType == ChatProtocol.CALL) records += CallRecord.parse(text)!! }
        }
        override fun onSignal(fromId: Int, signal: JSONObject) { main.post { signals += signal; cm.onRemoteSignal(signal) } }
        override fun onSignalAck(toId: Int, online: Boolean) {}
        override fun onReady(uid: Int) {}
        override fun onSent(clientMsgId: String?) {}
        override fun onClosed(reason: String) {}
        /**
         * Every outgoing signal from this CallManager goes to the single counterpart id.
         */
        override fun onSignalOut(signal: JSONObject) = socket.sendSignal(to, signal)
        override fun onState(state: String) {}
        override fun onRemoteVideo(track: VideoTrack) { main.post { remoteVideo = track } }
        override fun onLocalVideo(track: VideoTrack) {}
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The VM's user, signed in, with one friend per flag (online = connected); the chat with the first is open. */
    private fun signedIn(vararg online: Boolean): Pair<AppViewModel, List<Peer>> {
        val (meApi, me) = Stub.account()
        val peers = online.map { on ->
            val a = Stub.account("anyone").second
            runBlocking { meApi.sendFriendRequest(a.user.username) }
            Peer(a.user, a.token, me.user.id, on)
        }
        Stub.storeSession(me.token, me.user)
        val vm = Stub.vm()
        // Waits until every peer shows up in the VM's friend list.
        Stub.until("friends") { vm.friends.size == peers.size }
        vm.openChatWith(peers[0].user)
        peers[0].say("在吗")   // its arrival means the VM's socket is ready
        Stub.until("VM online") { vm.messages.isNotEmpty() }
        return vm to peers
    }

    /**
     * Pairs the parsed record of the last message with the label the VM shows for it.
     */
    private fun AppViewModel.lastRecord() = messages.last().let { CallRecord.parse(it.text) to callRecordLabel(it) }

    @Test
    fun rejectBusyCancelNoAnswerAndOfflineEachLeaveTheirRecord() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (vm, peers) = signedIn(true, true, false); val (p, q, off) = peers
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // a call while the app is in the background rings as a notification; rejected from it
        p.call(video = false)
        Stub.until("ringing") { vm.callState == "incoming" }
        assertNotNull(nm.getNotification(Notifier.INCOMING_ID))
        // Sending the reject action to the broadcast receiver, as the notification does, must end
        // the call and also remove the notification.
        CallActionReceiver().onReceive(app, Intent(app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_REJECT))
        assertEquals("none", vm.callState)
        assertNull(nm.getNotification(Notifier.INCOMING_ID))
        Stub.until("rejected") { p.got("end:reject") && p.records.isNotEmpty() }
        // The caller's CallManager is ended locally before it calls again.
        p.cm.hangup(false)
        assertEquals(CallRecord(false, "reject", 0), p.records.single())
        assertEquals(CallRecord(false, "reject", 0) to "已拒绝", vm.lastRecord())
        // accepted from the notification; a second caller meanwhile gets busy
        p.call(video = false)
        Stub.until("ringing again") { vm.callState == "incoming" }
        // Launching MainActivity with the accept extra takes the notification's accept path; the
        // activity is set up and closed right away.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(Notifier.EXTRA_CALL_ACTION, "accept")).setup().close()
        Stub.until("accepted") { vm.callState == "connected" }
        q.call(video = true)
        // A second caller during a connected call gets end with reason busy, and the call in
        // progress stays connected.
        Stub.until("busy") { q.got("end:busy") && q.records.isNotEmpty() }
        q.cm.hangup(false)
        assertEquals(CallRecord(true, "busy", 0), q.records.single())
        assertEquals("connected", vm.callState)
        p.cm.hangup(true)
        Stub.until("caller hung up") { vm.callState == "none" }
        // cancel, then no answer within 60 s
        for ((result, label) in listOf("cancel" to "已取消", "miss" to "对方无应答")) {
            p.signals.clear()
            vm.startCall(p.user, video = false)
            Stub.until("offer") { p.got("offer") }
            // No answer: idling the main looper for 61 seconds lets the ring time out.
            if (result == "cancel") vm.hangUp() else looper.idleFor(Duration.ofSeconds(61))
            // The record count in the condition makes the test wait for this round's record to
            // arrive before it compares the last one.
            Stub.until(result) { vm.callState == "none" && p.got("end") && p.records.size == (if (result == "cancel") 2 else 3) }
            p.cm.hangup(false)
            assertEquals(CallRecord(false, result, 0), p.records.last())
            assertEquals(CallRecord(false, result, 0) to label, vm.lastRecord())
        }
        // a friend who is offline: signal_ack online=false ends the call as missed
        vm.openChatWith(off.user)
        vm.startCall(off.user, video = false)
        Stub.until("offline") { vm.callState == "none" }
        assertEquals(CallRecord(false, "miss", 0) to "对方无应答", vm.lastRecord())
    }

    @Test
    fun iceCandidateBeforeTheAnswerIsAppliedAfterIt() {
        // A minimal Events that only collects outgoing signals.
        fun events(out: MutableList<JSONObject>) = object : CallManager.Events {
            override fun onSignalOut(signal: JSONObject) { out += signal }
            override fun onState(state: String) {}
            override fun onRemoteVideo(track: VideoTrack) {}
            override fun onLocalVideo(track: VideoTrack) {}
        }
        fun List<JSONObject>.kind(k: String) = firstOrNull { it.optString("kind") == k }
        // Copy-on-write lists, because the callbacks append to them directly while the test thread
        // reads them.
        val outA = CopyOnWriteArrayList<JSONObject>(); val outB = CopyOnWriteArrayList<JSONObject>()
        val a = CallManager(app); val b = CallManager(app)
        a.startCall(2, false, emptyList(), events(outA))
        Stub.until("offer") { outA.kind("offer") != null }
        // Reads the private pc field by reflection to inspect the caller's PeerConnection.
        val pc = CallManager::class.java.getDeclaredField("pc").apply { isAccessible = true }.get(a) as PeerConnection
        // Collects the addresses of remote candidates from a stats report, blocking up to 5 s for
        // the asynchronous callback.
        fun remoteCandidates() = CompletableFuture<RTCStatsReport>().also { f -> pc.getStats { f.complete(it) } }.get(5, TimeUnit.SECONDS)
            .statsMap.values.filter { it.type == "remote-candidate" }.map { it.members["address"] }
        a.onRemoteSignal(JSONObject().put("kind", "ice").put("candidate", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 udp 2122260223 10.0.0.7 5000 typ host")))
        // No answer has been set yet, so the candidate must not be applied.
        assertEquals(emptyList<Any>(), remoteCandidates())
        b.acceptCall(1, outA.kind("offer")!!.getString("sdp"), false, emptyList(), events(outB))
        Stub.until("answer") { outB.kind("answer") != null }
        a.onRemoteSignal(outB.kind("answer")!!)
        // Once the answer is set, the held candidate appears among the remote candidates.
        Stub.until("candidate applied") { remoteCandidates() == listOf("10.0.0.7") }
        a.hangup(false); b.hangup(false)
    }
}
