package com.drarevan.app

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AcctProbeTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<DrarevanApplication>()
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close(); Stub.server.settings.versionCode = 1 }

    private fun state(step: String) {
        val q = shadowOf(Looper.getMainLooper())
        println("PROBE $step pending=${Snapshot.current.hasPendingChanges()} looperIdle=${q.isIdle} next=${runCatching { q.nextScheduledTaskTime }.getOrNull()} prog=${runCatching { app.appVm.updateProgress }.getOrNull()}")
    }

    @Test fun a_update() {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        Stub.server.settings.versionCode = 2
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(15000) { rule.onAllNodesWithText("发现新版本 1.0.4").fetchSemanticsNodes().isNotEmpty() }
        state("dialog")
        rule.onNodeWithText("立即更新").performClick()
        repeat(15) {
            Thread.sleep(300)
            state("t$it")
            val r = runCatching { rule.waitForIdle() }
            println("PROBE idle=${r.isSuccess}")
        }
    }

    @Test fun b_next() {
        state("b-start")
        Thread.getAllStackTraces().forEach { (t, st) -> println("PROBE thread ${t.name} ${t.state} ${st.take(6).joinToString(" < ")}") }
    }
}
