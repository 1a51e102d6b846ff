/*
 * Registers one account through its own ApiClient and posts a moment there, then signs a fresh
 * AppViewModel in as a second user and expects deleting that moment to leave the server's refusal
 * text in vm.error.
 */
package com.drarevan.app

import com.drarevan.app.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A moments rule on AppViewModel against stubs/server (moments themselves run from the screens in MainScaffoldTest). */
@RunWith(RobolectricTestRunner::class)
class MomentsTest {
    @Test
    fun deletingSomeoneElsesMomentIsRefused() {
        Stub.server
        var token: String? = null
        val other = ApiClient(tokenProvider = { token })
        // The token lambda reads this var, so assigning the registered token here makes the later
        // calls of other authenticated.
        token = runBlocking { other.register(Stub.unique("p"), "pw123456", Stub.server.settings.inviteCode, "test") }.token
        runBlocking { other.postMoment("B 的", null) }
        val theirs = runBlocking { other.feed() }.single()
        val vm = Stub.vm()
        vm.register(Stub.unique("p"), "pw123456", Stub.server.settings.inviteCode)
        Stub.until("signed in") { vm.authed }
        // Cleared so that the wait below can only end on an error raised by deleteMoment.
        vm.error = null
        vm.deleteMoment(theirs.id)
        Stub.until("refused") { vm.error != null }
        assertEquals("只能删除自己的动态", vm.error)
    }
}
