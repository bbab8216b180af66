/*
 * Gson model of one complete wallboard: its name, flags choosing whether inbound, outbound and
 * total agent figures are shown, two integer average-call-duration thresholds, and agent and entry
 * lists that may be null when absent.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class FullWallboardItem(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String,
    @SerializedName("agentShowInbound") val agentShowInbound: Boolean,
    @SerializedName("agentShowOutbound") val agentShowOutbound: Boolean,
    @SerializedName("agentShowTotal") val agentShowTotal: Boolean,
    @SerializedName("agentAvarageCallDurationThreshold1") val agentAvarageCallDurationThreshold1: Int,
    @SerializedName("agentAvarageCallDurationThreshold2") val agentAvarageCallDurationThreshold2: Int,
    @SerializedName("agents") val agents: List<WallboardAgent>?,
    @SerializedName("entries") val entries: List<WallboardEntry>?,
)
