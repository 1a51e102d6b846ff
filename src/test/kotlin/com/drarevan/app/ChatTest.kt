package com.drarevan.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.ChatSocket
import com.drarevan.app.data.TokenStore
import com.drarevan.app.data.User
import com.drarevan.app.data.VoiceRecorder
import com.drarevan.app.notify.MessageService
import com.drarevan.app.notify.Notifier
import com.drarevan.app.vm.AppViewModel
import com.drarevan.app.vm.ChatProtocol
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Settings
import stubserver.StubServer

/** Jobs 21-27 (chat) on AppViewModel against stubs/server; the other person talks through its own ApiClient + ChatSocket. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** The other person: an account, an ApiClient and a ChatSocket whose frames land in [inbox]. */
    class Person(val api: ApiClient, val user: User, val token: String) {
        val inbox = CopyOnWriteArrayList<ChatMessage>()
        private val socket = ChatSocket(token)

        fun connect() = apply {
            socket.connect(object : ChatSocket.Listener {
                override fun onMessage(fromId: Int, groupId: Int, messageId: Long, text: String, ts: Long, envelopeType: Int, clientMsgId: String?) {
                    inbox += ChatProtocol.message(messageId, false, fromId, groupId, ts, envelopeType, text, clientMsgId)
                }
                override fun onSignalAck(toId: Int, online: Boolean) {}
                override fun onSignal(fromId: Int, signal: JSONObject) {}
                override fun onReady(uid: Int) {}
                override fun onSent(clientMsgId: String?) {}
                override fun onClosed(reason: String) {}
            })
        }

        /** Sends an envelope to a user (or a group) and returns its client_msg_id. */
        fun send(to: Int, type: Int, body: String, group: Boolean = false): String = UUID.randomUUID().toString().also {
            if (group) socket.sendGroupMessage(to, body, it, type) else socket.sendMessage(to, body, it, type)
        }

        fun received(type: Int): ChatMessage {
            Stub.until("a message of type $type") { inbox.any { it.type == type } }
            return inbox.last { it.type == type }
        }
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun person(): Person {
        Stub.server
        var token: String? = null
        val api = ApiClient(tokenProvider = { token })
        val auth = runBlocking { api.register(Stub.unique("c"), "pw123456", Stub.server.settings.inviteCode, "test") }
        token = auth.token
        runBlocking { api.setFriendPermission("anyone") }
        return Person(api, auth.user, auth.token)
    }

    /** The VM's user (signed in through a stored session) and a friend of theirs, online. */
    private fun chatting(): Triple<AppViewModel, Person, Person> {
        val me = person(); val peer = person().connect()
        runBlocking { me.api.sendFriendRequest(peer.user.username) }
        TokenStore(app).apply { token = me.token; selfId = me.user.id; selfUsername = me.user.username }
        val vm = Stub.vm()
        Stub.until("friends") { vm.friends.any { it.id == peer.user.id } }
        return Triple(vm, me, peer)
    }

    private fun fetch(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    private fun AppViewModel.refused(action: () -> Unit): String? { error = null; action(); Stub.until("a refusal") { error != null }; return error }

    @Test
    fun conversationListUnreadAndNotificationsOnlyForClosedChats() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (vm, me, peer) = chatting()
        assertEquals(MessageService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        peer.send(me.user.id, ChatProtocol.TEXT, "在吗"); peer.send(me.user.id, ChatProtocol.TEXT, "hi")
        Stub.until("two unread") { vm.conversations.firstOrNull()?.unread == 2 }
        val item = vm.conversations.single()
        assertEquals(listOf(peer.user.id, false, peer.user.displayName, "hi"), listOf(item.conv.id, item.conv.isGroup, item.conv.title, item.preview))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = nm.allNotifications.single()
        assertEquals(2, n.number)
        // tapping it: MainActivity gets the conversation key and opens that chat; its notification goes
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(Notifier.EXTRA_OPEN_CONV, ChatProtocol.convKey(item.conv))).setup()
        assertEquals(item.conv.copy(title = peer.user.displayName), vm.activeConv)
        assertEquals(listOf("在吗", "hi"), vm.messages.map { it.text })
        assertEquals(0, vm.conversations.single().unread)
        assertTrue(nm.allNotifications.isEmpty())
        // while the chat is open, no notification
        peer.send(me.user.id, ChatProtocol.TEXT, "again")
        Stub.until("third message") { vm.messages.size == 3 }
        assertTrue(nm.allNotifications.isEmpty())
        vm.backFromChat()
        vm.logout()
        assertEquals(MessageService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun textAndEmojiOneToOneAndInAGroup() {
        val (vm, me, peer) = chatting()
        vm.openChatWith(peer.user)
        vm.sendMessage("   ")
        vm.sendMessage("你好 😀")
        assertEquals(listOf(true), vm.messages.map { it.fromMe })
        val got = peer.received(ChatProtocol.TEXT)
        assertEquals(listOf(me.user.id, 0, "你好 😀", vm.messages[0].clientMsgId), listOf(got.fromId, got.groupId, got.text, got.clientMsgId))
        peer.send(me.user.id, ChatProtocol.TEXT, "👍")
        Stub.until("reply") { vm.messages.any { !it.fromMe && it.text == "👍" } }
        val g = runBlocking { me.api.createGroup("小组", listOf(peer.user.id)) }
        vm.openGroupChat(g)
        assertTrue(vm.messages.isEmpty())
        vm.sendMessage("大家好")
        Stub.until("group message") { peer.inbox.any { it.groupId == g.id && it.text == "大家好" } }
        peer.send(g.id, ChatProtocol.TEXT, "收到", group = true)
        Stub.until("group reply") { vm.messages.any { it.groupId == g.id && it.fromId == peer.user.id && it.text == "收到" } }
        assertEquals(listOf("收到", "👍"), vm.conversations.map { it.preview })
    }

    @Test
    fun imageFromPickerAndCameraAndAFile() {
        val (vm, me, peer) = chatting()
        vm.openChatWith(peer.user)
        val cr = shadowOf(app.contentResolver)
        val picked = Uri.parse("content://gallery.test/images/7"); val pic = byteArrayOf(1, 2, 3, 4)
        cr.registerInputStream(picked, ByteArrayInputStream(pic))
        vm.openImagePicker()
        assertTrue(vm.showImagePicker)
        vm.pickGalleryImage(picked)
        assertFalse(vm.showImagePicker)
        assertArrayEquals(pic, fetch(peer.received(ChatProtocol.IMAGE).mediaUrl!!))
        peer.inbox.clear()
        val shot = vm.newCameraUri(); val photo = byteArrayOf(9, 8, 7)
        File(app.cacheDir, "camera/" + shot.lastPathSegment).writeBytes(photo)   // what the camera does
        vm.sendCameraShot(shot)
        assertArrayEquals(photo, fetch(peer.received(ChatProtocol.IMAGE).mediaUrl!!))
        val doc = Uri.parse("content://docs/report.pdf"); val pdf = ByteArray(300) { it.toByte() }
        cr.registerInputStream(doc, ByteArrayInputStream(pdf))
        vm.sendFile(doc)
        val file = peer.received(ChatProtocol.FILE)
        assertEquals(listOf("report.pdf", 300L), listOf(file.fileName, file.fileSize))
        assertArrayEquals(pdf, fetch(file.mediaUrl!!))
        // the peer's file arrives with what ChatMessage holds for it
        peer.send(me.user.id, ChatProtocol.FILE, ChatProtocol.mediaBody(file.mediaUrl!!, "back.pdf", 300))
        Stub.until("file in") { vm.messages.any { !it.fromMe && it.fileName == "back.pdf" && it.fileSize == 300L && it.mediaUrl == file.mediaUrl } }
        assertEquals("[文件] back.pdf", vm.conversations.single().preview)
    }

    @Test
    fun voiceMessageWithItsDuration() {
        val (vm, _, peer) = chatting()
        vm.openChatWith(peer.user)
        vm.startVoiceRecording()
        assertTrue(vm.recording)
        val sound = ByteArray(2000) { (it % 7).toByte() }
        // the microphone is a device: the test writes what it would record into the recorder's output file
        val recorder = AppViewModel::class.java.getDeclaredField("voiceRecorder\$delegate").apply { isAccessible = true }.get(vm) as Lazy<*>
        (VoiceRecorder::class.java.getDeclaredField("outFile").apply { isAccessible = true }.get(recorder.value) as File).writeBytes(sound)
        Thread.sleep(1100)
        vm.stopVoiceRecordingAndSend()
        assertFalse(vm.recording)
        val voice = peer.received(ChatProtocol.VOICE)
        assertEquals(2, ChatProtocol.voiceSeconds(voice))
        assertArrayEquals(sound, fetch(voice.mediaUrl!!))
        assertEquals("[语音]", vm.conversations.single().preview)
    }

    @Test
    fun recallDeleteAndClearSurviveARestart() {
        val (vm, me, peer) = chatting()
        vm.openChatWith(peer.user)
        val conv = vm.activeConv!!
        vm.sendMessage("撤回我"); vm.sendMessage("留着")
        val theirs = peer.send(me.user.id, ChatProtocol.TEXT, "对方的话")
        Stub.until("three messages") { vm.messages.size == 3 && peer.inbox.size == 2 }
        // someone else's message can't be recalled, neither by me nor by a forged recall from them
        assertEquals("只能撤回自己的消息", vm.refused { vm.recallMessage(conv, vm.messages.first { !it.fromMe }) })
        val kept = vm.messages.first { it.text == "留着" }
        peer.send(me.user.id, ChatProtocol.RECALL, ChatProtocol.recallBody(kept.clientMsgId!!))
        vm.recallMessage(conv, vm.messages.first { it.text == "撤回我" })
        assertEquals(ChatProtocol.recallBody(vm.messages[0].clientMsgId!!), peer.received(ChatProtocol.RECALL).text)
        peer.send(me.user.id, ChatProtocol.RECALL, ChatProtocol.recallBody(theirs))
        Stub.until("their recall") { vm.messages.first { !it.fromMe }.recalled }
        assertEquals(listOf(true, false, true), vm.messages.map { it.recalled })
        vm.deleteMessage(conv, kept)
        val shown = vm.messages.toList()
        // a new session reads the same history back from the device
        vm.logout()
        vm.login(me.user.username, "pw123456", remember = false)
        Stub.until("signed in again") { vm.authed && vm.conversations.isNotEmpty() }
        vm.openChatWith(peer.user)
        assertEquals(shown, vm.messages.toList())
        assertEquals("对方撤回了一条消息", vm.conversations.single().preview)
        vm.clearChat(conv)
        assertTrue(vm.messages.isEmpty())
        assertEquals("", vm.conversations.single().preview)
    }

    @Test
    fun readReceiptsWhileOn() {
        val (vm, me, peer) = chatting()
        vm.setReadReceipts(true)
        vm.openChatWith(peer.user)
        vm.sendMessage("看到请回复")
        val got = peer.received(ChatProtocol.TEXT)
        val mine = vm.messages.single()
        assertTrue(vm.peerRead < mine.ts)                                  // 已送达
        peer.send(me.user.id, ChatProtocol.READ, ChatProtocol.readBody(got.ts))
        Stub.until("read") { vm.peerRead >= mine.ts }                      // 已读
        // reading their message in the open chat tells them up to when
        peer.send(me.user.id, ChatProtocol.TEXT, "好的")
        val reply = peer.received(ChatProtocol.READ).let { r -> Stub.until("reply in") { vm.messages.size == 2 }; r }
        assertEquals(vm.messages[1].ts, ChatProtocol.readUpTo(reply.text))
        // off: nothing is sent (the text that follows arrives with no receipt before it)
        vm.setReadReceipts(false)
        peer.inbox.clear()
        peer.send(me.user.id, ChatProtocol.TEXT, "再来")
        Stub.until("third") { vm.messages.size == 3 }
        vm.sendMessage("end")
        Stub.until("end") { peer.inbox.any { it.text == "end" } }
        assertEquals(listOf(ChatProtocol.TEXT), peer.inbox.map { it.type })
    }

    @Test
    fun offlineMessageIsDeliveredOnceAfterReconnecting() {
        val me = person(); val peer = person().connect()
        runBlocking { peer.api.sendFriendRequest(me.user.username) }
        peer.send(me.user.id, ChatProtocol.TEXT, "离线消息")
        Thread.sleep(300)
        TokenStore(app).apply { token = me.token; selfId = me.user.id; selfUsername = me.user.username }
        val vm = Stub.vm()
        Stub.until("offline message") { vm.conversations.singleOrNull()?.preview == "离线消息" }
        vm.logout()
        vm.login(me.user.username, "pw123456", remember = false)
        Stub.until("signed in again") { vm.authed && vm.conversations.isNotEmpty() }
        peer.send(me.user.id, ChatProtocol.TEXT, "第二条")
        Stub.until("second") { vm.conversations.single().preview == "第二条" }
        vm.openChatWith(peer.user)
        assertEquals(listOf("离线消息", "第二条"), vm.messages.map { it.text })
    }

    /** Runs [check] against a server of its own whose curfew is [start, end) (hours). */
    private fun withCurfew(start: Int, end: Int, check: (AppViewModel, Person) -> Unit) {
        val shared = Stub.url
        val server = StubServer(Settings(curfewEnabled = true, curfewStart = start % 24, curfewEnd = end % 24, curfewMsg = "宵禁中"))
        System.setProperty("drarevan.server", server.start())
        try {
            val (vm, _, peer) = chatting()
            Stub.until("config") { vm.appConfig != null }
            vm.openChatWith(peer.user)
            check(vm, peer)
        } finally { System.setProperty("drarevan.server", shared); server.close() }
    }

    @Test
    fun curfewBlocksInsideItsWindow() = withCurfew(LocalTime.now().hour, LocalTime.now().hour + 1) { vm, _ ->
        assertEquals("宵禁中", vm.refused { vm.sendMessage("深夜") })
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
        val g = runBlocking { peer.api.createGroup("禁言群", listOf(me.user.id)) }
        runBlocking { peer.api.muteGroupMember(g.id, me.user.id, true) }
        vm.openGroupChat(g)
        assertEquals("你已被禁言", vm.refused { vm.sendMessage("hello") })
        runBlocking { peer.api.muteGroupMember(g.id, me.user.id, false); peer.api.muteGroupAll(g.id, true) }
        assertEquals("全员禁言中", vm.refused { vm.sendMessage("hello") })
        assertTrue(vm.messages.isEmpty())
    }
}
