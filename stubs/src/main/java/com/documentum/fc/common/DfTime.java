// Stand-in for DFC: a time attribute's value; a NULL time has no date.
package com.documentum.fc.common;

import java.util.Date;

public class DfTime {

	private final Date date;

	public DfTime(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}
}
