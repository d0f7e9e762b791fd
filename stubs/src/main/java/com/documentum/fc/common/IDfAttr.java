// Stand-in for DFC: an attribute of a typed object.
package com.documentum.fc.common;

public interface IDfAttr {

	String getName();
}
