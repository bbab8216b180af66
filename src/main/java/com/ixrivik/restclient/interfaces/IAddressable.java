/*
 * Implementers expose a single getter for their AddressableType, and the interface asks for
 * nothing else.
 */
package com.ixrivik.restclient.interfaces;

import com.ixrivik.android.enums.AddressableType;

/** Interface for objects that can be addressed (called, mailed, chatted to, ...) as their {@link AddressableType} tells. */
public interface IAddressable {

	public AddressableType getAddressableType();

}
