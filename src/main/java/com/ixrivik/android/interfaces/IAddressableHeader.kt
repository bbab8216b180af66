/*
 * Switches an addressable header between a compact form, with an optional close listener, and its
 * default form.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.view.AddressableHeader

interface IAddressableHeader {
    fun switchToCompactHeader(closeHeaderListener: AddressableHeader.CloseHeaderListener?)

    fun switchToDefaultHeader()
}
