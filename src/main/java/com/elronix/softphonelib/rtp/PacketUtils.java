package com.elronix.softphonelib.rtp;

/**
 * Byte helpers for building RTP headers.
 */
public class PacketUtils
{
	/**
	 * Returns the low-order n bytes of v, most significant first (network order). For example
	 * LongToBytes(0x1234, 2) gives {0x12, 0x34}.
	 */
	public static byte[] LongToBytes(long v, int n)
	{
		byte[] b = new byte[n];
		for (int i = n - 1; i >= 0; i--)
		{
			b[i] = (byte) (v & 0xFF);
			v >>>= 8;
		}
		return b;
	}
}
