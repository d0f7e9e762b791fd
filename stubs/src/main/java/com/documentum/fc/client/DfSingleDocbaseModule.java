// Stand-in for DFC: a module working on one docbase, whose session the host hands it.
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public class DfSingleDocbaseModule {

	private IDfSession session;

	/** Whether getSession has handed the session out and releaseSession has not had it back yet. */
	private boolean held;

	/** The host's part: hands the module the session it works on. */
	public void setSession(IDfSession session) {
		this.session = session;
	}

	/**
	 * Hands out the session. The host's pool has this one session, so a
	 * getSession before the last one was released finds the pool exhausted.
	 */
	public IDfSession getSession() throws DfException {
		if (held) {
			throw new DfException("No session is left in the pool: the one handed out was not released");
		}
		held = true;
		return session;
	}

	/** Gives the session back to the pool. */
	public void releaseSession(IDfSession session) {
		// The argument is ignored; DFC's module releases the session it is given.
		held = false;
	}
}
