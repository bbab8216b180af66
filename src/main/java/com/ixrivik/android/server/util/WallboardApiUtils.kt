/*
 * Converts server wallboard responses into rest-client wallboard objects: a bare phone line, a
 * wallboard definition with entries and agents, and a statistics snapshot. Each function rejects a
 * null input with require and builds its result through constructor arguments and then setters
 * inside apply. Any null nested list becomes an empty ArrayList, so callers never receive null
 * collections.
 */
package com.ixrivik.android.server.util

import com.ixrivik.android.server.model.FullWallboardItem
import com.ixrivik.android.server.model.WallboardItem
import com.ixrivik.android.server.model.WallboardStatsItem
import com.ixrivik.restclient.model.Wallboard
import com.ixrivik.restclient.model.WallboardAgentStatistics
import com.ixrivik.restclient.model.WallboardEntryValue
import com.ixrivik.restclient.model.WallboardStatistics
import com.ixrivik.restclient.model.XCCPhoneLine

object WallboardApiUtils {

    /**
     * Only the oid and common name are kept.
     */
    fun convertToXCCPhoneLine(wallboardItem: WallboardItem?): XCCPhoneLine {
        require(wallboardItem != null)
        return XCCPhoneLine(
            wallboardItem.oid,
            wallboardItem.commonName
        )
    }

    fun convertToWallBoard(wallboardItem: FullWallboardItem?): Wallboard {
        require(wallboardItem != null)
        return Wallboard(
            wallboardItem.id,
            wallboardItem.name
        ).apply {
            // Entries keep their two thresholds by position. Null entry or agent lists become
            // empty ArrayLists, never null.
            setEntries(ArrayList(wallboardItem.entries?.map {
                Wallboard.Entry(
                    it.id,
                    it.name,
                    it.threshold1,
                    it.threshold2
                )
            } ?: emptyList()))
            setAgents(ArrayList(wallboardItem.agents?.map {
                Wallboard.Agent(
                    it.id,
                    it.name
                )
            } ?: emptyList()))
        }
    }

    /**
     * Builds the result with the no-argument constructor, then sets the id and both statistic
     * lists.
     */
    fun convertToWallBoardStatistics(wallboardItem: WallboardStatsItem?): WallboardStatistics {
        require(wallboardItem != null)
        return WallboardStatistics().apply {
            setId(wallboardItem.id)
            setAgentsStatistics(ArrayList(wallboardItem.agentsStatistics?.map {
                // The eleven values are passed by position, so their order must match the
                // WallboardAgentStatistics constructor.
                WallboardAgentStatistics(
                    it.id,
                    it.name,
                    it.totalCallDuration,
                    it.numCalls,
                    it.totalInboundCallDuration,
                    it.numInboundCalls,
                    it.totalOutboundCallDuration,
                    it.numOutboundCalls,
                    it.averageCallTime,
                    it.activeCalls,
                    it.connected
                )
            } ?: emptyList()))
            // Each accumulated value is paired with its entry id. A null list yields an empty
            // ArrayList.
            setAccumulatedStatistics(ArrayList(wallboardItem.accumulatedStatistics?.map {
                WallboardEntryValue(
                    it.id,
                    it.value
                )
            } ?: emptyList()))
        }
    }
}
