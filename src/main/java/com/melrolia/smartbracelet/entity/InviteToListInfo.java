/*
 * Plain holder for an invitation target's name and an int type, with no constants defined and no
 * checks on the type's value.
 */
package com.melrolia.smartbracelet.entity;

public class InviteToListInfo {
	private String invite_name;
	/**
	 * Unlike InviteFromListInfo, this class does not implement Serializable.
	 */
	private int invite_type;
	public InviteToListInfo(String invite_name, int invite_type) {
		super();
		this.invite_name = invite_name;
		this.invite_type = invite_type;
	}
	public InviteToListInfo() {
		super();
	}
	public String getInvite_name() {
		return invite_name;
	}
	public void setInvite_name(String invite_name) {
		this.invite_name = invite_name;
	}
	public int getInvite_type() {
		return invite_type;
	}
	public void setInvite_type(int invite_type) {
		this.invite_type = invite_type;
	}
	
}
