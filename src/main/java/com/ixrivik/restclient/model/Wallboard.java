/*
 * Holds a wallboard's configuration: its entries, each with two thresholds, its agents, two agent
 * average-call-duration thresholds and three agent display flags. Entries and agents come in
 * through setters after construction. Every threshold is stored as a boxed Integer and read
 * through Conversions.nullToZero as a primitive int.
 */
package com.ixrivik.restclient.model;

import com.ixrivik.restclient.core.Conversions;

import java.util.List;

public class Wallboard {

    /**
     * One wallboard entry: an id, a name and two thresholds, all fixed by the constructor.
     */
    public static class Entry {
        private String id;
        private String name;

        /**
         * Boxed, so an entry built without a threshold holds null here; the getters convert it to
         * int.
         */
        private Integer threshold1;
        private Integer threshold2;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getThreshold1() {
            return Conversions.nullToZero(threshold1);
        }

        public int getThreshold2() {
            return Conversions.nullToZero(threshold2);
        }

        public Entry(String id, String name, Integer threshold1, Integer threshold2) {
            this.id = id;
            this.name = name;

            this.threshold1 = threshold1;
            this.threshold2 = threshold2;
        }

        @Override
        public String toString() {
            return "Entry [id=" + id + ", name=" + name + ", threshold1=" + threshold1 + ", threshold2=" + threshold2
                    + "]";
        }
    }

    public static class Agent {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Agent(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Agent " + name + " [" + id + "]";
        }
    }

    /**
     * id and name are fixed at construction; every other field is changed only through the setters
     * below, or not at all.
     */
    private final String id;
    private final String name;

    /**
     * entries and agents stay null until setEntries or setAgents runs.
     */
    private List<Entry> entries;

    private List<Agent> agents;

    /**
     * No method in this class assigns these two thresholds, so they keep whatever value the object
     * was given outside its constructors.
     */
    private Integer agentAvarageCallDurationThreshold1;
    private Integer agentAvarageCallDurationThreshold2;

    /**
     * The three display flags start true, and no method here changes them.
     */
    private boolean agentShowInbound = true;
    private boolean agentShowOutbound = true;
    private boolean agentShowTotal = true;

    public Wallboard(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Wallboard() {
        // The no-argument constructor uses an empty string for both id and name.
        this("", "");
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public void setAgents(List<Agent> agents) {
        this.agents = agents;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in this wallboard.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    public List<Agent> getAgents() {
        return agents;
    }

    public int getAgentAvarageCallDurationThreshold1() {
        return Conversions.nullToZero(agentAvarageCallDurationThreshold1);
    }

    public int getAgentAvarageCallDurationThreshold2() {
        return Conversions.nullToZero(agentAvarageCallDurationThreshold2);
    }

    public boolean agentShowInbound() {
        return agentShowInbound;
    }

    public boolean agentShowOutbound() {
        return agentShowOutbound;
    }

    public boolean agentShowTotal() {
        return agentShowTotal;
    }

    @Override
    public String toString() {
        return "Wallboard " + name + " [" + id + "]";
    }
}
