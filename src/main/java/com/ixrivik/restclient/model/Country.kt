/*
 * Each country has two texts: the constant name, which fromString matches, and the label, which
 * toString shows.
 */
package com.ixrivik.restclient.model

/**
 * Country of a delivery address; the constant name is its JSON value, the label its display text.
 */
enum class Country(private val label: String) {
    Netherlands("Netherlands"),
    Belgium("Belgium"),
    Germany("Germany"),
    France("France"),
    UnitedKingdom("United Kingdom"),
    Greece("Greece"),
    Italy("Italy"),
    Portugal("Portugal"),
    Spain("Spain");

    /**
     * UnitedKingdom shows as "United Kingdom", but fromString needs "UnitedKingdom" and returns
     * null for the label.
     */
    override fun toString(): String = label

    companion object {
        /** Matches the constant name exactly; null or unknown text gives null. */
        fun fromString(value: String?): Country? = values().firstOrNull { it.name == value }
    }
}
