package com.ixrivik.restclient.core;

import java.util.Collections;
import java.util.List;

/**
 * A page of wrapped objects plus optional meta data; both fields may be null.
 */
public class RESTList <T> {

	private final List<RESTObject<T>> data;
	private final MetaData meta;


	/** List without meta data */
	public RESTList(List<RESTObject<T>> data) {
		this(data, (MetaData) null);
	}
	/** List without links (as HATEOAS) but only with paging information */
	public RESTList(List<RESTObject<T>> data, Paging paging) {
		this(data, new MetaData(paging));
	}
	/** A list of objects with its own meta data */
	public RESTList(List<RESTObject<T>> data, MetaData meta) {
		super();
		this.data = data;
		this.meta = meta;
	}

	public List<RESTObject<T>> getData() {
		return data;
	}
	public MetaData getMeta() {
		return meta;
	}

	@Override
	public String toString() {
		// At most the first four items are printed to keep log lines short, e.g. a list of ten
		// prints items 0 to 3.
		return "[data="+(this.data != null ? this.data.subList(0, Math.min(this.data.size(), 4)) : null)+ ", "
						+ "meta="+this.meta+"]";
	}


	/** Meta data of a RESTList: paging information and HATEOAS links */
	public static class MetaData {
		private final Paging paging;
		private final List<HATEOASLink> links;
		/** Meta data without HATEOAS links but only with paging information */
		public MetaData(Paging paging) {
			this(paging, null);
		}
		/** Meta data with paging information and HATEOAS links */
		public MetaData(Paging paging, List<HATEOASLink> links) {
			super();
			this.paging = paging;
			this.links = links;
		}
		public Paging getPaging() {
			return paging;
		}
		public List<HATEOASLink> getLinks() {
			return links;
		}

		@Override
		public String toString() {
			// Links are left out; with no paging this prints "[]".
			return "["+(this.paging != null ? ("paging="+this.paging) : "")+"]";
		}


		/**
		 * Meta data for a list that carries only a refresh link and no paging.
		 */
		public static MetaData withRefreshURL(String url) {
			// Always use GET for refresh
			HATEOASLink refreshLink = new HATEOASLink(HATEOASRelation.refresh, url, HTTPMethod.GET, null);
			return new MetaData(null, Collections.singletonList(refreshLink));
		}
	}


	/**
	 * Previous and next ids used as paging cursors; either may be null.
	 */
	public static class Paging implements java.io.Serializable {
		private final String previousId;
		private final String nextId;

		public Paging(String previousID, String nextID) {
			super();
			this.previousId = previousID;
			this.nextId = nextID;
		}

		public String getPreviousID() {
			return previousId;
		}
		public String getNextID() {
			return nextId;
		}

		@Override
		public String toString() {
			return "Paging ["+"previous="+this.previousId+", next="+this.nextId+"]";
		}
	}
}
