package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * The live statistics of one wallboard: one item per agent and one value per entry. Both lists may
 * be null.
 */
data class WallboardStatsItem(
    @SerializedName("id") val id: String?,
    @SerializedName("agentsStatistics") val agentsStatistics: List<AgentStatistics>?,
    @SerializedName("accumulatedStatistics") val accumulatedStatistics: List<WallboardAccumulatedStatistics>?,
) {
    /**
     * One agent's figures; missing numbers parse as 0 and a missing connected flag as false.
     */
    data class AgentStatistics(
        @SerializedName("id") val id: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("totalCallDuration") val totalCallDuration: Long,
        @SerializedName("numCalls") val numCalls: Int,
        @SerializedName("totalInboundCallDuration") val totalInboundCallDuration: Long,
        @SerializedName("numInboundCalls") val numInboundCalls: Int,
        @SerializedName("totalOutboundCallDuration") val totalOutboundCallDuration: Long,
        @SerializedName("numOutboundCalls") val numOutboundCalls: Int,
        @SerializedName("averageCallTime") val averageCallTime: Int,
        @SerializedName("activeCalls") val activeCalls: Int,
        @SerializedName("connected") val connected: Boolean,
    )
}
