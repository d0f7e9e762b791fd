// Stand-in for DFC: an object id, equal to another when their ids are.
package com.documentum.fc.common;

public class DfId implements IDfId {

	public static final IDfId DF_NULLID = new DfId("0000000000000000");

	private final String id;

	public DfId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IDfId && id.equals(((IDfId) other).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
