/*
 * Operations of the XMPP client: login and logout, presence from settings, sending typed messages,
 * a keep-alive ping, and roster and privacy list changes. Methods that declare XXException report
 * failure by throwing it; most others report through a boolean or int result.
 */
package com.vellavel.ok.xmpp;

import com.vellavel.ok.exception.XXException;

/**
 * XMPP 客户端的操作，由 SmackImpl 实现
 */
public interface Smack {

	boolean login(String account, String password) throws XXException;

	boolean logout();

	boolean isAuthenticated();

	void setStatusFromConfig();

	/**
	 * Every kind of message goes through this one signature, with text, media, voice length, place
	 * and coordinates all passed as arguments.
	 */
	int sendMessage(String toJID, String message, String sendType, String pid, String duration, String title,
			double lat, double lon, long time);

	void sendServerPing();

	String getNameForJID(String jid);

	boolean addUser(String username, String name);

	void addRosterItem(String user, String alias, String group) throws XXException;

	boolean removeRosterItem(String user) throws XXException;

	void renameRosterItem(String user, String newName) throws XXException;

	void moveRosterItemToGroup(String user, String group) throws XXException;

	void renameRosterGroup(String group, String newGroup);

	void requestAuthorizationForRosterItem(String user);

	void addRosterGroup(String group);

	boolean addToPrivacyList(String jid, String name);

	boolean addToPrivacyList(String jid);

	boolean deleteFromPrivacyList(String jid);

	boolean deleteBlock(String jid, String name);
}
