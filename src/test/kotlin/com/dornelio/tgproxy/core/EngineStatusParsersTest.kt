/*
 * Tests the core parsers of engine JSON and /proc/net/tcp, and how port-check targets are built
 * from the config. Snapshot deltas must never go negative, and port targets must skip the mode
 * already running while merging ports that two modes share.
 */
package com.dornelio.tgproxy.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineStatusParsersTest {
    @Test
    fun sliSnapshotParsesEngineJsonAndRejectsEmptyOrBroken() {
        val s = EngineSliSnapshot.fromJson(
            """{"transport":"ws","rx_bytes":5000,"mtproto_429_hits":2,"socks5_429_hits":1,
               "balancer_median_rtt_ms":null,"balancer_min_rtt_ms":40,"balancer_active_domain":null}""",
        )!!
        assertEquals("ws", s.transport)
        // total429Hits adds the MTProto and SOCKS5 hits, 2 + 1 = 3.
        assertEquals(3L, s.total429Hits)
        // With the median RTT null, the effective value falls back to the minimum, 40.
        assertEquals(40L, s.effectiveBalancerRttMs)
        assertEquals("", s.balancerActiveDomain)
        // An empty object and unparsable text both give null rather than a default snapshot.
        assertNull(EngineSliSnapshot.fromJson("{}"))
        assertNull(EngineSliSnapshot.fromJson("not json"))
    }

    @Test
    fun sliDeltasNeverGoNegativeAndStampLiveTraffic() {
        val before = EngineSliSnapshot(rxBytes = 5000, wsErrors = 3, lastLiveTrafficAtMs = 100)
        // Counters lower than before, as after an engine restart, give zero deltas. With no
        // traffic seen, the earlier stamp of 100 is kept, and that is not fresh at 50000.
        val restarted = EngineSliSnapshot(rxBytes = 1200, wsErrors = 1).withDeltaFrom(before, nowMs = 50_000)
        assertEquals(0L, restarted.deltaRxBytes)
        assertEquals(0L, restarted.deltaWsErrors)
        assertEquals(100L, restarted.lastLiveTrafficAtMs)
        assertFalse(restarted.hasFreshLiveTraffic(nowMs = 50_000))

        val flowing = EngineSliSnapshot(rxBytes = 9000, wsErrors = 3).withDeltaFrom(before, nowMs = 60_000)
        // 9000 - 5000 = 4000 received bytes, so the live-traffic stamp moves to now, 60000, and is
        // still fresh 10 s later.
        assertEquals(4000L, flowing.deltaRxBytes)
        assertEquals(60_000L, flowing.lastLiveTrafficAtMs)
        assertTrue(flowing.hasFreshLiveTraffic(nowMs = 70_000))
        assertEquals(86, flowing.liveSessionSuccessFloorPercent)
    }

    @Test
    fun warmPoolRemainingIsNeverNegative() {
        // Remaining is target minus ready, 4 - 1 = 3; with 6 ready of 4 it is clamped to 0.
        assertEquals(3, WarmPoolStatus.fromJson("""{"ready_total":1,"target_total":4}""")!!.remaining)
        assertEquals(0, WarmPoolStatus.fromJson("""{"ready_total":6,"target_total":4}""")!!.remaining)
        assertNull(WarmPoolStatus.fromJson("[1,2"))
    }

    @Test
    fun procNetTcpKeepsOnlyListenersWithTheirUids() {
        // Ports are hex: 2A30 is 10800 and 05A3 is 1443. Row 1 is in state 01 (established, not
        // listening), and row 3 has an unparsable port, so both drop out. The IPv6-length row 2
        // still counts.
        val tcp = """
            sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
             0: 0100007F:2A30 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 1 1
             1: 0100007F:05A3 0100007F:9C40 01 00000000:00000000 00:00000000 00000000 10050        0 2 1
             2: 00000000000000000000000001000000:05A3 00000000000000000000000000000000:0000 0A 0 0 0 10077 0 3
             3: 0100007F:ZZZZ 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10000        0 4 1
        """.trimIndent()
        assertEquals(mapOf(10800 to setOf(10123), 1443 to setOf(10077)), PortConflictCore.parseProcNetTcpListeners(tcp))
    }

    @Test
    fun portTargetsSkipTheRunningModeAndMergeSharedPorts() {
        val config = ProxyConfig(bindPort = 1443, socks5Port = 10888)
        // With MTProto already running on 1443, only the SOCKS5 port is left to check.
        val running = PortConflictCore.buildPortCheckTargets(config, runningMode = ProxyMode.MTPROTO)
        assertEquals(listOf(10888), running.map { it.port })

        // The failed SOCKS5 port 1443 equals the MTProto bind port, so one target carries both
        // labels and is marked as the active mode's port.
        val failed = PortConflictCore.buildPortCheckTargets(
            config, runningMode = null, failedMode = ProxyMode.SOCKS5, failedPort = 1443,
        )
        assertEquals(listOf(1443, 10888), failed.map { it.port })
        assertEquals("SOCKS5 · MTProto", failed[0].protocolLabel)
        assertTrue(failed[0].isActiveModePort)
    }
}
