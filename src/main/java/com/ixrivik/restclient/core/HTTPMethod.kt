package com.ixrivik.restclient.core

/**
 * The HTTP methods that are supported by the Ixrivik Rest API. This is a subset of all available HTTP methods.
 *
 */
enum class HTTPMethod {
    GET, POST, DELETE, PUT, PATCH;

    companion object {

        fun fromString(restMethod: String): HTTPMethod {

            for (httpMethod in entries) {
                // Case-sensitive, so "get" does not match GET and falls through to the default.
                if (httpMethod.name == restMethod) return httpMethod
            }

            // An unrecognised method falls back to GET instead of throwing.
            return GET // TODO: this is wrong, we cannot crash, but it should become unknown
        }
    }
}
