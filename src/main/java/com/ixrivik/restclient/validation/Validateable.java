package com.ixrivik.restclient.validation;

/**
 * Marker for types a Validator may check.
 */
public interface Validateable
{
	// Interface Marker
}
