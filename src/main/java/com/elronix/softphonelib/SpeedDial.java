package com.elronix.softphonelib;

/**
 * One row of the speeddials table: _id, name, number and the pairing authkey.
 */
public class SpeedDial {
	private long id;
	private String name;
	private String number;
	private String authkey;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getAuthkey() {
		return authkey;
	}

	public void setAuthkey(String authkey) {
		this.authkey = authkey;
	}
}
