// Stand-in for DFC: the read-only rows of a query on the docbase's H2 database.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class DfCollection extends DfTypedObject implements IDfCollection {

	private final ResultSet rows;

	private boolean closed;

	DfCollection(ResultSet rows) throws SQLException {
		this.rows = rows;
		describe(rows.getMetaData());
	}

	public boolean next() throws DfException {
		try {
			if (!rows.next()) {
				return false;
			}
			load(rows);
			return true;
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	/** 2 once closed, else 1 (ready). */
	public int getState() {
		// Only ready or closed here: a collection whose rows have run out still reads as ready,
		// unlike DFC, which has a no-more-rows state.
		return closed ? 2 : 1;
	}

	public void close() throws DfException {
		try {
			rows.getStatement().close();
			closed = true;
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public Enumeration<IDfAttr> enumAttrs() {
		Vector<IDfAttr> attrs = new Vector<IDfAttr>();
		for (String name : types.keySet()) {
			attrs.add(() -> name);
		}
		return attrs.elements();
	}

	void write(String attr, Object value) throws DfException {
		throw new DfException("A collection is read-only: " + attr + " can't be set");
	}
}
