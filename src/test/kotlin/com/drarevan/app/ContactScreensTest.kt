/*
 * Drives MainActivity's contact and group screens through the Compose rule, while each other
 * account acts through its own ApiClient and the results are checked on the server side. signIn
 * logs in a fresh account through the shared view model. It makes each given Person a friend by
 * sending requests both ways, then reloads contacts and waits until the friend count matches.
 * shows() waits for text nodes (substring match by default), and menu() opens the overflow menu
 * and picks an item. The tests cover adding by search and by QR scan against each side's
 * permission, handling requests, the friend menu, and creating and managing groups.
 */
package com.drarevan.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Add friend, scan, requests, friend menu, create and manage a group, from MainActivity; others act through their own ApiClient. */
@RunWith(RobolectricTestRunner::class)
class ContactScreensTest {
    private val server = Stub.server // before the activity creates the app's view model
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This Person has no token or socket; it only needs an API client and the user.
     */
    class Person(val api: ApiClient, val user: User)

    /**
     * The permission string goes to Stub.account. These tests use "verify", "none" and "anyone".
     */
    private fun person(permission: String = "verify") = Stub.account(permission).let { (api, auth) -> Person(api, auth.user) }

    /** Signs in and returns me; [friends] become my friends first. */
    private fun signIn(vararg friends: Person): Person {
        val me = person()
        val vm = Stub.vm()
        // Logs in through the view model with remember = false.
        vm.login(me.user.username, "pw123456", false)
        Stub.until { vm.authed }
        // Requests go both ways by publicId. The wait on the friend count below relies on this
        // making each pair friends.
        friends.forEach { runBlocking { it.api.sendFriendRequest(me.user.publicId!!); me.api.sendFriendRequest(it.user.publicId!!) } }
        // The friendships were made through the API rather than the VM, so contacts are reloaded
        // before the count is checked.
        vm.loadContacts()
        Stub.until { vm.friends.size == friends.size }
        return me
    }

    /**
     * substring = false is for labels that also appear inside longer text on the same screen.
     */
    private fun shows(text: String, substring: Boolean = true) =
        Stub.until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test fun addFriendBySearch() {
        val me = signIn()
        val verify = person("verify"); val none = person("none")
        menu("添加朋友")
        val field = rule.onNodeWithText("搜索 ID / 手机号 / 用户名")
        field.performTextInput(verify.user.username)
        // The IME action submits the search, and exactly one result is expected for a unique
        // username.
        field.performImeAction()
        shows("搜索结果(1)")
        rule.onNodeWithText("添加").performClick()
        shows("已发送好友请求")
        // The server side confirms that exactly one incoming request exists, and that it is from
        // `me`.
        assertEquals(listOf(me.user.id), runBlocking { verify.api.incomingRequests() }.map { it.fromId })
        // the other side's rule: "none" refuses everyone
        field.performTextClearance()
        // The second search uses the publicId, and the refusal comes from the target's "none"
        // permission.
        field.performTextInput(none.user.publicId!!)
        shows(none.user.displayName)
        rule.onNodeWithText("添加").performClick()
        shows("对方不允许任何人添加好友")
    }

    @Test fun scanQrCodeShowsCardAndAdds() {
        val me = signIn()
        val b = person()
        menu("添加朋友")
        rule.onNodeWithText("扫一扫").performClick()
        val activity = shadowOf(rule.activity)
        // Tapping scan launches an activity for result. The test answers that launch with a
        // SCAN_RESULT extra holding b's publicId.
        val scan = activity.nextStartedActivityForResult
        activity.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", b.user.publicId))
        shows("扫描结果")
        rule.onNodeWithText(b.user.displayName).assertExists()
        rule.onNodeWithText("加为好友").performClick()
        shows("已发送好友请求")
        assertEquals(listOf(me.user.id), runBlocking { b.api.incomingRequests() }.map { it.fromId })
    }

