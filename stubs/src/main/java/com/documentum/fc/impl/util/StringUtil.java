// Stand-in for DFC: its string helper.
package com.documentum.fc.impl.util;

public class StringUtil {

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.isEmpty();
	}
}
