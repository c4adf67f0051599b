package com.torvevia.ds.excel.repoaccess.impl;

import com.torvevia.ds.excel.internal.DataSourceSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for internal cache of DataSourceSession <br/>
 * Thread safe: reads and writes hold the same lock
 * 
 */
public final class RepoSessionsCache {

	/**
	 * Container of DataSourceSession holding existing sessions (from ID)
	 * 
	 */
	private final Map<String, DataSourceSession> sessions = new HashMap<String, DataSourceSession>();

	/**
	 * Container of DataSourceSession holding existing sessions (from session token)
	 * 
	 */
	private final Map<String, DataSourceSession> sessionsByToken = new HashMap<String, DataSourceSession>();

	/**
	 * update session containers with provided DataSourceSession Thread safe
	 * 
	 * @param session
	 */
	public synchronized void addSession(DataSourceSession session) {
		// Both maps are updated under one lock so an id and its token enter together. A repeated
		// token replaces the earlier token entry.
		sessionsByToken.put(session.getSessionToken(), session);
		sessions.put(session.getId(), session);
	}

	/**
	 * Retrieve the DataSourceSession from session token
	 * 
	 * @param sessionToken
	 * @return
	 */
	public synchronized DataSourceSession getBySessionToken(String sessionToken) {
		return sessionsByToken.get(sessionToken);
	}

	/**
	 * Retrieve the DataSourceSession from ID
	 * 
	 * @param id
	 * @return
	 */
	public synchronized DataSourceSession getByID(String id) {
		return sessions.get(id);
	}

	public synchronized void removeSession(DataSourceSession session) {
		// Removes from both maps under the same lock as addSession.
		sessionsByToken.remove(session.getSessionToken());
		sessions.remove(session.getId());
	}

}
