/*
 * A single method, so any type can report its number.
 */
package com.ixrivik.restclient

/**
 * An error code with its number, as carried by an ErrorResponse.
 */
interface ErrorCode {
    fun code(): Int
}
