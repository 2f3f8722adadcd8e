package com.elronix.softphonelib.rtp;

import android.util.Log;

import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTPPacket;

import dialog.SoftphoneDialog;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Random;

/**
 * The RTP session of the current call: its own SSRC, payload type, clock and sender counters,
 * the sources heard from, and the RTP thread. RTPThreadHandler and Source are package-private,
 * so the engine starts and stops them through this class; received packets go back to the
 * engine through postAction.
 */
public class Session
{
	public static long SSRC = 0;
	public static long TimeOfLastRTPSent = 0;
	public static double tc = 0;
	public static long PacketCount = 0;
	public static long OctetCount = 0;
	public static boolean EnableLoopBack = false;

	/**
	 * 0 is G.711 u-law (PCMU), 8 is G.711 A-law (PCMA).
	 */
	private static byte PayloadType = 0;
	private static Source mySource = null;
	private static final HashMap<Long, Source> sources = new HashMap<Long, Source>();
	private static RTPThreadHandler rtpThread = null;
	private static SoftphoneDialog dialog = null;

	public static long CurrentTime()
	{
		return System.currentTimeMillis();
	}

	public static void outprintln(String s)
	{
		if (SoftPhoneApplication.bLog) Log.e("RTP", s);
	}

	public static byte getPayloadType()
	{
		return PayloadType;
	}

	public static synchronized Source GetMySource()
	{
		if (mySource == null) mySource = new Source(SSRC);
		return mySource;
	}

	/**
	 * Finds the source with this SSRC, creating it on first sight.
	 */
	public static synchronized Source GetSource(long ssrc)
	{
		Source s = sources.get(ssrc);
		if (s == null)
		{
			s = new Source(ssrc);
			sources.put(ssrc, s);
		}
		return s;
	}

	/**
	 * Hands a received packet to the engine.
	 */
	public static void postAction(RTPPacket pkt)
	{
		SoftphoneDialog d = dialog;
		if (d != null) d.rtpReceived(pkt);
	}

	/**
	 * Opens the RTP socket on localPort towards dst:dstPort and starts its receiver thread. A new
	 * SSRC and fresh counters are taken for each session. Throws when localPort cannot be opened.
	 */
	public static synchronized RTPThreadHandler Start(InetAddress dst, int localPort, int dstPort, byte payloadType, SoftphoneDialog aDialog) throws SocketException
	{
		Stop();
		dialog = aDialog;
		PayloadType = payloadType;
		SSRC = new Random().nextInt() & 0xFFFFFFFFL;
		PacketCount = 0;
		OctetCount = 0;
		TimeOfLastRTPSent = 0;
		sources.clear();
		mySource = new Source(SSRC);
		rtpThread = new RTPThreadHandler(dst, localPort, dstPort, aDialog);
		rtpThread.start();
		return rtpThread;
	}

	/**
	 * Sends one payload through the running session. Returns 0 when there is none.
	 */
	public static int Send(byte[] payload, long timestamp)
	{
		RTPThreadHandler t = rtpThread;
		if (t == null) return 0;
		return t.SendPacket(payload, timestamp, 0);
	}

	public static synchronized void Stop()
	{
		if (rtpThread != null)
		{
			rtpThread.close();
			rtpThread = null;
		}
	}
}
