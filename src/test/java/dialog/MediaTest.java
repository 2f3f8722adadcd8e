package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronix.softphonelib.AppTestBase;
import com.elronix.softphonelib.AppTestRunner;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Call audio: G.711 frames over RTP to the PBX stand-in, which sends them back. */
@RunWith(AppTestRunner.class)
public class MediaTest extends AppTestBase
{
	/** The microphone's frame: 160 samples that u-law carries exactly. */
	final short[] input = new short[SoftphoneDialog.FRAME_SAMPLES];
	/** What the app played, one write per received packet. */
	final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, f) -> played.add(data.clone());

	void startAudio()
	{
		for (int i = 0; i < input.length; i++) input[i] = SoftphoneDialog.ulaw2linear((byte) (i * 7 + 3));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] a, int off, int n, boolean blocking)
			{
				System.arraycopy(input, 0, a, off, n);
				return n;
			}
		});
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void stopAudio()
	{
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
	}

	static byte[] pcm(short[] s)
	{
		byte[] b = new byte[2 * s.length];
		for (int i = 0; i < s.length; i++) { b[2 * i] = (byte) s[i]; b[2 * i + 1] = (byte) (s[i] >> 8); }
		return b;
	}

	boolean playedFrame(short[] s)
	{
		byte[] want = pcm(s);
		for (byte[] p : played) if (Arrays.equals(p, want)) return true;
		return false;
	}

	/** The microphone's frames come back from the PBX and are played as they went, in the clear
	 *  and, after *#11*#, encrypted; an encrypted packet that needed no padding is played whole. */
	@Test
	public void audioRoundTripsPlainAndEncrypted() throws Exception
	{
		startAudio();
		connectedTo202();
		waitFor("echoed", () -> playedFrame(input) && SoftphoneDialog.iRtpTXDPackets > 0 && SoftphoneDialog.iRtpRXDPackets > 0);

		act.makeCall("*#11*#");
		waitFor("encrypting", () -> SoftPhoneApplication.bIsEncrypt && pbxGot("ENCRYPT 1"));
		long rx = SoftphoneDialog.iRtpRXDPackets;
		for (int i = 0; i < 4; i++) idle(50);
		played.clear();
		waitFor("echoed encrypted", () -> playedFrame(input) && SoftphoneDialog.iRtpRXDPackets > rx);
		DatagramPacket unpadded = packet(0x80, 0, (byte) 0x22, rtpPort());
		unpadded.setLength(32);	// 20 bytes of audio: a multiple of 16, so sent with no padding
		SoftPhoneApplication.softphoneAppDialog.oboeEncrypt(unpadded.getData(), 32);
		DatagramSocket ds = new DatagramSocket();
		ds.send(unpadded);
		ds.close();
		waitFor("unpadded played whole", () -> playedFrame(Arrays.copyOf(frame((byte) 0x22), 20)));
	}

	/** A packet of another RTP version or payload type is not played; a good one is. */
	@Test
	public void badPacketsAreDropped() throws Exception
	{
		startAudio();
		connectedTo202();
		waitFor("the app's RTP port", () -> rtpPort() != 0);
		DatagramSocket ds = new DatagramSocket();
		ds.send(packet(0x40, 0, (byte) 0x11, rtpPort()));	// version 1
		ds.send(packet(0x80, 8, (byte) 0x33, rtpPort()));	// payload type 8
		ds.send(packet(0x80, 0, (byte) 0x22, rtpPort()));
		ds.close();
		waitFor("good one played", () -> playedFrame(frame((byte) 0x22)));
		assertFalse(playedFrame(frame((byte) 0x11)));
		assertFalse(playedFrame(frame((byte) 0x33)));
	}

	/** The port the app's latest packets came from, as the PBX saw them; 0 before the first. */
	int rtpPort()
	{
		int port = 0;
		synchronized (pbx.log)
		{
			for (String l : pbx.log) if (l.startsWith("# rtp from ")) port = Integer.parseInt(l.substring(11));
		}
		return port;
	}

	static short[] frame(byte u)
	{
		short[] s = new short[SoftphoneDialog.FRAME_SAMPLES];
		Arrays.fill(s, SoftphoneDialog.ulaw2linear(u));
		return s;
	}

	static DatagramPacket packet(int b0, int pt, byte fill, int port) throws Exception
	{
		byte[] p = new byte[12 + SoftphoneDialog.FRAME_SAMPLES];
		p[0] = (byte) b0;
		p[1] = (byte) pt;
		p[8] = 1;	// SSRC 0x01000000
		Arrays.fill(p, 12, p.length, fill);
		return new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port);
	}

	/** A local RTP port already taken: the session does not start. */
	@Test(expected = java.net.SocketException.class)
	public void takenPortFailsTheStart() throws Exception
	{
		try (DatagramSocket taken = new DatagramSocket())
		{
			Session.Start(InetAddress.getLoopbackAddress(), taken.getLocalPort(), 9, (byte) 0, null);
		}
	}

	/** A late packet leaves the highest sequence number as it was; the delay since the last sender
	 *  report counts forward, in 1/65536 s. */
	@Test
	public void sourceStatistics()
	{
		Source s = Session.GetSource(7);
		s.updateSeq(100);
		s.updateSeq(99);
		assertEquals(100, s.getExtendedMax());
		s.TimeofLastSRRcvd = Session.CurrentTime() - 1000;
		s.UpdateStatistics();
		assertEquals(65536, s.dlsr, 1000);
	}

	/** With the mute button down the app sends silence. */
	@Test
	public void muteSendsSilence() throws Exception
	{
		startAudio();
		connectedTo202();
		waitFor("echoed", () -> playedFrame(input));
		for (int i = 0; i < 4; i++) idle(50);
		act.findViewById(R.id.mute1).performClick();
		assertTrue(SoftphoneDialog.bMuteN);
		played.clear();
		waitFor("silence", () -> playedFrame(new short[SoftphoneDialog.FRAME_SAMPLES]));
	}
}
