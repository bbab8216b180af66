/*
 * Pairs a payload object with optional HATEOAS links; getLinks never returns null, giving an empty
 * list when no links were set and a read-only view otherwise.
 */
package com.ixrivik.restclient.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RESTObject <T> {

	private final T object;
	private final List<HATEOASLink> links;

	/** Object without links (HATEOAS) */
	public RESTObject(T object) {
		// The cast picks the varargs constructor, which stores null links.
		this(object, (HATEOASLink[]) null);
	}
	/** Object with its own HATEOAS links (as outbound links). */
	public RESTObject(T object, List<HATEOASLink> links) {
		super();
		this.object = object;
		this.links = links;
	}

	public RESTObject(T object, HATEOASLink...links) {
		super();
		this.object = object;
		// Copies the array into its own list.
		this.links = links != null ? new ArrayList<>(Arrays.asList(links)) : null;
	}

	public T getObject() {
		return object;
	}
	public List<HATEOASLink> getLinks() {
		return this.links == null ? Collections.emptyList() : Collections.unmodifiableList(links);
	}

	@Override
	public String toString() {
		return "[object="+this.object+", links="+this.links+"]";
	}
}
