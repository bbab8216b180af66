/*
 * Checks that an ApiErrorResponse built from an HTTP status and a JSON error body survives Java
 * serialization: it is written to bytes, read back, and compared as a whole and by message.
 */
package com.ixrivik.restclient.model.response

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiErrorResponseTest {

    @Test
    fun errorReadFromThePayloadComesBackWholeFromSerialization() {
        // The payload's message field becomes the response's message.
        val error = ApiErrorResponse.createFromPayload(404, """{"errorCode":404,"message":"Person not found","info":"oid 999"}""")
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(error) } }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as ApiErrorResponse
        assertEquals(error, copy)
        assertEquals("Person not found", copy.message)
    }
}
