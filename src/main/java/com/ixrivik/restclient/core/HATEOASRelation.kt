package com.ixrivik.restclient.core

/**
 * The HATEOAS relations as used by the Ixrivik API. Not all values in this enumeration define an relation used by the Ixrivik API, but all values defined by the
 * Ixrivik API are here.
 *
 */
enum class HATEOASRelation {
    self,
    edit,
    set,
    previous,
    next,
    refresh,
    create,
    remove,
    more;

    companion object {

        fun fromString(relation: String): HATEOASRelation {

            // Matching is exact and case-sensitive against the enum names, which are in lowercase.
            for (rel in entries) {
                if (rel.name == relation) return rel
            }

            // An unrecognised relation falls back to refresh instead of throwing.
            return refresh // TODO: this is wrong, we cannot crash, but it should become unknown
        }
    }
}
