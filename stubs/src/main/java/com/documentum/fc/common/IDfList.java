// Stand-in for DFC: a list of values handed to a DFC call.
package com.documentum.fc.common;

public interface IDfList {

	void append(Object value);
}
