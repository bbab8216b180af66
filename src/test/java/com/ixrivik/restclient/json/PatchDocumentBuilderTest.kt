/*
 * Checks that PatchDocumentBuilder nests child builders into one root document, gives each new
 * child an index, and joins trimmed path elements, and that it rejects blank or missing elements
 * before recording anything.
 */
package com.ixrivik.restclient.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PatchDocumentBuilderTest {

    /**
     * Renders each operation as "operator path value", so one list compare checks the order and
     * content of all operations.
     */
    private fun ops(b: PatchDocumentBuilder) = b.build().operations.map { "${it.operator} ${it.path} ${it.value}" }

    @Test
    fun nestedBuildersWriteIntoTheRootDocumentUnderTheirPaths() {
        val root = PatchDocumentBuilder().set("subject", "Hi")
        val participant = root.withNew("participants")
        participant.set("address", "a@example.com").link("person", "P1")
        root.remove("attachments", "7")
        root.withNew("participants").set("role", "to")
        root.with("recurrence").set("interval", 2)
        // The list is read through the child builder and still holds the whole root document; the
        // first withNew gives index 100 and the second 101, and link gives index 100 under the
        // child's own path.
        assertEquals(listOf(
            "REPLACE /subject Hi",
            "ADD /participants/100 null",
            "REPLACE /participants/100/address a@example.com",
            "ADD /participants/100/person/100 P1",
            "REMOVE /attachments/7 null",
            "ADD /participants/101 null",
            "REPLACE /participants/101/role to",
            "REPLACE /recurrence/interval 2"), ops(participant))
    }

    @Test
    fun pathElementsAreTrimmedAndBlankOrMissingOnesRejected() {
        // Each element is trimmed and its leading slash dropped before joining, so " a " and "/b"
        // give "/a/b".
        assertEquals("/a/b", PatchDocumentBuilder.path(" a ", "/b"))
        val b = PatchDocumentBuilder()
        assertThrows(IllegalArgumentException::class.java) { b.set(" ", 1) }
        assertThrows(IllegalArgumentException::class.java) { b.with("a", null) }
        assertThrows(IllegalArgumentException::class.java) { b.remove() }
        // The rejected calls added no operations.
        assertTrue(b.build().operations.isEmpty())
    }
}
