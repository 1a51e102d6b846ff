package com.drarevan.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.vm.AppViewModel
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Test helpers: one stubs/server per test JVM, the app pointed at it, and waiting on the main looper. */
object Stub {
    val server: StubServer by lazy { StubServer().also { System.setProperty("drarevan.server", it.start()) } }
    val url: String get() = server.let { System.getProperty("drarevan.server")!! }
    private val n = AtomicInteger()

    /** A name no other test uses (the server lives for the whole JVM). */
    fun unique(prefix: String) = "$prefix${System.nanoTime() % 100000}${n.incrementAndGet()}"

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
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
