// Stand-in for DFC: a typed object whose attributes are the columns of one row of the docbase's H2 database.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfTime;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfValue;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the object's attributes as the columns of one database row, and each set, append or
 * truncate hands the new value to write at once, unlike DFC, where changes made through these
 * setters stay on the object until save is called.
 */
public abstract class DfTypedObject implements IDfTypedObject {

	/** Attribute names, in column order, with their data types. */
	final Map<String, Integer> types = new LinkedHashMap<String, Integer>();

	/** The repeating attributes: the ARRAY columns. */
	final Set<String> repeating = new HashSet<String>();

	/** The row's values; a repeating attribute's is an Object[]. */
	final Map<String, Object> values = new HashMap<String, Object>();

	/** Writes an attribute's new value where the object lives. */
	abstract void write(String attr, Object value) throws DfException;

	void describe(ResultSetMetaData meta) throws SQLException {
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String sqlType = meta.getColumnTypeName(i);
			if (sqlType.endsWith(" ARRAY")) {
				repeating.add(meta.getColumnLabel(i));
			}
			types.put(meta.getColumnLabel(i), dataType(sqlType.replace(" ARRAY", "").replaceFirst("\\(\\d+\\)$", "")));
		}
	}

	void load(ResultSet row) throws SQLException {
		for (String attr : types.keySet()) {
			Object value = row.getObject(attr);
			values.put(attr, value instanceof Array ? ((Array) value).getArray() : value);
		}
	}

	private static int dataType(String sqlType) {
		switch (sqlType) {
		case "BOOLEAN":
			return IDfValue.DF_BOOLEAN;
		case "INTEGER":
			return IDfValue.DF_INTEGER;
		case "CHARACTER":
			return IDfValue.DF_ID;
		case "TIMESTAMP":
			return IDfValue.DF_TIME;
		case "DOUBLE PRECISION":
			return IDfValue.DF_DOUBLE;
		default:
			return IDfValue.DF_STRING;
		}
	}

	public boolean hasAttr(String attr) {
		return types.containsKey(attr);
	}

	public int getAttrDataType(String attr) throws DfException {
		if (!hasAttr(attr)) {
			throw new DfException("The object has no attribute " + attr);
		}
		return types.get(attr);
	}

	public boolean isAttrRepeating(String attr) throws DfException {
		getAttrDataType(attr);
		return repeating.contains(attr);
	}

	public int getValueCount(String attr) throws DfException {
		return isAttrRepeating(attr) ? repeatingValues(attr).length : 1;
	}

	public IDfId getObjectId() throws DfException {
		return getId("r_object_id");
	}

	private Object[] repeatingValues(String attr) throws DfException {
		if (!isAttrRepeating(attr)) {
			throw new DfException("The attribute " + attr + " is not repeating");
		}
		Object[] list = (Object[]) values.get(attr);
		return list == null ? new Object[0] : list;
	}

	/** The value at index of a repeating attribute, or the value of a single-valued one; null for a NULL. */
	private Object value(String attr, int index) throws DfException {
		if (!isAttrRepeating(attr)) {
			return values.get(attr);
		}
		Object[] list = repeatingValues(attr);
		return index < list.length ? list[index] : null;
	}

	/** Sets the value (the first of a repeating attribute) or appends it. */
	private void set(String attr, Object value, boolean append) throws DfException {
		if (append || isAttrRepeating(attr)) {
			// refuses an append to a single-valued attribute
			Object[] list = repeatingValues(attr);
			if (append || list.length == 0) {
				list = Arrays.copyOf(list, list.length + 1);
				list[list.length - 1] = value;
			} else {
				list = list.clone();
				list[0] = value;
			}
			value = list;
		}
		write(attr, value);
		values.put(attr, value);
	}

	public void truncate(String attr, int index) throws DfException {
		Object[] list = repeatingValues(attr);
		list = Arrays.copyOf(list, Math.min(index, list.length));
		write(attr, list);
		values.put(attr, list);
	}

	public boolean getBoolean(String attr) throws DfException {
		return getRepeatingBoolean(attr, 0);
	}

	public boolean getRepeatingBoolean(String attr, int index) throws DfException {
		return Boolean.TRUE.equals(value(attr, index));
	}

	public void setBoolean(String attr, boolean value) throws DfException {
		set(attr, value, false);
	}

	public void appendBoolean(String attr, boolean value) throws DfException {
		set(attr, value, true);
	}

	public int getInt(String attr) throws DfException {
		return getRepeatingInt(attr, 0);
	}

	public int getRepeatingInt(String attr, int index) throws DfException {
		Object value = value(attr, index);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public void setInt(String attr, int value) throws DfException {
		set(attr, value, false);
	}

	public void appendInt(String attr, int value) throws DfException {
		set(attr, value, true);
	}

	public String getString(String attr) throws DfException {
		return getRepeatingString(attr, 0);
	}

	public String getRepeatingString(String attr, int index) throws DfException {
		Object value = value(attr, index);
		return value == null ? "" : value.toString();
	}

	public void setString(String attr, String value) throws DfException {
		set(attr, value, false);
	}

	public void appendString(String attr, String value) throws DfException {
		set(attr, value, true);
	}

	public IDfId getId(String attr) throws DfException {
		return getRepeatingId(attr, 0);
	}

	public IDfId getRepeatingId(String attr, int index) throws DfException {
		Object value = value(attr, index);
		return value == null ? DfId.DF_NULLID : new DfId(value.toString());
	}

	public void setId(String attr, IDfId value) throws DfException {
		set(attr, value.getId(), false);
	}

	public void appendId(String attr, IDfId value) throws DfException {
		set(attr, value.getId(), true);
	}

	public DfTime getTime(String attr) throws DfException {
		return getRepeatingTime(attr, 0);
	}

	public DfTime getRepeatingTime(String attr, int index) throws DfException {
		return new DfTime((Date) value(attr, index));
	}

	public void setTime(String attr, DfTime value) throws DfException {
		set(attr, timestamp(value), false);
	}

	public void appendTime(String attr, DfTime value) throws DfException {
		set(attr, timestamp(value), true);
	}

	private static Timestamp timestamp(DfTime time) {
		return time.getDate() == null ? null : new Timestamp(time.getDate().getTime());
	}

	public double getDouble(String attr) throws DfException {
		return getRepeatingDouble(attr, 0);
	}

	public double getRepeatingDouble(String attr, int index) throws DfException {
		Object value = value(attr, index);
		return value == null ? 0.0 : ((Number) value).doubleValue();
	}

	public void setDouble(String attr, double value) throws DfException {
		set(attr, value, false);
	}

	public void appendDouble(String attr, double value) throws DfException {
		set(attr, value, true);
	}
}
