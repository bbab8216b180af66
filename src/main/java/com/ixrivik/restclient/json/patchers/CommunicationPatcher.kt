package com.ixrivik.restclient.json.patchers

import com.ixrivik.restclient.model.Communication

/**
 * Compares a modified Communication object with the original and creates an json patch document
 * with all the canges.
 * Can only create the patch document if there where local changes to the communication object.
 */
class CommunicationPatcher : BasePatcher<Communication>() {

    override fun addPatchOperationsForSingleObject(objectToPatch: Communication, originalObject: Communication) {
        // Only the contents text is compared, so other changes to the communication yield no
        // operation.
        replaceIfDifferent("/contents",
            objectToPatch.contents.content,
            originalObject.contents.content)
    }
}
