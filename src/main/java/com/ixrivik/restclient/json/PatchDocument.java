/*
 * Gson-mapped patch document: a list of operations, each an op, a path and an optional value, with
 * operators serialized as lowercase names.
 */
package com.ixrivik.restclient.json;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class PatchDocument {

	public enum PatchOperator {
		@SerializedName("replace") REPLACE,
		@SerializedName("add") ADD,
		@SerializedName("remove") REMOVE;
	}


	@SerializedName("operations")
	private final List<PatchOperation> operations;

	public PatchDocument() {
		this.operations = new ArrayList<>();
	}

	public PatchDocument(List<PatchOperation> operations) {
		this.operations = Objects.requireNonNull(operations);
	}


	public static class PatchOperation {
		@SerializedName("op")
		private final PatchOperator operator;
		@SerializedName("path")
		private final String path;
		@SerializedName("value")
		private final Object value;


		public PatchOperation(PatchOperator operator, String path) {
			this(operator, path, null);
		}
		public PatchOperation(PatchOperator operator, String path, Object value) {
			this.operator = Objects.requireNonNull(operator);
			this.path     = Objects.requireNonNull(path);
			this.value    = value;
		}


		public PatchOperator getOperator() {
			return this.operator;
		}
		public String getPath() {
			// Only a path starting with a slash and at least two characters long is returned: "/"
			// and "name" give null, "/name" is returned as is.
			return this.path == null || this.path.length() < 2 || !this.path.startsWith("/") ? null : this.path;
		}
		public String[] getPathElements() {
			// Drops the leading slash and splits the rest, so "/address/city" gives ["address",
			// "city"], and an invalid path gives null.
			return this.getPath() == null ? null : this.path.substring(1).split("/");
		}
		public Object getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			return "op="+this.operator+", path="+this.path+", value="+this.value;
		}
	}


	public List<PatchOperation> getOperations() {
		// Returns the stored list itself, so operations added to it are serialized with the
		// document.
		return this.operations;
	}

	@Override
	public String toString() {
		return this.operations.toString();
	}
}
