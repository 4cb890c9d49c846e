/*
 * Holds an invitation sender's name and an int read-state code, and implements Serializable.
 */
package com.melrolia.smartbracelet.entity;

import java.io.Serializable;

public class InviteFromListInfo implements Serializable {
	/**
	 * These are the read-state codes for inviteFrom_type: 0 means read and 1 means unread.
	 */
	public static final int TYPE_HAS_READ = 0;
	public static final int TYPE_NO_READ = 1;
	private String inviteFrom_name;
	/**
	 * This field is expected to hold TYPE_HAS_READ or TYPE_NO_READ. Neither the constructor nor
	 * the setter checks the value.
	 */
	private int inviteFrom_type;
	public InviteFromListInfo(String inviteFrom_name, int inviteFrom_type) {
		super();
		this.inviteFrom_name = inviteFrom_name;
		this.inviteFrom_type = inviteFrom_type;
	}
	public InviteFromListInfo() {
		super();
	}
	public String getInviteFrom_name() {
		return inviteFrom_name;
	}
	public void setInviteFrom_name(String inviteFrom_name) {
		this.inviteFrom_name = inviteFrom_name;
	}
	public int getInviteFrom_type() {
		return inviteFrom_type;
	}
	public void setInviteFrom_type(int inviteFrom_type) {
		this.inviteFrom_type = inviteFrom_type;
	}
	
}
