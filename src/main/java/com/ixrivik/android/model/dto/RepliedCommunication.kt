/*
 * Pairs a communication's oid with the content of its reply.
 */
package com.ixrivik.android.model.dto

data class RepliedCommunication(val oid: String, val content: String)
