/*
 * Tests the chat behaviour of AppViewModel against the stub server. A second account, Person,
 * drives its own ApiClient and ChatSocket and collects every incoming frame in its inbox.
 * chatting() builds the usual setup: two accounts, a friend request, a stored session for the
 * first account, then the VM, and it waits until the peer shows up among the VM's friends. The
 * tests cover unread counts and notifications in the foreground and background, offline delivery
 * across logins and reconnects, curfew windows on a separate StubServer, and group mute refusals.
 * Each refusal goes through refused(), which clears vm.error first.
 */
package com.drarevan.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.ChatSocket
import com.drarevan.app.data.User
import com.drarevan.app.notify.MessageService
import com.drarevan.app.notify.Notifier
import com.drarevan.app.vm.AppViewModel
import com.drarevan.app.vm.ChatProtocol
import java.time.Duration
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Settings
import stubserver.StubServer

/** Chat on AppViewModel against stubs/server (notifications opening MainActivity, and the rules; the chat itself runs from the screens in MainScaffoldTest and ChatScreenTest); the other person talks through its own ApiClient + ChatSocket. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** The other person: an account, an ApiClient and a ChatSocket whose frames land in [inbox]. */
    class Person(val api: ApiClient, val user: User, val token: String) {
        companion object {
            /** A new account whom anyone may add. */
            fun create() = Stub.account("anyone").let { (api, auth) -> Person(api, auth.user, auth.token) }
        }
        /**
         * The listener appends to this list while the test thread polls and filters it, so it uses
         * a list that is safe to read during concurrent writes.
         */
        val inbox = CopyOnWriteArrayList<ChatMessage>()
        /**
         * This one socket is built from the account token, and reconnect() reuses it.
         */
        private val socket = ChatSocket(token)

        /**
         * apply returns this Person, so Person.create().connect() chains. Only onMessage records
         * anything; every other callback is ignored.
         */
        fun connect() = apply {
            socket.connect(object : ChatSocket.Listener {
                override fun onMessage(fromId: Int, groupId: Int, messageId: Long, text: String, ts: Long, envelopeType: Int, clientMsgId: String?) {
                    // Each frame keeps its envelope type and clientMsgId, so received() and the
                    // READ filter in the notification test can select messages by type.
                    inbox += ChatProtocol.message(messageId, false, fromId, groupId, ts, envelopeType, text, clientMsgId)
                }
                override fun onSignalAck(toId: Int, online: Boolean) {}
                override fun onSignal(fromId: Int, signal: JSONObject) {}
                override fun onReady(uid: Int) {}
                override fun onSent(clientMsgId: String?) {}
                override fun onClosed(reason: String) {}
            })
        }

        /** Closes the socket and opens it again at once. */
        fun reconnect() { socket.disconnect(); connect() }

        /** Sends an envelope to a user (or a group) and returns its client_msg_id. */
        fun send(to: Int, type: Int, body: String, group: Boolean = false): String = UUID.randomUUID().toString().also {
            // The random UUID is both the frame's client message id and the return value. With
            // group = true, `to` is passed to sendGroupMessage as the group id.
            if (group) socket.sendGroupMessage(to, body, it, type) else socket.sendMessage(to, body, it, type)
        }

        /**
         * Returns the newest message of that type. If a matching message is already in the inbox,
         * the wait ends at once.
         */
        fun received(type: Int): ChatMessage {
            Stub.until("a message of type $type") { inbox.any { it.type == type } }
            return inbox.last { it.type == type }
        }
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The VM's user (signed in through a stored session) and a friend of theirs, online. */
    private fun chatting(): Triple<AppViewModel, Person, Person> {
        // Both accounts use the "anyone" permission, and only `me` sends a request. The wait on
        // vm.friends below relies on that one request being enough.
        val me = Person.create(); val peer = Person.create().connect()
        runBlocking { me.api.sendFriendRequest(peer.user.username) }
        // The session is stored before Stub.vm() is called, so the VM comes up signed in as `me`.
        Stub.storeSession(me.token, me.user)
        val vm = Stub.vm()
        Stub.until("friends") { vm.friends.any { it.id == peer.user.id } }
        return Triple(vm, me, peer)
    }

    /**
     * Clears error before running the action, so a refusal left from an earlier call cannot end
     * the wait. Returns the new error text.
     */
    private fun AppViewModel.refused(action: () -> Unit): String? { error = null; action(); Stub.until("a refusal") { error != null }; return error }

    @Test
    fun conversationListUnreadAndNotificationsOnlyForClosedChats() {
        // Grants POST_NOTIFICATIONS up front, so the notification assertions below see what the
        // app posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (vm, me, peer) = chatting()
        // Signing in through the stored session should have started MessageService. Robolectric's
        // started-service queue shows this.
        assertEquals(MessageService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        peer.send(me.user.id, ChatProtocol.TEXT, "在吗"); peer.send(me.user.id, ChatProtocol.TEXT, "hi")
        Stub.until("two unread") { vm.conversations.firstOrNull()?.unread == 2 }
        val item = vm.conversations.single()
        // The preview is the latest text ("hi"), and the title is the peer's display name.
        assertEquals(listOf(peer.user.id, false, peer.user.displayName, "hi"), listOf(item.conv.id, item.conv.isGroup, item.conv.title, item.preview))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = nm.allNotifications.single()
        // Two messages from one conversation produce a single notification whose number is 2.
        assertEquals(2, n.number)
        // tapping it: MainActivity gets the conversation key and opens that chat; its notification goes
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(Notifier.EXTRA_OPEN_CONV, ChatProtocol.convKey(item.conv))).setup()
        // Launching with EXTRA_OPEN_CONV makes that conversation active, with its title set to the
        // peer's display name. It also marks the conversation read and removes its notification.
        assertEquals(item.conv.copy(title = peer.user.displayName), vm.activeConv)
        assertEquals(listOf("在吗", "hi"), vm.messages.map { it.text })
        assertEquals(0, vm.conversations.single().unread)
        assertTrue(nm.allNotifications.isEmpty())
        // while the chat is open in the foreground, no notification
        peer.send(me.user.id, ChatProtocol.TEXT, "again")
        Stub.until("third message") { vm.messages.size == 3 }
        assertTrue(nm.allNotifications.isEmpty())
        // with the app in the background, the open chat's new message is notified and not read until the app is back
        activity.pause().stop()
        // This is the highest read-up-to value among the READ frames the peer has received, or 0
        // if there are none. For example, frames carrying 100 and 250 give 250, which is then
        // compared with message timestamps.
        val readUpTo = { peer.inbox.filter { it.type == ChatProtocol.READ }.maxOfOrNull { ChatProtocol.readUpTo(it.text) } ?: 0L }
        peer.send(me.user.id, ChatProtocol.TEXT, "away")
        Stub.until("fourth message") { vm.messages.size == 4 }
        assertEquals("away", nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Gives any early read receipt time to arrive, so the next assertion really shows that
        // nothing covers the backgrounded message yet.
        Thread.sleep(300)
        assertTrue(readUpTo() < vm.messages.last().ts)
        activity.start()
        // Bringing the activity back is what sends the receipt up to the last message's timestamp.
        Stub.until("read receipt for the message seen on return") { readUpTo() == vm.messages.last().ts }
        assertTrue(nm.allNotifications.isEmpty())
        activity.close()
        vm.backFromChat()
        vm.logout()
        // Logging out should stop MessageService.
        assertEquals(MessageService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun offlineMessageIsDeliveredOnceAfterReconnecting() {
        val me = Person.create(); val peer = Person.create().connect()
        // This time the peer asks and `me` has no VM or socket yet, so the next message is sent
        // while `me` is offline.
        runBlocking { peer.api.sendFriendRequest(me.user.username) }
        peer.send(me.user.id, ChatProtocol.TEXT, "离线消息")
        // Gives the server time to hold the offline message before the VM signs in.
        Thread.sleep(300)
        Stub.storeSession(me.token, me.user)
        val vm = Stub.vm()
        Stub.until("offline message") { vm.conversations.singleOrNull()?.preview == "离线消息" }
        vm.logout()
        // After the logout, the account signs in with a password and remember = false. The test
        // then checks that the held message is not delivered a second time.
        vm.login(me.user.username, "pw123456", remember = false)
        Stub.until("signed in again") { vm.authed && vm.conversations.isNotEmpty() }
        peer.send(me.user.id, ChatProtocol.TEXT, "第二条")
        Stub.until("second") { vm.conversations.single().preview == "第二条" }
        vm.openChatWith(peer.user)
        // The offline message appears exactly once, even after a logout and a new login.
        assertEquals(listOf("离线消息", "第二条"), vm.messages.map { it.text })
        // the peer's socket closed and opened again at once: the old one's late close opens no second socket
        peer.reconnect(); Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Thread.sleep(500)
        vm.sendMessage("第三条")
        Stub.until("third") { peer.inbox.any { it.text == "第三条" } }
        // Leaves room for a duplicate copy to arrive before the count is checked.
        Thread.sleep(300)
        assertEquals(1, peer.inbox.count { it.text == "第三条" })
    }

    /** Runs [check] against a server of its own whose curfew is [start, end) (hours). */
    private fun withCurfew(start: Int, end: Int, check: (AppViewModel, Person) -> Unit) {
        // The shared server URL is kept so the finally block can restore it.
        val shared = Stub.url
        // `% 24` wraps hours past midnight. For example, at 23:xx, hour + 1 gives [23, 0), and
        // hour + 1 to hour + 3 gives [0, 2).
        val server = StubServer(Settings(curfewEnabled = true, curfewStart = start % 24, curfewEnd = end % 24, curfewMsg = "宵禁中"))
        // The property points at this server before chatting() creates the accounts and the VM. It
        // is restored and the server closed even when the check fails.
        System.setProperty("drarevan.server", server.start())
        try {
            val (vm, _, peer) = chatting()
            // Waits for the VM's appConfig before opening the chat and sending.
            Stub.until("config") { vm.appConfig != null }
            vm.openChatWith(peer.user)
            check(vm, peer)
        } finally { System.setProperty("drarevan.server", shared); server.close() }
    }

    @Test
    fun curfewBlocksInsideItsWindow() = withCurfew(LocalTime.now().hour, LocalTime.now().hour + 1) { vm, _ ->
        assertEquals("宵禁中", vm.refused { vm.sendMessage("深夜") })
        // A refused message is not added to the open chat.
        assertTrue(vm.messages.isEmpty())
    }

    @Test
    fun curfewLetsMessagesThroughOutsideIt() = withCurfew(LocalTime.now().hour + 1, LocalTime.now().hour + 3) { vm, peer ->
        vm.sendMessage("白天")
        assertEquals("白天", peer.received(ChatProtocol.TEXT).text)
    }

    @Test
    fun mutedMemberIsRefused() {
        val (vm, me, peer) = chatting()
        // The peer creates the group, so the peer is the one able to mute `me` through its own
        // API.
        val g = runBlocking { peer.api.createGroup("禁言群", listOf(me.user.id)) }
        runBlocking { peer.api.muteGroupMember(g.id, me.user.id, true) }
        vm.openGroupChat(g)
        assertEquals("你已被禁言", vm.refused { vm.sendMessage("hello") })
        // `me` is unmuted and the whole group is muted instead. The second refusal text must
        // therefore come from the group-wide mute.
        runBlocking { peer.api.muteGroupMember(g.id, me.user.id, false); peer.api.muteGroupAll(g.id, true) }
        assertEquals("全员禁言中", vm.refused { vm.sendMessage("hello") })
        assertTrue(vm.messages.isEmpty())
    }
}
