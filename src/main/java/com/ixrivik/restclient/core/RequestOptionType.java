/*
 * One lower-case constant, chattable, whose name is the option value itself.
 */
package com.ixrivik.restclient.core;

/**
 * Values of the request option 'type'; the constant name is what is sent.
 */
public enum RequestOptionType {

	chattable;
}
