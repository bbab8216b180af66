/*
 * Builds a list of patch operations through fluent calls. Builders made by with, withNew or
 * withNewLink are children: each one puts its own path in front of every operation and passes it
 * up to its parent, so all operations end up in the root builder's list. build and toString also
 * walk up to the root, so calling them on any child gives the whole document.
 */
package com.ixrivik.restclient.json

class PatchDocumentBuilder {
    private val operations = mutableListOf<PatchDocument.PatchOperation>()
    /**
     * Each builder numbers the relations it creates from 100 upward. A child starts its own count
     * at 100 too, so an id is unique only under the same parent path.
     */
    private var relationIdSequence = 100
    private var parent : PatchDocumentBuilder? = null;
    private var parentPath : String? = null

    constructor()

    private constructor(parent: PatchDocumentBuilder, parentPath: String?) {
        this.parent = parent;
        this.parentPath = parentPath;
    }

    fun build(): PatchDocument =
        parent?.build() ?: PatchDocument(operations)

    /**
     * Unlike withNewLink, this returns the current builder rather than the child, so later calls
     * stay at the same level.
     */
    fun link(path: String?, oid: String?): PatchDocumentBuilder {
        withNewLink(path, oid)
        return this
    }


    fun set(path: String?, value: Any?): PatchDocumentBuilder = op(PatchDocument.PatchOperator.REPLACE, path, value)

    fun remove(vararg path: String): PatchDocumentBuilder = op(PatchDocument.PatchOperator.REMOVE, path(*path), null)

    fun op(op: PatchDocument.PatchOperator, path: String?, value: Any?): PatchDocumentBuilder {
        if (parent == null) {
            operations.add(PatchDocument.PatchOperation(op, path(path), value))
        } else {
            // Example: a child with parentPath "/rel/100" that is given "name" forwards
            // "/rel/100/name". The parent's own path call leaves this unchanged because it already
            // starts with a slash.
            parent!!.op(op, path(parentPath, path), value)
        }
        return this
    }

    fun with(vararg path : String?): PatchDocumentBuilder = PatchDocumentBuilder(this, path(*path))

    fun withNew(relation: String?): PatchDocumentBuilder = withNewLink(relation, null)

    fun withNewLink(relation: String?, with_oid: String?): PatchDocumentBuilder {
        // The first new relation takes id 100: it adds an operation at "/<relation>/100" with the
        // oid as its value, then returns a child builder rooted at that path.
        val id: Int = relationIdSequence++
        op(PatchDocument.PatchOperator.ADD, path(relation, id.toString()), with_oid)
        return with(relation, id.toString())
    }

    fun parent(): PatchDocumentBuilder = parent ?: this

    override fun toString(): String =
        parent?.toString() ?: operations.toString()

    companion object {
        // Trims each part and joins the parts so that each begins with a slash, e.g. ("a", "/b")
        // gives "/a/b". A null or blank part throws IllegalArgumentException, and so does the
        // single null that op passes on.
        fun path(vararg path: String?): String? {
            if (path.isEmpty()) {
                return null
            }
            val sb = StringBuilder()
            for (p in path) {
                if (p == null || p.trim { it <= ' ' }.isEmpty()) throw IllegalArgumentException("empty path element")
                if (!p.startsWith("/")) sb.append("/")
                sb.append(p.trim { it <= ' ' })
            }
            return sb.toString()
        }
    }
}
