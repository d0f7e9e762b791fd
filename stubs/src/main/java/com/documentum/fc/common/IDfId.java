// Stand-in for DFC: the id of a docbase object.
package com.documentum.fc.common;

public interface IDfId {

	String getId();
}
