package com.elronix.softphonelib;

import java.util.ArrayList;

/**
 * An outgoing chat message waiting in SoftPhoneApplication.newChatMsgs for the engine to send.
 * convId -1 asks for a new conversation, which then carries its member list. The member lists
 * are parallel: index i is the same member in each.
 */
public class NewChatMsg {
	private int iConvId;
	private String sText;
	private String sDesc = "";
	private String sNumber = "";
	private ArrayList<String> sMembersDev = new ArrayList<String>();
	private ArrayList<String> sMembersNames = new ArrayList<String>();
	private ArrayList<Integer> iMembersTick = new ArrayList<Integer>();
	private ArrayList<String> sMembersStatus = new ArrayList<String>();

	/**
	 * The text arrives already escaped for sending.
	 */
	public NewChatMsg(int convId, String text) {
		iConvId = convId;
		sText = text;
	}

	public int getConvId() {
		return iConvId;
	}

	public String getText() {
		return sText;
	}

	public String getDescription() {
		return sDesc;
	}

	public void setDescription(String sDesc) {
		this.sDesc = sDesc;
	}

	public String getChatNumber() {
		return sNumber;
	}

	public void setChatNumber(String sNumber) {
		this.sNumber = sNumber;
	}

	/**
	 * dev is "D_" plus the device index, names the chat name, tick 1 for an adhoc chat and status
	 * the member's admin flag.
	 */
	public void addMember(String dev, String names, int tick, String status) {
		sMembersDev.add(dev);
		sMembersNames.add(names);
		iMembersTick.add(tick);
		sMembersStatus.add(status);
	}

	public int getMembersSize() {
		return sMembersDev.size();
	}

	public String getMembersDev(int i) {
		return sMembersDev.get(i);
	}

	public String getMembersNames(int i) {
		return sMembersNames.get(i);
	}

	public int getMembersTick(int i) {
		return iMembersTick.get(i);
	}

	public String getMembersStatus(int i) {
		return sMembersStatus.get(i);
	}
}
