package com.elronix.softphonelib;

/**
 * One PBX group the user belongs to. Leaders get the group settings and the group voicemail box.
 */
public class grpDevices {
	private String idx;
	private String name;
	private String number;
	private boolean leader;
	private int newVM;

	/**
	 * idx is the PBX device index of the group, number the group's extension.
	 */
	public grpDevices(String idx, String name, String number, boolean leader) {
		this.idx = idx;
		this.name = name;
		this.number = number;
		this.leader = leader;
		this.newVM = 0;
	}

	public String getIdx() {
		return idx;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean getLeader() {
		return leader;
	}

	public int getNewVM() {
		return newVM;
	}

	public void setNewVM(int newVM) {
		this.newVM = newVM;
	}

	/**
	 * Counts the leader entries of SoftPhoneActivity.grpdevices; 0 while the list is not built.
	 */
	public static int getNumLeaders() {
		int iCount = 0;
		if (SoftPhoneActivity.grpdevices != null)
			for (int i = 0; i < SoftPhoneActivity.grpdevices.size(); i++)
				if (SoftPhoneActivity.grpdevices.get(i).getLeader())
					iCount++;
		return iCount;
	}
}
