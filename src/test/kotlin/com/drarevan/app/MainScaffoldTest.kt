/*
 * Checks MainActivity's Me tab, moments feed and conversation list through an empty Compose rule.
 * Each test first stores a session with start() and only then launches the activity. Other
 * accounts act through their own ApiClient, or through ChatTest.Person for live messages, and
 * their view is read back through the API to confirm the results. waitText waits up to 8 seconds
 * for a substring match, and tab() clicks the clickable node with the given label.
 */
package com.drarevan.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.AuthResult
import com.drarevan.app.vm.ChatProtocol
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Me tab, moments and the conversation list (open a chat) from MainActivity; the other person uses its own ApiClient / ChatSocket. */
@RunWith(RobolectricTestRunner::class)
class MainScaffoldTest {
    /**
     * The rule is empty because start() launches MainActivity itself, after the session has been
     * stored.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()

    /**
     * Accounts use "anyone", so a one-sided friend request in start() is enough.
     */
    private fun account() = Stub.account("anyone")

    /** Me as a stored session (befriended with [friend] first), then MainActivity. */
    private fun start(friend: AuthResult? = null): Pair<AuthResult, ActivityScenario<MainActivity>> {
        val (api, me) = account()
        // When a friend is given, `me` sends the request before the activity starts.
        friend?.let { runBlocking { api.sendFriendRequest(it.user.username) } }
        Stub.storeSession(me.token, me.user)
        return me to ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitText(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Requiring a click action picks the tab itself rather than other text with the same label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    @Test fun meTabShowsMyIdCopiesItAndMyQrCode() {
        val (me, _) = start()
        tab("我")
        val id = me.user.publicId!!
        waitText("ID: $id")
        rule.onNodeWithText(me.user.displayName).assertExists()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        rule.onNodeWithContentDescription("复制ID").performClick()
        // Copying puts exactly the public ID on the clipboard.
        assertEquals(id, clip.primaryClip!!.getItemAt(0).text)
        // The invite code is read from the app-wide view model's self user.
        val code = app.appVm.self!!.inviteCode!!
        rule.onNodeWithText("邀请码: $code").assertExists()
        rule.onNodeWithContentDescription("复制邀请码").performClick()
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("我的二维码").performClick()
        rule.onNodeWithContentDescription("我的二维码图片").assertExists()
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithContentDescription("我的二维码图片").assertDoesNotExist()
    }

    @Test fun momentsFeedPostWithImageLikeCommentDelete() {
        val (bApi, b) = account()
        // b posts before becoming my friend, yet the feed shown after start(b) includes the post.
        runBlocking { bApi.postMoment("B 的动态", null) }
        val (me, scenario) = start(b)
        tab("朋友圈")
        waitText("B 的动态")
        rule.onNodeWithContentDescription("赞").performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("取消赞").fetchSemanticsNodes().isNotEmpty() }
        // At this point the only text field on screen is the comment input.
        rule.onNode(hasSetTextAction()).performTextInput("不错")
        rule.onNodeWithText("发送").performClick()
        waitText("${me.user.displayName}: 不错")
        // post my own, with an image from the photo picker
        rule.onNodeWithContentDescription("发布朋友圈").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("第一条")
        rule.onNodeWithText("添加图片").performClick()
        val img = File.createTempFile("moment", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            // Answers the pending photo picker launch with a file URI, as a chosen image would be
            // returned.
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        }
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("已选图片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("发表").performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithContentDescription("动态图片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("第一条").assertExists()
        rule.onNodeWithContentDescription("删除动态").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(8000) { rule.onAllNodesWithText("第一条").fetchSemanticsNodes().isEmpty() }
        // Deleting my post leaves b's feed with only b's own post.
        assertEquals(listOf("B 的动态"), runBlocking { bApi.feed() }.map { it.text })
    }

    @Test fun conversationListShowsPreviewAndUnreadAndOpensTheChat() {
        val (api, auth) = account()
        // The friend account is also the live peer, so start(auth) befriends the account that then
        // sends the messages.
        val peer = ChatTest.Person(api, auth.user, auth.token).connect()
        val (me, _) = start(auth)
        peer.send(me.user.id, ChatProtocol.TEXT, "在吗"); peer.send(me.user.id, ChatProtocol.TEXT, "hi")
        waitText("hi")
        rule.onNodeWithText("2").assertExists() // unread count
        rule.onNodeWithText(peer.user.displayName).performClick()
        waitText("在吗")
        assertEquals(peer.user.id, app.appVm.activeConv?.id)
    }
}
