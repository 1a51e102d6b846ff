package com.drarevan.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.ApiClient
import com.drarevan.app.data.AuthResult
import com.drarevan.app.data.TokenStore
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Test helpers: one stubs/server per test JVM, the app pointed at it, and waiting on the main looper. */
object Stub {
    /**
     * The first touch starts the server, once per JVM, and publishes its address as
     * drarevan.server.
     */
    val server: StubServer by lazy { StubServer().also { System.setProperty("drarevan.server", it.start()) } }
    /**
     * Reading server first forces the start, so the property is set before it is read.
     */
    val url: String get() = server.let { System.getProperty("drarevan.server")!! }
    /**
     * The counter keeps names apart when the nanoTime remainder repeats.
     */
    private val n = AtomicInteger()

    /** A name no other test uses (the server lives for the whole JVM). */
    fun unique(prefix: String) = "$prefix${System.nanoTime() % 100000}${n.incrementAndGet()}"

    /** A new account (password pw123456) with an ApiClient of its own; [permission] sets who may add it. */
    fun account(permission: String? = null): Pair<ApiClient, AuthResult> {
        server   // ApiClient reads the address when it is made
        // The provider reads this variable on each call, so setting it after register signs in
        // later calls.
        var token: String? = null
        val api = ApiClient(tokenProvider = { token })
        val auth = runBlocking { api.register(unique("u"), "pw123456", server.settings.inviteCode, "test") }
        token = auth.token
        permission?.let { runBlocking { api.setFriendPermission(it) } }
        return api to auth
    }

    /** Stores [user]'s session in the app, as if it had logged in before. */
    fun storeSession(token: String, user: User) {
        TokenStore(ApplicationProvider.getApplicationContext()).also { it.token = token; it.selfId = user.id; it.selfUsername = user.username }
    }

    /** The application's AppViewModel, created after the server address is set. */
    fun vm(): AppViewModel {
        server
        return ApplicationProvider.getApplicationContext<DrarevanApplication>().appVm
    }

    /** Runs the main looper until [cond] holds (I/O runs on other threads meanwhile). */
    fun until(what: String = "condition", timeoutMs: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // Checked after cond, so a condition met on the last pass still succeeds.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
