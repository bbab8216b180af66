/*
 * Enumerates request option names, including before and after for paging.
 */
package com.ixrivik.restclient.core;

public enum RequestOption {

	limit,
	order,


	/** paging */
	before,
	after,


	period,


	order_by,


	name,


	with,

	type,

	retrieval,

	include;
}
