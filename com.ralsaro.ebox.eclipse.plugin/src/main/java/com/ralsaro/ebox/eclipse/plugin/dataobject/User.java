/*
 * Holds a user's identity, session id, validity flag and role, together with timing values for
 * remaining-time notices and autosave and an alert message. All of these are public fields with no
 * accessors.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

public class User extends ResponseHeader{
	public Long id;

	public String username;
	
	public String password;

	public String name;
	public String regNumber;
	public String email;
	
	public String sessionId;
	public boolean valid;
	public String role;
	public long notifyRemainingTimeInterval;
	public long remainingTimeRefreshInterval;
	public long pluginAutosaveInterval;
	public String remainingTimeAlertMsg;


	
}
