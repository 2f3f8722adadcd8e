package com.elronix.softphonelib.rtp.packets;

/**
 * One received RTP packet: the header fields the receiver extracts and the payload that follows
 * the 12-byte header.
 */
public class RTPPacket
{
	public int CSRCCount;
	public long SequenceNumber;
	public long TimeStamp;
	public long SSRC;
	public byte[] data;
}
