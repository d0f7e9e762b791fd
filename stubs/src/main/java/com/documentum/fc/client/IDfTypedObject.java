// Stand-in for DFC: an object with typed attributes, single-valued or repeating.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;

/**
 * Declares only part of DFC's IDfTypedObject: calls such as getValue or getAttrCount are not here,
 * so code that uses them will not compile against this stub.
 */
public interface IDfTypedObject {

	boolean hasAttr(String attr) throws DfException;

	boolean isAttrRepeating(String attr) throws DfException;

	int getAttrDataType(String attr) throws DfException;

	int getValueCount(String attr) throws DfException;

	IDfId getObjectId() throws DfException;

	void truncate(String attr, int index) throws DfException;

	boolean getBoolean(String attr) throws DfException;

	boolean getRepeatingBoolean(String attr, int index) throws DfException;

	void setBoolean(String attr, boolean value) throws DfException;

	void appendBoolean(String attr, boolean value) throws DfException;

	int getInt(String attr) throws DfException;

	int getRepeatingInt(String attr, int index) throws DfException;

	void setInt(String attr, int value) throws DfException;

	void appendInt(String attr, int value) throws DfException;

	String getString(String attr) throws DfException;

	String getRepeatingString(String attr, int index) throws DfException;

	void setString(String attr, String value) throws DfException;

	void appendString(String attr, String value) throws DfException;

	IDfId getId(String attr) throws DfException;

	IDfId getRepeatingId(String attr, int index) throws DfException;

	void setId(String attr, IDfId value) throws DfException;

	void appendId(String attr, IDfId value) throws DfException;

	DfTime getTime(String attr) throws DfException;

	DfTime getRepeatingTime(String attr, int index) throws DfException;

	void setTime(String attr, DfTime value) throws DfException;

	void appendTime(String attr, DfTime value) throws DfException;

	double getDouble(String attr) throws DfException;

	double getRepeatingDouble(String attr, int index) throws DfException;

	void setDouble(String attr, double value) throws DfException;

	void appendDouble(String attr, double value) throws DfException;
}
