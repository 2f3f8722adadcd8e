package com.elronix.softphonelib;

/**
 * One call-log entry. Type 0 is missed, 1 outgoing, 2 incoming and 3 a group call, whose group
 * name is kept in gName. The number "0000000000" stands for a withheld number.
 */
public class RecentCall {
	private String name;
	private String number;
	private String time;
	private long lTime;
	private int type;
	private String gName;
	private String photo = null;
	private RoundedImageView photoThumb = null;
	private boolean delete = false;

	/**
	 * time is the text shown in the list; lTime is the same moment as a number that sorts the
	 * list, newest first.
	 */
	public RecentCall(String name, String number, String time, long lTime, int type, String gName) {
		this.name = name;
		this.number = number;
		this.time = time;
		this.lTime = lTime;
		this.type = type;
		this.gName = gName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getTime() {
		return time;
	}

	public long getlTime() {
		return lTime;
	}

	public int getType() {
		return type;
	}

	public String getGName() {
		return gName;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public RoundedImageView getPhotoThumb() {
		return photoThumb;
	}

	public void setPhotoThumb(RoundedImageView photoThumb) {
		this.photoThumb = photoThumb;
	}

	/**
	 * Only flags the entry; the engine removes flagged entries once bCheckDelete is seen.
	 */
	public boolean getDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}
}
