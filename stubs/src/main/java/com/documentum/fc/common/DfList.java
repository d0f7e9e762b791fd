// Stand-in for DFC: a list of values, kept in order.
package com.documentum.fc.common;

import java.util.ArrayList;

public class DfList extends ArrayList<Object> implements IDfList {

	public DfList(int capacity) {
		super(capacity);
	}

	public void append(Object value) {
		add(value);
	}
}
