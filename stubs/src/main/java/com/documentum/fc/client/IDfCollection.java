// Stand-in for DFC: the rows a query gives, read one at a time.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

import java.util.Enumeration;

public interface IDfCollection extends IDfTypedObject {

	boolean next() throws DfException;

	int getState() throws DfException;

	void close() throws DfException;

	Enumeration<IDfAttr> enumAttrs() throws DfException;
}
