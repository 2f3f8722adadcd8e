package com.elronix.softphonelib;

import java.util.ArrayList;

/**
 * The member devices of one group contact. idx is the group's internal contact index; each device
 * is kept as its decimal device index.
 */
public class grpMembers {
	private int idx;
	private ArrayList<String> devices = new ArrayList<String>();

	public grpMembers(int idx) {
		this.idx = idx;
	}

	public int getIdx() {
		return idx;
	}

	public void addDevice(String device) {
		devices.add(device);
	}

	public int getSize() {
		return devices.size();
	}

	public String getDevice(int i) {
		return devices.get(i);
	}
}
