/*
 * Applies one patch operation to the phone line settings and reports completion, with no result
 * value, through an ApiListener.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.fragment.headless.BaseApiCallFragment.ApiListener
import com.ixrivik.restclient.json.PatchDocument

interface SettingsPhonelinePatcher {
    fun patchPhoneLine(patchOperation: PatchDocument.PatchOperation, patchPhoneLineListener: ApiListener<Void?>)
}
