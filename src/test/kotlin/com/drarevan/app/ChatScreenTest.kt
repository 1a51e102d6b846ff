/*
 * Exercises MainActivity's chat screen: text and emoji, group messages, images from the gallery
 * and the camera, files, voice messages, copy, recall, delete and clear, and read receipts.
 * chatting() creates two ChatTest.Person accounts and makes them friends. It then stores my
 * session, launches the activity and opens the chat with the online peer. The peer sends and
 * receives over its own socket, and its inbox confirms what arrived. Uploaded media are downloaded
 * again over HTTP and compared byte for byte with the input. Where a device would act, such as the
 * camera, the file picker or the microphone, the test writes the bytes into the uri or file the
 * app hands over.
 */
package com.drarevan.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.VoiceRecorder
import com.drarevan.app.vm.AppViewModel
import com.drarevan.app.vm.ChatProtocol
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Chat from MainActivity's chat screen; the other person talks through its own ApiClient + ChatSocket (ChatTest.Person). */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    @After fun close() = scenario.close()

    /** Me (a stored session, friends with an online peer) in MainActivity, with the chat with the peer open. */
    private fun chatting(): Triple<AppViewModel, ChatTest.Person, ChatTest.Person> {
        // Read only for the side effect of initializing the stub server before the accounts are
        // created.
        Stub.server
        // Only the peer connects its own socket; my connection comes from the activity's session.
        val me = ChatTest.Person.create(); val peer = ChatTest.Person.create().connect()
        runBlocking { me.api.sendFriendRequest(peer.user.username) }
        Stub.storeSession(me.token, me.user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val vm = app.appVm
        Stub.until("friends") { vm.friends.any { it.id == peer.user.id } }
        vm.openChatWith(peer.user)
        return Triple(vm, me, peer)
    }

    private fun waitText(text: String, n: Int = 1) =
        rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= n }
    /**
     * Waits up to 8 s until no node contains the text.
     */
    private fun gone(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * onNode needs exactly one node with a set-text action, which is the message input.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }
    /**
     * Downloads a media URL with a plain client, outside the app, and returns the body bytes.
     */
    private fun fetch(url: String): ByteArray = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test fun textAndEmojiOneToOneAndInAGroup() {
        val (vm, me, peer) = chatting()
        type("你好")
        rule.onNodeWithContentDescription("表情").performClick()
        rule.onNodeWithText("😀").performClick()
        rule.onNodeWithText("发送").performClick()
        // The emoji goes after the typed text, so the peer gets a single message holding both.
        assertEquals("你好😀", peer.received(ChatProtocol.TEXT).text)
        peer.send(me.user.id, ChatProtocol.TEXT, "收到👍")
        waitText("收到👍")
        // a group: my message reaches the member, theirs shows here
        val g = runBlocking { me.api.createGroup("小组", listOf(peer.user.id)) }
        vm.openGroupChat(g)
        type("大家好")
        rule.onNodeWithText("发送").performClick()
        Stub.until("group message") { peer.inbox.any { it.groupId == g.id && it.text == "大家好" } }
        // group = true sends to the group id rather than to a user.
        peer.send(g.id, ChatProtocol.TEXT, "群里回复", group = true)
        waitText("群里回复")
    }

    @Test fun imageFromThePickerAndTheCameraAndAFile() {
        val (_, me, peer) = chatting()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // one image in the device's MediaStore
        val pic = byteArrayOf(1, 2, 3, 4)
        val cr = app.contentResolver
        val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "a.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        cr.openOutputStream(uri)!!.use { it.write(pic) }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("相册").performClick()
        // Waits for the in-app gallery to list the inserted image before tapping it.
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("相册图片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("相册图片").performClick()
        assertArrayEquals(pic, fetch(peer.received(ChatProtocol.IMAGE).mediaUrl!!))
        // Picking closes the picker, and the sent image then shows in the chat.
        rule.onNodeWithText("选择图片").assertDoesNotExist()
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }
        // the camera writes its photo into the uri it was given
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        peer.inbox.clear()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("拍照").performClick()
        val photo = byteArrayOf(9, 8, 7)
        // Acts as the camera: writes the photo into the EXTRA_OUTPUT uri the app passed, then
        // returns RESULT_OK.
        scenario.onActivity { a ->
            val sa = shadowOf(a); val req = sa.nextStartedActivityForResult
            cr.openOutputStream(req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo) }
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent())
        }
        assertArrayEquals(photo, fetch(peer.received(ChatProtocol.IMAGE).mediaUrl!!))
        // a file from the system picker
        val doc = Uri.parse("content://docs/report.pdf"); val pdf = ByteArray(300) { it.toByte() }
        // The shadow resolver serves these 300 bytes for the document uri, as a provider would.
        shadowOf(cr).registerInputStream(doc, ByteArrayInputStream(pdf))
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("文件").performClick()
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            // Answers the picker's pending request with the document uri as the result data.
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
        }
        val file = peer.received(ChatProtocol.FILE)
        // The name sent matches the uri's last path segment.
        assertEquals("report.pdf", file.fileName)
        assertArrayEquals(pdf, fetch(file.mediaUrl!!))
        waitText("report.pdf")
        // An incoming file reuses the uploaded URL under another name, so the name shown must come
        // from the message itself.
        peer.send(me.user.id, ChatProtocol.FILE, ChatProtocol.mediaBody(file.mediaUrl!!, "back.pdf", 300))
        waitText("back.pdf")
    }

    @Test fun recordSendAndPlayAVoiceMessage() {
        val (vm, _, peer) = chatting()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription("切到语音").performClick()
        rule.onNodeWithText("点击 说话").performClick()
        waitText("点击 结束并发送")
        val sound = ByteArray(2000) { (it % 7).toByte() }
        // the microphone is a device: the test writes what it would record into the recorder's output file
        val recorder = AppViewModel::class.java.getDeclaredField("voiceRecorder\$delegate").apply { isAccessible = true }.get(vm) as Lazy<*>
        (VoiceRecorder::class.java.getDeclaredField("outFile").apply { isAccessible = true }.get(recorder.value) as File).writeBytes(sound)
        // Lets just over a second of real time pass before the recording is stopped.
        Thread.sleep(1100)
        rule.onNodeWithText("点击 结束并发送").performClick()
        val voice = peer.received(ChatProtocol.VOICE)
        assertArrayEquals(sound, fetch(voice.mediaUrl!!))
        waitText("2″")
        // ShadowMediaPlayer only prepares a data source it has media info for: 2000 ms long, with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(vm.messages.last().mediaUrl!!), ShadowMediaPlayer.MediaInfo(2000, 0))
        rule.onNodeWithContentDescription("播放语音").performClick()
        // While the voice message plays, its button offers to stop.
        rule.onNodeWithContentDescription("停止播放").assertExists()
    }

    @Test fun copyRecallDeleteAndClear() {
        val (vm, me, peer) = chatting()
        vm.sendMessage("撤回我"); vm.sendMessage("留着")
        val theirs = peer.send(me.user.id, ChatProtocol.TEXT, "对方的话")
        waitText("对方的话")
        // a forged recall of my message from them changes nothing
        peer.send(me.user.id, ChatProtocol.RECALL, ChatProtocol.recallBody(vm.messages.first { it.text == "留着" }.clientMsgId!!))
        longPress("留着")
        rule.onNodeWithText("复制").performClick()
        assertEquals("留着", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // someone else's message offers no recall
        longPress("对方的话")
        rule.onNodeWithText("撤回").assertDoesNotExist()
        rule.onNodeWithText("取消").performClick()
        longPress("撤回我")
        rule.onNodeWithText("撤回").performClick()
        rule.onNodeWithText("确定撤回").performClick()
        waitText("你撤回了一条消息")
        // My recall reaches the peer as a RECALL message of its own.
        Stub.until("recall") { peer.inbox.any { it.type == ChatProtocol.RECALL } }
        // theirs is the id returned by send, so this recall names the peer's own message and is
        // honoured.
        peer.send(me.user.id, ChatProtocol.RECALL, ChatProtocol.recallBody(theirs))
        waitText("对方撤回了一条消息")
        longPress("留着")
        rule.onNodeWithText("删除").performClick()
        gone("留着")
        // a new session reads the same history back from the device
        vm.logout()
        // The password must match the one ChatTest.Person.create registers with.
        vm.login(me.user.username, "pw123456", remember = false)
        Stub.until("signed in again") { vm.authed && vm.conversations.isNotEmpty() }
        vm.openChatWith(peer.user)
        waitText("对方撤回了一条消息")
        // After the reload the recall notice is back, but the deleted message stays deleted.
        rule.onNodeWithText("留着").assertDoesNotExist()
        rule.onNodeWithContentDescription("清空聊天").performClick()
        rule.onNodeWithText("清空").performClick()
        // Clearing the chat also removes both recall notices.
        gone("你撤回了一条消息")
        gone("对方撤回了一条消息")
    }

    @Test fun readReceiptOnMyLastMessage() {
        val (vm, me, peer) = chatting()
        vm.setReadReceipts(true)
        type("看到请回复")
        rule.onNodeWithText("发送").performClick()
        val got = peer.received(ChatProtocol.TEXT)
        waitText("已送达")
        // Marks everything up to my message's timestamp as read, which turns its status from
        // delivered to read.
        peer.send(me.user.id, ChatProtocol.READ, ChatProtocol.readBody(got.ts))
        waitText("已读")
        rule.onNodeWithText("已送达").assertDoesNotExist()
        // reading their message in the open chat tells them up to when
        peer.send(me.user.id, ChatProtocol.TEXT, "好的")
        waitText("好的")
        // The receipt carries the timestamp of the newest message in the open chat.
        assertEquals(vm.messages.last().ts, ChatProtocol.readUpTo(peer.received(ChatProtocol.READ).text))
        // off: nothing is sent (the text that follows arrives with no receipt before it)
        vm.setReadReceipts(false)
        peer.inbox.clear()
        peer.send(me.user.id, ChatProtocol.TEXT, "再来")
        waitText("再来")
        type("end")
        rule.onNodeWithText("发送").performClick()
        Stub.until("end") { peer.inbox.any { it.text == "end" } }
        // With receipts off, the peer's inbox holds only my text message and no READ.
        assertEquals(listOf(ChatProtocol.TEXT), peer.inbox.map { it.type })
    }
}
