/*
 * Tests call rules directly, with no server or looper: CallRecord round-trips through JSON, its
 * labels, missed flags and duration formatting, the priority order of CallStats.verdict, and which
 * ICE server entries buildIceServers keeps or drops.
 */
package com.drarevan.app

import com.drarevan.app.call.CallManager
import com.drarevan.app.call.CallManager.CallStats
import com.drarevan.app.data.CallRecord
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRulesTest {
    @Test
    fun callRecordParsesLabelsAndFormats() {
        assertEquals(CallRecord(true, "done", 75), CallRecord.parse(CallRecord(true, "done", 75).toJson()))
        assertEquals(0, CallRecord.parse(CallRecord(false, "miss", 9).toJson())!!.dur) // dur only for done
        assertEquals(CallRecord(false, "busy", 0), CallRecord.parse("""{"kind":"voice","result":"busy"}"""))
        // Null, empty, non-JSON, an unknown kind and a missing result must each parse to null; the
        // input doubles as the assertion message.
        for (bad in listOf(null, "", "not json", """{"kind":"fax","result":"done"}""", """{"kind":"voice"}"""))
            assertNull(bad, CallRecord.parse(bad))
        val reject = CallRecord(false, "reject", 0)
        assertEquals("对方已拒绝", reject.label(iAmCaller = true))
        assertEquals("已拒绝", reject.label(iAmCaller = false))
        // 75 seconds is shown as minutes and seconds, 01:15.
        assertEquals("通话时长 01:15", CallRecord(true, "done", 75).label(true))
        // An unknown result falls back to the generic call label.
        assertEquals("[通话]", CallRecord(true, "odd", 0).label(true))
        // A cancelled call counts as missed only for the callee, and a rejected call is not missed
        // for the callee who rejected it.
        assertTrue(CallRecord(false, "cancel", 0).missedFor(iAmCaller = false))
        assertFalse(CallRecord(false, "cancel", 0).missedFor(iAmCaller = true))
        assertFalse(reject.missedFor(iAmCaller = false))
        assertEquals("[视频通话]", CallRecord.preview("""{"kind":"video","result":"done","dur":3}"""))
        assertEquals("[通话]", CallRecord.preview("{"))
        assertEquals("59:59", CallRecord.formatDur(3599))
        // From one hour up the hours appear unpadded: 3725 s is 1 h 2 min 5 s.
        assertEquals("1:02:05", CallRecord.formatDur(3725))
        // A negative duration is shown as zero.
        assertEquals("00:00", CallRecord.formatDur(-4))
    }

    @Test
    fun callStatsLossAndVerdictOrder() {
        fun stats(sent: Long, recv: Long, lost: Long, type: String = "host") =
            CallStats(0, 0, sent, recv, lost, 0.0, type, 0.0)
        // Loss is lost over received plus lost: 50 / (950 + 50) = 5.0%; the sent count plays no
        // part.
        assertEquals(5.0, stats(1, 950, 50).lossPercent, 1e-9)
        // With nothing received and nothing lost the result is 0.0, not a division by zero.
        assertEquals(0.0, stats(1, 0, 0).lossPercent, 1e-9)
        // nothing sent wins over nothing received, which wins over loss and relay
        assertEquals("本机没有发出音频(麦克风没采到)", stats(0, 0, 50, "relay").verdict())
        assertEquals("收不到对方音频(媒体单向不通)", stats(10, 0, 50, "relay").verdict())
        // 95 received and 5 lost is 5.0% and counts as choppy, while 96/4 (4.0%) passes, so the
        // threshold lies between them.
        assertEquals("丢包 5.0%,会断续", stats(10, 95, 5, "relay").verdict())
        assertEquals("正常(经中继)", stats(10, 96, 4, "relay").verdict())
        assertEquals("正常", stats(10, 96, 4).verdict())
    }

    @Test
    fun iceServersFromStringOrArray() {
        // Entries whose urls is a number, an empty array or missing are dropped; a single string
        // becomes a one-element list.
        val servers = CallManager.buildIceServers(JSONArray("""[
            {"urls":"stun:a:3478"},
            {"urls":["turn:b:3478","turns:b:5349"],"username":"u","credential":"p"},
            {"urls":42}, {"urls":[]}, {"username":"x"},
            {"urls":"turn:c","username":"","credential":""}]"""))
        assertEquals(listOf(listOf("stun:a:3478"), listOf("turn:b:3478", "turns:b:5349"), listOf("turn:c")), servers.map { it.urls })
        // Entries without credentials, or with empty ones, get empty strings.
        assertEquals(listOf("", "u", ""), servers.map { it.username })
        assertEquals(listOf("", "p", ""), servers.map { it.password })
    }
}
