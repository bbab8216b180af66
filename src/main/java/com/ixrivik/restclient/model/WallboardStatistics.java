/*
 * Bundles one wallboard's statistics under an id: accumulated entry values and per-agent
 * statistics. All three values arrive through setters. toString renders each list through
 * listToString.
 */
package com.ixrivik.restclient.model;

import java.util.List;

/**
 * Both lists stay null until their setters run; toString then shows such a list as "null".
 */
public class WallboardStatistics {

    private String id;

    private List<WallboardEntryValue> accumulatedStatistics;
    private List<WallboardAgentStatistics> agentsStatistics;

    public void setId(String id) {
        this.id = id;
    }

    public void setAccumulatedStatistics(List<WallboardEntryValue> accumulatedStatistics) {
        this.accumulatedStatistics = accumulatedStatistics;
    }

    public void setAgentsStatistics(List<WallboardAgentStatistics> agentsStatistics) {
        this.agentsStatistics = agentsStatistics;
    }

    public String getId() {
        return id;
    }

    public List<WallboardEntryValue> getAccumulatedStatistics() {
        return accumulatedStatistics;
    }

    public List<WallboardAgentStatistics> getAgentsStatistics() {
        return agentsStatistics;
    }

    /**
     * Joins each element's string form with a comma and no spaces or brackets, so three elements
     * "a", "b", "c" give "a,b,c". An empty list gives an empty string, which differs from the
     * "null" shown for a missing list.
     */
    private static String listToString(List<?> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object obj : list) {
            // The length check puts a comma before every element but the first. An element whose
            // text is empty adds nothing, so if the first element is empty, the second gets no
            // leading comma.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(obj);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "WallboardStatistics[id=" + id + ", accumulatedStatistics=" + listToString(accumulatedStatistics) + ", agentsStatistics=" + listToString(agentsStatistics) + "]";
    }
}
