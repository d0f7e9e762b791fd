// Stand-in for DFC: a module working on one docbase, whose session the host hands it.
package com.documentum.fc.client;

public class DfSingleDocbaseModule {

	private IDfSession session;

	/** The host's part: hands the module the session it works on. */
	public void setSession(IDfSession session) {
		this.session = session;
	}

	public IDfSession getSession() {
		return session;
	}
}
