package com.drarevan.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Settings

/** Jobs 11-13 (settings, announcement and curfew, app update) on AppViewModel against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class AccountAppTest {
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()

    @After fun resetServer() {
        val d = Settings()
        Stub.server.settings.apply {
            announcement = d.announcement; curfewEnabled = d.curfewEnabled; versionCode = d.versionCode
        }
    }

    @Test fun friendPermissionAndReadReceipts() {
        val vm = Stub.vm()
        vm.register(Stub.unique("u"), "pw", Stub.server.settings.inviteCode)
        Stub.until("signed in") { vm.authed && !vm.loading }
        vm.updateFriendPermission("anyone")
        Stub.until("saved") { !vm.loading }
        assertEquals("anyone", vm.friendPermission)
        assertEquals("anyone", runBlocking { vm.api.getFriendPermission() })
        assertTrue(vm.readReceiptsOn)
        vm.setReadReceipts(false)
        assertFalse(vm.readReceiptsOn)
        assertFalse(app.getSharedPreferences("xs_settings", 0).getBoolean("read_receipts", true))
    }

    @Test fun announcementAndCurfewAcrossMidnight() {
        Stub.server.settings.apply {
            announcement = "今晚维护"; curfewEnabled = true; curfewStart = 23; curfewEnd = 7; curfewMsg = "宵禁中"
        }
        val vm = Stub.vm()
        Stub.until("config") { vm.appConfig != null }
        assertTrue(vm.showAnnouncement)
        assertEquals("今晚维护", vm.appConfig!!.announcement)
        vm.dismissAnnouncement()
        assertFalse(vm.showAnnouncement)
        for (h in listOf(23, 0, 3, 6)) assertEquals("hour $h", "宵禁中", vm.curfewBlock(LocalTime.of(h, 30)))
        for (h in listOf(7, 12, 22)) assertNull("hour $h", vm.curfewBlock(LocalTime.of(h, 0)))
    }

    @Test fun updateDownloadsWithProgressAndInstalls() {
        Stub.server.settings.versionCode = 2
        val vm = Stub.vm()
        Stub.until("update offered") { vm.updateInfo != null }
        assertEquals(2, vm.updateInfo!!.versionCode)
        vm.downloadAndInstall()
        Stub.until("downloaded") { !vm.updating }
        assertNull(vm.error)
        assertEquals(100, vm.updateProgress)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.drarevan.app.fileprovider/cache/update/drarevan-2.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(Stub.server.settings.apk, File(app.cacheDir, "update/drarevan-2.apk").readBytes())
        vm.dismissUpdate()
        assertNull(vm.updateInfo)
    }
}
