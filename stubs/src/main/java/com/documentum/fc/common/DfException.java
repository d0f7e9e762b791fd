// Stand-in for DFC: the exception every DFC call throws.
package com.documentum.fc.common;

public class DfException extends Exception {

	public DfException(String message) {
		super(message);
	}

	public DfException(String message, Throwable cause) {
		super(message, cause);
	}
}
