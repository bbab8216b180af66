/*
 * Implementers only name their ResourceBundle; the interface does no lookup itself.
 */
package com.ixrivik.restclient.model;

/** An enum whose display text is looked up in the ResourceBundle named by {@link #getResourceName()}. */
public interface LocalizableEnum {

	public String getResourceName();

}
