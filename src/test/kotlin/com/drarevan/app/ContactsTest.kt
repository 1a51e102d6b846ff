package com.drarevan.app

import android.graphics.Bitmap
import android.net.Uri
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.ApiException
import com.drarevan.app.data.Conversation
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 14-20 (contacts, groups, moments) on AppViewModel against stubs/server; others act through their own ApiClient. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /** A second person: an account of its own and an ApiClient holding its token. */
    class Person(val api: ApiClient, val user: User)

    private fun person(permission: String = "verify"): Person {
        Stub.server
        var token: String? = null
        val api = ApiClient(tokenProvider = { token })
        val auth = runBlocking { api.register(Stub.unique("p"), "pw123456", Stub.server.settings.inviteCode, "test") }
        token = auth.token
        runBlocking { api.setFriendPermission(permission) }
        return Person(api, auth.user)
    }

    /** The VM's user, registered through ApiClient and signed in through the VM's login. */
    private fun signedInVm(): Pair<AppViewModel, Person> {
        val me = person()
        val vm = Stub.vm()
        vm.login(me.user.username, "pw123456", false)
        Stub.until("signed in") { vm.authed }
        return vm to me
    }

    private fun AppViewModel.message(action: () -> Unit): String? {
        error = null
        action()
        Stub.until("a message") { error != null }
        return error
    }

    @Test
    fun addFriendBySearchFollowsTheirPermission() {
        val (vm, _) = signedInVm()
        val verify = person("verify"); val none = person("none"); val anyone = person("anyone")
        vm.search(verify.user.username)
        Stub.until("search") { !vm.searching && vm.searchResults.any { it.id == verify.user.id } }
        assertEquals("已发送好友请求", vm.message { vm.addFriend(verify.user.publicId!!) })
        assertEquals(listOf(verify.user.id), vm.sentRequests.map { it.id })
        assertEquals("对方不允许任何人添加好友", vm.message { vm.addFriend(none.user.username) })
        assertEquals("已添加好友", vm.message { vm.addFriend(anyone.user.publicId!!) })
        assertEquals(listOf(anyone.user.id), vm.friends.map { it.id })
        vm.search("  ")
        assertTrue(vm.searchResults.isEmpty() && !vm.searching)
    }

    @Test
    fun qrCodeScanAndFriendRequests() {
        val (vm, me) = signedInVm()
        // my QR code reads back as my public id, and a scan of someone's code shows their card
        val bmp: Bitmap = vm.myQrBitmap(300)!!
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertEquals(me.user.publicId, read)
        val b = person(); val c = person()
        vm.onScanResult(b.user.publicId)
        Stub.until("scanned card") { vm.scannedUser?.id == b.user.id }
        // incoming requests: accept one, reject the other
        runBlocking { b.api.sendFriendRequest(me.user.publicId!!, "hi"); c.api.sendFriendRequest(me.user.username) }
        vm.loadContacts()
        Stub.until("requests") { vm.incomingRequests.size == 2 }
        assertEquals("hi", vm.incomingRequests.first { it.fromId == b.user.id }.message)
        vm.respondRequest(vm.incomingRequests.first { it.fromId == b.user.id }.id, true)
        Stub.until("accepted") { vm.incomingRequests.size == 1 && vm.friends.map { it.id } == listOf(b.user.id) }
        vm.respondRequest(vm.incomingRequests[0].id, false)
        Stub.until("rejected") { vm.incomingRequests.isEmpty() }
        assertTrue(runBlocking { c.api.friends() }.isEmpty())
    }

    @Test
    fun friendMenuRemarkRemoveBlockUnblock() {
        val (vm, me) = signedInVm()
        val b = person("anyone")
        vm.addFriend(b.user.username)
        Stub.until("friend") { vm.friends.size == 1 }
        vm.openProfileFor(vm.friends[0])
        vm.setRemark(b.user.id, "老王")
        Stub.until("remark") { vm.friends[0].shownName == "老王" && vm.friendMenuTarget?.remark == "老王" }
        vm.removeFriend(b.user.id)
        Stub.until("removed") { vm.friends.isEmpty() && vm.friendMenuTarget == null }
        // a blocked user is refused
        vm.blockUser(b.user.id)
        Stub.until("blocked") { vm.blockedUsers.map { it.id } == listOf(b.user.id) }
        val refused = runCatching { runBlocking { b.api.sendFriendRequest(me.user.publicId!!) } }.exceptionOrNull()
        assertTrue(refused is ApiException)
        vm.unblockUser(b.user.id)
        Stub.until("unblocked") { vm.blockedUsers.isEmpty() }
        runBlocking { b.api.sendFriendRequest(me.user.publicId!!) }
    }

    @Test
    fun createAndManageGroup() {
        val (vm, _) = signedInVm()
        val b = person("anyone"); val c = person("anyone")
        vm.addFriend(b.user.username)
        Stub.until("friend") { vm.friends.size == 1 }
        vm.addFriend(c.user.username)
        Stub.until("friends") { vm.friends.size == 2 }
        vm.showCreateGroup = true
        vm.createGroup("周末", listOf(b.user.id, c.user.id))
        Stub.until("group") { vm.groups.size == 1 && !vm.showCreateGroup }
        val g = vm.groups[0]
        vm.openGroupFor(Conversation(g.id, true, g.name))
        Stub.until("members") { vm.groupMembers.size == 3 }
        assertEquals("owner", vm.myGroupRole)
        assertEquals(b.user.displayName, vm.memberName(g.id, b.user.id))
        vm.setGroupAdmin(b.user.id, true)
        Stub.until("admin") { vm.groupMembers.any { it.id == b.user.id && it.role == "admin" } }
        vm.muteGroupMember(c.user.id, true)
        Stub.until("muted") { vm.groupMembers.any { it.id == c.user.id && it.muted } }
        vm.muteGroupAll(true)
        Stub.until("all muted") { vm.groupAllMuted }
        // a plain member can't manage
        assertTrue(runCatching { runBlocking { c.api.removeGroupMember(g.id, b.user.id) } }.exceptionOrNull() is ApiException)
        vm.removeGroupMember(c.user.id)
        Stub.until("removed") { vm.groupMembers.size == 2 }
        vm.leaveGroup(g.id)
        Stub.until("left") { vm.manageGroup == null && vm.groups.isEmpty() }
        assertEquals("owner", runBlocking { b.api.groupMembers(g.id) }.myRole) // the admin takes over
    }

    @Test
    fun momentsPostLikeCommentDelete() {
        val (vm, me) = signedInVm()
        val b = person("anyone")
        vm.addFriend(b.user.username)
        Stub.until("friend") { vm.friends.size == 1 }
        val img = File.createTempFile("moment", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        vm.showPostMoment = true
        vm.postMoment("第一条", Uri.fromFile(img))
        Stub.until("posted") { vm.moments.size == 1 && !vm.showPostMoment }
        val mine = vm.moments[0]
        assertEquals("第一条", mine.text)
        assertTrue(mine.imageUrl!!.startsWith(Stub.url))
        // liking twice counts once
        vm.likeMoment(mine.id, true)
        Stub.until("liked") { vm.moments[0].likedByMe && vm.moments[0].likeCount == 1 }
        runBlocking { b.api.likeMoment(mine.id, true); b.api.likeMoment(mine.id, true); b.api.postMoment("B 的", null) }
        vm.commentMoment(mine.id, "不错")
        Stub.until("commented") { vm.moments.size == 2 && vm.moments.first { it.id == mine.id }.let { it.likeCount == 2 && it.comments.size == 1 } }
        vm.likeMoment(mine.id, false)
        Stub.until("unliked") { vm.moments.first { it.id == mine.id }.likeCount == 1 }
        // deleting someone else's moment is refused
        val theirs = vm.moments.first { it.authorId == b.user.id }
        assertEquals("只能删除自己的动态", vm.message { vm.deleteMoment(theirs.id) })
        vm.deleteMoment(mine.id)
        Stub.until("deleted") { vm.moments.map { it.id } == listOf(theirs.id) }
        assertNull(vm.moments.firstOrNull { it.authorId == me.user.id })
        assertFalse(vm.moments[0].likedByMe)
    }
}
