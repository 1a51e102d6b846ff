/*
 * Checks that AppViewModel's curfew window wraps past midnight, using the stub server's settings,
 * and restores the changed settings after each test.
 */
package com.drarevan.app

import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Settings

/** The curfew rule on AppViewModel against stubs/server (the announcement and update screens: AccountScreenTest). */
@RunWith(RobolectricTestRunner::class)
class AccountAppTest {
    /**
     * Resets the three touched fields to the defaults of a fresh Settings.
     */
    @After fun resetServer() {
        val d = Settings()
        Stub.server.settings.apply {
            announcement = d.announcement; curfewEnabled = d.curfewEnabled; versionCode = d.versionCode
        }
    }

    @Test fun curfewAcrossMidnight() {
        Stub.server.settings.apply { curfewEnabled = true; curfewStart = 23; curfewEnd = 7; curfewMsg = "宵禁中" }
        val vm = Stub.vm()
        // curfewBlock is checked only after the config has arrived from the server.
        Stub.until("config") { vm.appConfig != null }
        // With start 23 and end 7, hours 23, 0, 3 and 6 are blocked. 7:00 is free, so the end hour
        // is exclusive, and 22:00 falls before the start.
        for (h in listOf(23, 0, 3, 6)) assertEquals("hour $h", "宵禁中", vm.curfewBlock(LocalTime.of(h, 30)))
        for (h in listOf(7, 12, 22)) assertNull("hour $h", vm.curfewBlock(LocalTime.of(h, 0)))
    }
}