    @Test fun friendRequestsAcceptRejectAndSent() {
        val me = signIn()
        val b = person(); val c = person(); val d = person()
        // b and c ask by different identifiers (publicId with a note, and username). d receives a
        // request from `me` through the VM, so d should be listed under sent requests.
        runBlocking { b.api.sendFriendRequest(me.user.publicId!!, "hi"); c.api.sendFriendRequest(me.user.username) }
        Stub.vm().addFriend(d.user.username)
        rule.onNodeWithText("通讯录").performClick()
        shows("好友请求(2)")
        rule.onNodeWithText("已发送的请求").assertExists()
        rule.onNodeWithText(d.user.displayName).assertExists()
        rule.onAllNodesWithText("接受")[0].performClick() // b asked first
        shows("好友请求(1)")
        rule.onNodeWithText("拒绝").performClick()
        // After c is rejected, the header carrying count 1 disappears.
        Stub.until { rule.onAllNodesWithText("好友请求(1)").fetchSemanticsNodes().isEmpty() }
        // b became a friend of `me`, and c did not become anyone's friend.
        assertEquals(listOf(me.user.id), runBlocking { b.api.friends() }.map { it.id })
        assertTrue(runBlocking { c.api.friends() }.isEmpty())
    }

    @Test fun friendMenuRemarkBlockUnblockRemove() {
        // b uses "anyone" so that signIn(b) can make the two friends.
        val b = person("anyone")
        signIn(b)
        rule.onNodeWithText("通讯录").performClick()
        shows(b.user.displayName)
        rule.onNodeWithText(b.user.displayName).performClick()
        rule.onNodeWithText("备注").performTextInput("老王")
        rule.onNodeWithText("保存").performClick()
        Stub.until { rule.onAllNodesWithText("老王").fetchSemanticsNodes().size >= 2 } // dialog title and list
        rule.onNodeWithText("拉黑").performClick()
        shows("解除拉黑")
        rule.onNodeWithText("解除拉黑").performClick()
        // Unblocking removes the blacklist label from the dialog.
        Stub.until { rule.onAllNodesWithText("黑名单").fetchSemanticsNodes().isEmpty() }
        // The list now shows the friend under the remark, so the remark is what gets tapped.
        rule.onNodeWithText("老王").performClick()
        rule.onNodeWithText("删除好友").performClick()
        shows("还没有好友")
        assertTrue(runBlocking { b.api.friends() }.isEmpty())
    }

    @Test fun createGroupFromFriends() {
        val b = person("anyone"); val c = person("anyone")
        signIn(b, c)
        menu("发起群聊")
        rule.onNodeWithText("群名称").performTextInput("周末")
        rule.onNodeWithText(b.user.displayName).performClick()
        rule.onNodeWithText(c.user.displayName).performClick()
        // The button label carries the number of selected friends: two picked gives the count 2.
        rule.onNodeWithText("创建(2)").performClick()
        shows("通讯录") // back on the main screen once created
        rule.onNodeWithText("通讯录").performClick()
        shows("群聊(1)")
        rule.onNodeWithText("周末").assertExists()
        // The group is visible from b's own account, not just in this UI.
        assertEquals(listOf("周末"), runBlocking { b.api.myGroups() }.map { it.name })
    }

    @Test fun manageGroupMembersAndLeave() {
        val b = person("anyone"); val c = person("anyone")
        signIn(b, c)
        val vm = Stub.vm()
        // The group is created through the VM to skip the creation screen. Three members are
        // listed: `me` plus b and c.
        vm.createGroup("周末", listOf(b.user.id, c.user.id))
        rule.onNodeWithText("通讯录").performClick()
        shows("周末")
        rule.onNodeWithText("周末").performClick()
        rule.onNodeWithContentDescription("群管理").performClick()
        shows("群成员(3)")
        rule.onNodeWithText(b.user.displayName).performClick()
        rule.onNodeWithText("设为管理员").performClick()
        shows("管理员", substring = false)
        rule.onNodeWithText(c.user.displayName).performClick()
        rule.onNodeWithText("禁言").performClick()
        shows("已禁言", substring = false)
        rule.onNodeWithText("全员禁言").performClick()
        shows("全员禁言中")
        rule.onNodeWithText(c.user.displayName).performClick()
        rule.onNodeWithText("移出群聊").performClick()
        shows("群成员(2)")
        // The removed member no longer belongs to any group.
        assertTrue(runBlocking { c.api.myGroups() }.isEmpty())
        rule.onNodeWithText("退出群聊").performClick()
        rule.onNodeWithText("退出").performClick()
        // Leaving closes the management screen, which clears vm.manageGroup.
        Stub.until { vm.manageGroup == null }
        assertEquals("owner", runBlocking { b.api.groupMembers(b.api.myGroups()[0].id) }.myRole) // the admin takes over
    }
}
