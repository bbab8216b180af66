/*
 * Carries one agent's call figures for a wallboard: call counts and summed durations in total,
 * inbound and outbound, plus an average call time, active calls and a connected flag. All values
 * come in through the constructor and are read through getters, since there are no setters.
 * oldestCallStartTime and logonTime are never assigned here, so they stay null and appear only in
 * toString.
 */
package com.ixrivik.restclient.model;

import java.util.Date;

public class WallboardAgentStatistics {

    private String id;
    private String name;

    /**
     * Durations are long and counts are int, so totals can grow past the int range while counts
     * stay small.
     */
    private long totalCallDuration;
    private int numCalls;
    private long totalInboundCallDuration;
    private int numInboundCalls;
    private long totalOutboundCallDuration;
    private int numOutboundCalls;
    /**
     * The average is stored as given; nothing here derives it from totalCallDuration and numCalls.
     */
    private int averageCallTime;
    private int activeCalls;
    private boolean connected;
    /**
     * Neither the constructor nor any method sets these two fields, so both stay null.
     */
    private Date oldestCallStartTime;
    private String logonTime;

    public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getTotalCallDuration() {
		return totalCallDuration;
	}

	public int getNumCalls() {
		return numCalls;
	}

	public int getActiveCalls() {
		return activeCalls;
	}

	public long getTotalInboundCallDuration() {
		return totalInboundCallDuration;
	}

	public int getNumInboundCalls() {
		return numInboundCalls;
	}

	public long getTotalOutboundCallDuration() {
		return totalOutboundCallDuration;
	}

	public int getNumOutboundCalls() {
		return numOutboundCalls;
	}

	public int getAverageCallTime() {
		return averageCallTime;
	}

	public boolean isConnected() {
		return connected;
	}


    public WallboardAgentStatistics(String id,
            String name,
            long totalCallDuration,
            int numCalls,
            long totalInboundCallDuration,
            int numInboundCalls,
            long totalOutboundCallDuration,
            int numOutboundCalls,
            int averageCallTime,
            int activeCalls,
            boolean connected) {

        this.id = id;
        this.name = name;
        this.totalCallDuration = totalCallDuration;
        this.numCalls = numCalls;
        this.totalInboundCallDuration = totalInboundCallDuration;
        this.numInboundCalls = numInboundCalls;
        this.totalOutboundCallDuration = totalOutboundCallDuration;
        this.numOutboundCalls = numOutboundCalls;

        this.averageCallTime = averageCallTime;
        this.activeCalls = activeCalls;
        this.connected = connected;
    }

    @Override
    public String toString() {
        // The text starts with the label "CallQueueAgentInfo" and ends in a newline, so inside
        // WallboardStatistics.toString each agent's text is followed by a line break before the
        // next comma.
        return "CallQueueAgentInfo [id=" + id + ", name" + name + ", totalCallDuration" + totalCallDuration + ", numCalls" + numCalls + ", totalInboundCallDuration" + totalInboundCallDuration
                + ", numInboundCalls" + numInboundCalls + ", totalOutboundCallDuration" + totalOutboundCallDuration + ", numOutboundCalls" + numOutboundCalls + ", averageCallTime" + averageCallTime
                + ", activeCalls" + activeCalls + ", connected" + connected + ", logonTime" + logonTime + ", oldestCallStartTime" + oldestCallStartTime + ", oldestCallStartTime"
                + "\n";
    }

}
