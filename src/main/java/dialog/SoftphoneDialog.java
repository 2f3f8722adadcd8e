package dialog;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.elronix.softphonelib.AppStates;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.packets.RTPPacket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The phone engine. It keeps the control link to the PBX (one TCP connection of text lines, see
 * stubs/pbx/PbxStandIn.java for the protocol), registers with the account from the settings,
 * turns the UI's command frames (SoftPhoneActivity.commandBuffer) into requests to the PBX, and
 * shows what the PBX reports: call appearances in SoftPhoneActivity.apps, screens, ringing and
 * notifications.
 *
 * Threads: the engine thread connects, polls the command buffer, writes to the PBX and keeps time;
 * a reader thread reads the PBX's lines. Everything that touches the UI, the appearances or the
 * shared call state runs on the main thread, posted through mainHandler.
 */
public class SoftphoneDialog
{
	private static final String TAG = "SoftphoneDialog";

	/**
	 * TCP port of the PBX control link, on the host of setting ipaddrs1.
	 */
	public static final int PBX_PORT = 7060;
	static final int CONNECT_TIMEOUT_MS = 3000;
	static final int READ_TIMEOUT_MS = 45000;
	static final long PING_INTERVAL_MS = 15000;
	static final long RETRY_INTERVAL_MS = 20000;

	//---------------------------------------------------------------------------------------------
	// Directory, MSN, night service and account data shared with the UI
	//---------------------------------------------------------------------------------------------
	public static ArrayList<String> internalContactIdx = new ArrayList<String>();
	public static ArrayList<String> internalContactNames = new ArrayList<String>();
	public static ArrayList<String> internalContactExtns = new ArrayList<String>();
	public static ArrayList<String> internalContactType = new ArrayList<String>();
	public static ArrayList<String> internalContactPics = new ArrayList<String>();
	public static ArrayList<String> internalContactSelected = new ArrayList<String>();
	public static ArrayList<String> internalContactFavs = new ArrayList<String>();
	public static ArrayList<String> fInternalContactIdx = new ArrayList<String>();
	public static ArrayList<String> fInternalContactNames = new ArrayList<String>();
	public static ArrayList<String> fInternalContactExtns = new ArrayList<String>();
	public static ArrayList<String> fInternalContactType = new ArrayList<String>();
	public static ArrayList<String> fInternalContactPics = new ArrayList<String>();
	public static Semaphore contactsem = new Semaphore(1);
	public static Semaphore recentsem = new Semaphore(1);
	public static Semaphore chatsem = new Semaphore(1);
	public static int maxPhoneDeviceID = 0;
	public static int numberOfGroups = 0;
	public static int firstGroup = 0;
	public static int grpIdxCount = -1;
	public static boolean bUsersChange = false;

	public static ArrayList<String> MSNIdx = new ArrayList<String>();
	public static ArrayList<String> MSNName = new ArrayList<String>();
	public static ArrayList<String> MSNNumber = new ArrayList<String>();
	public static int MSNDefault = 0;
	public static String SelectedUsersMSNPhoneNumber = "-1";
	public static ArrayList<String> RecentOutgoingClis = new ArrayList<String>();
	public static ArrayList<String> NSIdx = new ArrayList<String>();
	public static ArrayList<String> NSName = new ArrayList<String>();

	public static String sInternational = null;
	public static String sNational = null;
	public static String sCountry = null;
	public static String sArea = null;
	public static String sSystemInfo = null;
	public static String sUrl = null;
	public static String sUser = null;
	public static String sPin = null;
	public static boolean bDublineGroupMode = false;
	public static String sGroupModeNumber = null;
	public static String sGroupModeIdx = null;

	//---------------------------------------------------------------------------------------------
	// Calls
	//---------------------------------------------------------------------------------------------
	/**
	 * No current appearance. The PBX numbers its appearances from 1.
	 */
	public static final int appearance_EMPTY = -1;
	/**
	 * Scratch appearance the UI fills with the name and number before dialling.
	 */
	public static final int appearance_BLANK = 0;
	public static int iCurrentApp = appearance_EMPTY;
	public static boolean bCallActive = false;
	public static boolean bVoicemailCall = false;
	public static String sLastDialled = "";
	public static boolean bMuteN = false;
	public static boolean bHoldChange = false;
	public int iMissedCalls = 0;

	//---------------------------------------------------------------------------------------------
	// Audio
	//---------------------------------------------------------------------------------------------
	public MediaPlayer mediaPlayer = null;
	public Semaphore mediasem = new Semaphore(1);
	public static Vibrator vibrateManager = null;
	public static ToneGenerator mToneGen = null;
	public static AudioManager mAudioManager = null;
	public static int audio1_out = -1;
	public static int audio1_in = -1;
	public static int audio2_out = -1;
	public static int audio2_in = -1;
	public static int blue_out = -1;
	public static int blue_in = -1;
	public static int head_out = -1;
	public static int head_in = -1;
	public static boolean bDevDisplay = false;
	/**
	 * Bound on AudioDeviceInfo.getType() values that are looked at (USB headset is 22).
	 */
	public static final int maxTypeStr = 32;
	public static boolean bAllow96 = false;
	public boolean bRecThreadRunning = false;
	public static long iRtpRXDPackets = 0;
	public static long iRtpTXDPackets = 0;
	public long rtp_dump = 0;
	public long rtp_early = 0;
	public long rtp_late = 0;
	public long rtp_skip = 0;
	public long rtp_resync = 0;
	public long rtp_full = 0;
	public long rtp_ovr = 0;
	public long spkr_drop = 0;
	public long sema_drop = 0;
	public long dry_drop = 0;
	public long jPlay = 0;
	public long jloPlay = 0;
	public long thread_max = 0;

	//---------------------------------------------------------------------------------------------
	// Links and request flags
	//---------------------------------------------------------------------------------------------
	public static boolean bPbxSocketConnected = false;
	public static boolean bWebSocketConnected = false;
	public static boolean bGoogleConnected = false;
	public static int iHeartBeatCount = 15;
	public static boolean bHeartBeatLock = false;
	public static boolean bNetworkChange = false;
	public static boolean bInSettings = false;
	public static long lWsSettingsDelay = 0;
	public static boolean bVoicemailRequest = false;
	public static int iLoadVM = -1;
	public static int iLoadConvId = 0;
	public static int iLoadOffset = 0;
	public static int iLoadChatMembers = -1;

	public static boolean bClearMissedCalls = false;
	public static boolean bSetDND = false;
	public static boolean bGetDND = false;
	public static boolean bSetCLI = false;
	public static boolean bSetNS = false;
	public static boolean bSetDivSettings = false;
	public static boolean bSetDnaSettings = false;
	public static boolean bSetDobSettings = false;
	public static boolean bLoadChatCount = false;
	public static boolean bLoadChat = false;
	public static boolean bSendChat = false;
	public static boolean bRefreshChatList = false;
	public static boolean bSendLog = false;
	public static boolean bShowAccountSettingWebpage = false;
	public static boolean bRetryConnection = false;
	public static boolean bReconnectConnection = false;
	public static boolean bInternalChangeFavs = false;

	//---------------------------------------------------------------------------------------------
	// Engine internals
	//---------------------------------------------------------------------------------------------
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SoftPhoneService service = null;
	private SoftPhoneActivity activity = null;

	private volatile boolean bRunning = false;
	private Thread engineThread = null;
	private volatile Socket socket = null;
	private Writer out = null;
	private final LinkedBlockingQueue<String> outQ = new LinkedBlockingQueue<String>();
	/**
	 * Set by the main thread after a refused login: no automatic retry until a trigger flag.
	 */
	private volatile boolean bRefused = false;
	private volatile boolean bConnecting = false;
	private volatile boolean bTriedOnce = false;
	private boolean bTimedOut = false;

	/**
	 * Digits typed while no call is connected, dialled on command 16.
	 */
	private final StringBuilder digits = new StringBuilder();
	/**
	 * A DIAL was sent and the PBX has not yet reported the new appearance.
	 */
	private boolean bDialPending = false;
	/**
	 * Command 106 came: the second 100 retrieves the other held call.
	 */
	private boolean bSwapPending = false;
	private int iLastHeld = appearance_EMPTY;
	private boolean bSyncing = false;
	private final HashMap<Integer, Long> connectedSince = new HashMap<Integer, Long>();
	/**
	 * Media key given by the PBX at login (16 bytes), or null.
	 */
	private byte[] mediaKey = null;

	private File logFile = null;
	private BufferedWriter logWriter = null;

	public SoftphoneDialog(Context ctx)
	{
		context = ctx.getApplicationContext();
		vibrateManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void passServiceToSoftphone(SoftPhoneService s)
	{
		service = s;
		if (s == null) stopEngine();
	}

	public void setDialogActivity(SoftPhoneActivity a)
	{
		activity = a;
	}

	public void autoConnect(AudioManager audioManager, NotificationManager notificationManager)
	{
		mAudioManager = audioManager;
		DBG_LOG("autoConnect");
		startEngine();
	}

	//---------------------------------------------------------------------------------------------
	// Lifecycle hooks of the activity
	//---------------------------------------------------------------------------------------------
	public void handleStart()
	{
		DBG_LOG("handleStart");
	}

	public void handleRestart()
	{
		DBG_LOG("handleRestart");
	}

	public void handleResume()
	{
		DBG_LOG("handleResume");
		if (!bPbxSocketConnected) bRetryConnection = true;
	}

	public void handlePause()
	{
		DBG_LOG("handlePause");
	}

	public void handleStop()
	{
		DBG_LOG("handleStop");
	}

	public void handleDestroy()
	{
		DBG_LOG("handleDestroy");
		activity = null;
	}

	/**
	 * The app is in use again. Reconnects when the link is down. Returns true when the app had
	 * timed out, so what was loaded may be stale.
	 */
	public boolean handletimein()
	{
		boolean wasTimedOut = bTimedOut;
		bTimedOut = false;
		if (!bPbxSocketConnected) bRetryConnection = true;
		return wasTimedOut;
	}

	/**
	 * The app has been idle in the background: the keep-alive slows down until handletimein.
	 */
	public void handletimeout()
	{
		DBG_LOG("handletimeout");
		bTimedOut = true;
	}

	//---------------------------------------------------------------------------------------------
	// Engine thread
	//---------------------------------------------------------------------------------------------
	private synchronized void startEngine()
	{
		if (bRunning) return;
		bRunning = true;
		bTriedOnce = false;
		engineThread = new Thread(this::engineLoop, "SoftphoneEngine");
		engineThread.start();
	}

	private void stopEngine()
	{
		Thread t;
		synchronized (this)
		{
			if (!bRunning) return;
			bRunning = false;
			t = engineThread;
			engineThread = null;
		}
		closeSocket();
		if (t != null && t != Thread.currentThread())
		{
			t.interrupt();
			try { t.join(2000); } catch (InterruptedException e) { }
		}
		DBG_LOG("engine stopped");
	}

	private void engineLoop()
	{
		long lastTry = 0;
		long lastPing = 0;
		long lastTick = 0;
		while (bRunning)
		{
			long now = System.currentTimeMillis();

			if (bReconnectConnection)
			{
				bReconnectConnection = false;
				closeSocket();
				bRefused = false;
				lastTry = 0;
			}
			if (bRetryConnection || bNetworkChange || SoftPhoneApplication.bPingedAlive)
			{
				bRetryConnection = false;
				bNetworkChange = false;
				SoftPhoneApplication.bPingedAlive = false;
				bRefused = false;
				if (socket == null) lastTry = 0;
				else if (bPbxSocketConnected) send("PING");
			}
			if (socket == null && !SoftPhoneApplication.bPauseConnection && !bRefused
					&& (lastTry == 0 || now - lastTry >= RETRY_INTERVAL_MS))
			{
				lastTry = now;
				connect();
			}

			CommandPoll();
			if (bPbxSocketConnected && !bJsonPollPosted)
			{
				bJsonPollPosted = true;
				mainHandler.post(this::jsonPoll);
			}

			if (socket != null && now - lastPing >= (bTimedOut ? 4 * PING_INTERVAL_MS : PING_INTERVAL_MS))
			{
				lastPing = now;
				if (bPbxSocketConnected) send("PING");
			}
			if (now - lastTick >= 1000)
			{
				lastTick = now;
				mainHandler.post(this::tick);
			}

			try
			{
				String line = outQ.poll(20, TimeUnit.MILLISECONDS);
				while (line != null)
				{
					writeLine(line);
					line = outQ.poll();
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		closeSocket();
	}

	/**
	 * Moves the UI's command frames to the main thread, in order.
	 */
	private void CommandPoll()
	{
		com.elronix.softphonelib.CommandBuffer cb = SoftPhoneActivity.commandBuffer;
		if (cb == null) return;
		byte[] cmd;
		while ((cmd = cb.readCommand()) != null)
		{
			final byte type = cmd[0];
			final int code = cmd[1] & 0xFF;
			if (type == 'a')
			{
				DBG_LOG("exit");
				bRunning = false;
				mainHandler.post(this::idleAll);
				return;
			}
			mainHandler.post(() -> handleCommand(type, code));
		}
	}

	private void connect()
	{
		String host = SoftPhoneApplication.getAppContext().getIpAddr1();
		String name = SoftPhoneApplication.getAppContext().getRegName();
		String pin = SoftPhoneApplication.getAppContext().getRegPin();
		if (host == null || host.length() == 0 || name == null || name.length() == 0) return;
		bConnecting = true;
		DBG_LOG("connect " + host + ":" + PBX_PORT);
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, PBX_PORT), CONNECT_TIMEOUT_MS);
			s.setSoTimeout(READ_TIMEOUT_MS);
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			socket = s;
		}
		catch (IOException | IllegalArgumentException e)
		{
			DBG_LOG("connect failed " + e);
			try { s.close(); } catch (IOException e2) { }
			bConnecting = false;
			bTriedOnce = true;
			mainHandler.post(() -> linkDown(1));
			return;
		}
		final Socket rs = s;
		Thread reader = new Thread(() -> readLoop(rs), "SoftphonePbxReader");
		reader.start();

		String pbxName = SoftPhoneApplication.getAppContext().getPbxName2();
		String key = SoftPhoneActivity.getSpeedDialAuthkey(0);
		outQ.clear();
		writeLine("LOGIN " + name + " " + (pin == null || pin.length() == 0 ? "-" : pin)
				+ " " + (key.length() == 0 ? "-" : key)
				+ ((pbxName != null && pbxName.length() > 0) ? " " + pbxName : ""));
	}

	private void readLoop(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				final String l = line;
				if (SoftPhoneApplication.bLog) Log.e(TAG, "pbx> " + l);
				mainHandler.post(() -> handleLine(l));
			}
		}
		catch (IOException e)
		{
			DBG_LOG("link " + e);
		}
		if (socket == s)
		{
			closeSocket();
			if (bRunning) mainHandler.post(() -> linkDown(bRefused ? 2 : 1));
		}
	}

	private void send(String line)
	{
		outQ.offer(line);
	}

	private void writeLine(String line)
	{
		Writer w = out;
		if (w == null || socket == null) return;
		try
		{
			w.write(line + "\n");
			w.flush();
		}
		catch (IOException e)
		{
			DBG_LOG("write " + e);
			closeSocket();
		}
	}

	private void closeSocket()
	{
		Socket s = socket;
		socket = null;
		out = null;
		if (s != null) try { s.close(); } catch (IOException e) { }
	}

	//---------------------------------------------------------------------------------------------
	// Main thread: what the PBX says
	//---------------------------------------------------------------------------------------------
	private void handleLine(String line)
	{
		String verb = line.split(" ", 2)[0];
		// the last field is a name or a text that may hold spaces
		String[] f = line.split(" ", verb.equals("OK") ? 6 : verb.equals("TEXT") ? 3 : 5);
		switch (verb)
		{
			case "OK":		// OK <device> <pbx> <extension> <key> <name>
				loggedIn(f);
				break;
			case "ERR":
				DBG_LOG("login refused: " + line);
				bRefused = true;
				bConnecting = false;
				bTriedOnce = true;
				closeSocket();
				linkDown(2);
				break;
			case "PONG":
				sendApiMsg(new byte[]{3, 7});
				break;
			case "STATE":	// STATE <app> <state> <number> <name>
				if (f.length >= 4)
					callState(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
							f[3].equals("-") ? "" : f[3], f.length > 4 ? f[4] : "");
				break;
			case "CONF":	// CONF <app> 0|1
				if (f.length >= 3 && SoftPhoneActivity.apps != null)
				{
					SoftPhoneActivity.apps.SetConfer(Integer.parseInt(f[1]), f[2].equals("1"));
					SoftPhoneActivity.apps.SetDisplayUpdate(Integer.parseInt(f[1]), true);
					if (iCurrentApp != appearance_EMPTY) showScreen(R.layout.call_active);
				}
				break;
			case "TEXT":	// TEXT <app> <text>
				if (f.length >= 3 && Integer.parseInt(f[1]) == iCurrentApp)
					displayText(f[2]);
				break;
			case "JSON":	// JSON <object>
				onJson(line.substring(5));
				break;
			case "SYNCEND":
				bSyncing = false;
				if (SoftPhoneActivity.timerTask12 != null && SoftPhoneActivity.mHandler != null)
					SoftPhoneActivity.mHandler.post(SoftPhoneActivity.timerTask12);
				break;
			default:
				DBG_LOG("unknown from pbx: " + line);
		}
	}

	private void loggedIn(String[] f)
	{
		if (f.length < 6) return;
		bConnecting = false;
		bTriedOnce = true;
		bPbxSocketConnected = true;
		SoftPhoneApplication.spgidx = f[1];
		SoftPhoneApplication.pbxidx = f[2];
		SoftPhoneApplication.sMyExtn = f[3];
		SoftPhoneApplication.sMyName = f[5];
		mediaKey = hexToBytes(f[4]);
		if (!f[4].equals(SoftPhoneActivity.getSpeedDialAuthkey(0)))
			SoftPhoneActivity.addSpeedDial(f[5], f[3], f[4]);
		DBG_LOG("registered as " + f[3] + " " + f[5]);
		// The PBX now lists the calls it still has for us, up to SYNCEND. Calls it no longer has
		// stay marked and go idle through timerTask12.
		bSyncing = true;
		if (SoftPhoneActivity.apps != null) SoftPhoneActivity.apps.SetVerify();
		sendApiMsg(new byte[]{3, 7});
		if (service != null) service.changeNotification(0);
		jsonLoggedIn();
	}

	/**
	 * The link failed (reason 1) or the login was refused (reason 2).
	 */
	private void linkDown(int reason)
	{
		bPbxSocketConnected = false;
		bWebSocketConnected = false;
		sendApiMsg(new byte[]{3, 0});
		if (service != null) service.changeNotification(reason);
	}

	private void callState(int app, int st, String number, String name)
	{
		AppStates apps = SoftPhoneActivity.apps;
		if (apps == null) return;
		int prev = apps.GetState(app);

		if (bSyncing && prev == st && st != 0)
		{
			// Confirmed by the PBX after a reconnect: clear its verify mark.
			apps.SetState(app, 1);
		}

		if (st == 0 || st == 9)
		{
			callEnded(app, st);
			return;
		}

		boolean isNew = (prev == 0);
		apps.SetState(app, st);
		if (isNew && bDialPending && (st == 2 || st == 3))
		{
			// Our own outgoing call: the UI put the name and number on the blank appearance.
			bDialPending = false;
			String n = apps.GetNumber(appearance_BLANK);
			String nm = apps.GetName(appearance_BLANK);
			apps.SetNameAndNumber(app, (n != null && n.length() > 0) ? n : number, nm != null ? nm : (name.length() > 0 ? name : null));
			apps.SetPhoto(app, apps.GetPhotoURI(appearance_BLANK));
			apps.SetPhotoThumb(app, apps.GetPhotoThumbURI(appearance_BLANK));
		}
		else if (isNew || number.length() > 0)
		{
			if (isNew || apps.GetNumber(app) == null || apps.GetNumber(app).length() == 0)
				apps.SetNameAndNumber(app, number, name.length() > 0 ? name : null);
		}

		switch (st)
		{
			case 2:
			case 3:
				iCurrentApp = app;
				apps.SetDisplayUpdate(app, true);
				showScreen(R.layout.call_active);
				break;

			case 5:
				if (prev == 7 || prev == 6) ringStopIfNone(app);
				if (!connectedSince.containsKey(app)) connectedSince.put(app, System.currentTimeMillis());
				iCurrentApp = app;
				bCallActive = true;
				bAllow96 = true;
				if (prev == 11) bHoldChange = true;
				apps.SetDisplayUpdate(app, true);
				SoftPhoneApplication.getAppContext().showCallNotification(partyText(app));
				showScreen(R.layout.call_active);
				break;

			case 6:		// a second call while one is up: call waiting
				apps.SetDisplayUpdate(iCurrentApp, true);
				apps.SetDisplayUpdate(app, true);
				if (activity != null) activity.doDisplay(true);
				break;

			case 7:
				iCurrentApp = app;
				apps.SetDisplayUpdate(app, true);
				if (SoftPhoneApplication.bStartupAnswer)
				{
					SoftPhoneApplication.bStartupAnswer = false;
					send("ANSWER " + app);
					break;
				}
				if (SoftPhoneApplication.bStartupDecline)
				{
					SoftPhoneApplication.bStartupDecline = false;
					send("HANGUP " + app);
					break;
				}
				StartStopRing(true);
				SoftPhoneApplication.getAppContext().showRingNotification(partyText(app));
				showScreen(R.layout.calling_active);
				sendApiMsg(new byte[]{5, 0});
				break;

			case 11:
				bHoldChange = true;
				if (app == iCurrentApp) iCurrentApp = appearance_EMPTY;
				if (iCurrentApp == appearance_EMPTY)
				{
					int other = apps.GetAppInState(app, 5, false);
					if (other != -1) iCurrentApp = other;
				}
				showScreen(iCurrentApp == appearance_EMPTY ? -1 : R.layout.call_active);
				break;
		}
		updateCallActive();
	}

	private void callEnded(int app, int st)
	{
		SoftPhoneActivity.apps.SetState(app, st);
		if (st == 9) SoftPhoneActivity.apps.SetState(app, 0);
		connectedSince.remove(app);
		if (app == iLastHeld) iLastHeld = appearance_EMPTY;
		ringStopIfNone(app);
		bHoldChange = true;
		updateCallActive();

		if (SoftPhoneActivity.apps.GetAllStates(-1, 0))
		{
			idleAll();
			return;
		}
		if (app == iCurrentApp)
		{
			int next = SoftPhoneActivity.apps.GetAppInState(-1, 5, false);
			if (next != -1)
			{
				iCurrentApp = next;
				showScreen(R.layout.call_active);
				return;
			}
			next = SoftPhoneActivity.apps.GetAppInState(-1, 7, false);
			if (next != -1)
			{
				iCurrentApp = next;
				showScreen(R.layout.calling_active);
				return;
			}
			iCurrentApp = appearance_EMPTY;
			showScreen(-1);
		}
		else if (iCurrentApp != appearance_EMPTY)
		{
			SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
			showScreen(SoftPhoneActivity.apps.GetState(iCurrentApp) == 7 ? R.layout.calling_active : R.layout.call_active);
		}
	}

	/**
	 * No call left: everything back to idle.
	 */
	private void idleAll()
	{
		StartStopRing(false);
		SoftPhoneApplication.getAppContext().hideRingNotification();
		SoftPhoneApplication.getAppContext().hideCallNotification();
		connectedSince.clear();
		digits.setLength(0);
		bDialPending = false;
		bSwapPending = false;
		iLastHeld = appearance_EMPTY;
		bCallActive = false;
		bAllow96 = false;
		bMuteN = false;
		iCurrentApp = appearance_EMPTY;
		if (SoftPhoneActivity.apps != null && !SoftPhoneActivity.apps.GetAllStates(-1, 0))
		{
			for (int app = 1; app <= 16; app++)
				if (SoftPhoneActivity.apps.GetState(app) != 0) SoftPhoneActivity.apps.SetState(app, 0);
		}
		showScreen(-1);
	}

	private void updateCallActive()
	{
		bCallActive = SoftPhoneActivity.apps.GetAnyStates(-1, 5, false) || SoftPhoneActivity.apps.GetAnyStates(-1, 11, false);
	}

	private void ringStopIfNone(int app)
	{
		if (SoftPhoneActivity.apps.GetAppInState(app, 7, false) == -1)
		{
			StartStopRing(false);
			SoftPhoneApplication.getAppContext().hideRingNotification();
		}
	}

	private String partyText(int app)
	{
		String name = SoftPhoneActivity.apps.GetName(app);
		String number = SoftPhoneActivity.apps.GetNumber(app);
		if (name != null && name.length() > 0) return name;
		return number == null ? "" : number;
	}

	private void showScreen(int layout)
	{
		SoftPhoneActivity a = activity;
		if (a != null) a.changeDisplay(layout);
	}

	/**
	 * Line 2 of the call screen: progress text, or the call timer when it holds a ':'.
	 */
	private void displayText(String text)
	{
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		int len = Math.min(t.length, 100);
		byte[] msg = new byte[len + 4];
		msg[0] = 18;
		msg[1] = (byte) (len + 4);
		msg[2] = 2;
		msg[3] = 0;
		System.arraycopy(t, 0, msg, 4, len);
		sendApiMsg(msg);
	}

	private void sendApiMsg(byte[] msg)
	{
		SoftPhoneActivity a = activity;
		if (a != null) a.receiveApiMsg(msg, msg.length);
	}

	/**
	 * Once a second on the main thread: the call timer, and a number handed to the app to dial.
	 */
	private void tick()
	{
		if (iCurrentApp != appearance_EMPTY && connectedSince.containsKey(iCurrentApp)
				&& SoftPhoneActivity.apps != null && SoftPhoneActivity.apps.GetState(iCurrentApp) == 5)
		{
			long secs = (System.currentTimeMillis() - connectedSince.get(iCurrentApp)) / 1000;
			displayText(String.format(Locale.ROOT, "%02d:%02d", secs / 60, secs % 60));
		}
		SoftPhoneActivity a = activity;
		if (SoftPhoneActivity.sDialStr != null && a != null && SoftPhoneActivity.apps != null
				&& (bPbxSocketConnected || (bTriedOnce && !bConnecting)))
		{
			String s = SoftPhoneActivity.sDialStr;
			SoftPhoneActivity.sDialStr = null;
			if (!a.makeCall(s)) a.changeDisplay(-1);
		}
	}

	//---------------------------------------------------------------------------------------------
	// Main thread: the UI's commands
	//---------------------------------------------------------------------------------------------
	private void handleCommand(byte type, int code)
	{
		if (SoftPhoneActivity.apps == null) return;
		if (type == 'b')
		{
			// headset hook: short press answers or hangs up, long press rejects or hangs up
			int ringing = SoftPhoneActivity.apps.GetAppInState(-1, 7, false);
			if (ringing != -1) send((code == 0 ? "ANSWER " : "HANGUP ") + ringing);
			else if (iCurrentApp != appearance_EMPTY) send("HANGUP " + iCurrentApp);
			return;
		}
		if (type != 'c') return;

		int cur = iCurrentApp;
		int curState = (cur == appearance_EMPTY) ? 0 : SoftPhoneActivity.apps.GetState(cur);
		switch (code)
		{
			case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
			case 10: case 11: case 12:
			{
				char d = (code == 10) ? '0' : (code == 11) ? '*' : (code == 12) ? '#' : (char) ('0' + code);
				if (curState == 5) send("DTMF " + cur + " " + d);
				else if (digits.length() < 32) digits.append(d);
				break;
			}
			case 16:
			case 17:
			{
				int ringing = SoftPhoneActivity.apps.GetAppInState(-1, 7, false);
				if (ringing != -1)
				{
					StartStopRing(false);
					send("ANSWER " + ringing);
				}
				else if (code == 16 && digits.length() > 0)
				{
					bDialPending = true;
					send("DIAL " + digits);
					digits.setLength(0);
				}
				break;
			}
			case 14:
			case 18:
			{
				int ringing = SoftPhoneActivity.apps.GetAppInState(-1, 7, false);
				digits.setLength(0);
				if (curState != 0 && curState != 7) send("HANGUP " + cur);
				else if (ringing != -1)
				{
					StartStopRing(false);
					send("HANGUP " + ringing);
				}
				break;
			}
			case 104:
			{
				int waiting = SoftPhoneActivity.apps.GetAppInState(-1, 6, false);
				if (waiting != -1) send("ANSWER " + waiting);
				break;
			}
			case 105:
			{
				int waiting = SoftPhoneActivity.apps.GetAppInState(-1, 6, false);
				if (waiting != -1) send("HANGUP " + waiting);
				break;
			}
			case 100:
				if (curState == 5 && !SoftPhoneActivity.apps.GetConfer(cur))
				{
					// no current call from now on, so a following 100 retrieves
					iLastHeld = cur;
					iCurrentApp = appearance_EMPTY;
					send("HOLD " + cur);
				}
				else if (curState == 0)
				{
					int held = SoftPhoneActivity.apps.GetAppInState(bSwapPending ? iLastHeld : -1, 11, false);
					if (held == -1) held = SoftPhoneActivity.apps.GetAppInState(-1, 11, false);
					if (held != -1) send("RETRIEVE " + held);
					bSwapPending = false;
				}
				else if (curState == 2 || curState == 3)
				{
					// back to the held call: the new call is given up
					int held = SoftPhoneActivity.apps.GetAppInState(cur, 11, false);
					if (held != -1)
					{
						send("HANGUP " + cur);
						send("RETRIEVE " + held);
					}
				}
				break;
			case 106:
				bSwapPending = true;
				break;
			case 102:
			{
				int held = SoftPhoneActivity.apps.GetAppInState(cur, 11, false);
				if (cur != appearance_EMPTY && held != -1) send("TRANSFER " + cur + " " + held);
				break;
			}
			case 103:
				if (cur == appearance_EMPTY) break;
				if (SoftPhoneActivity.apps.GetConfer(cur)) send("SPLIT " + cur);
				else
				{
					int held = SoftPhoneActivity.apps.GetAppInState(cur, 11, false);
					if (held != -1) send("CONF " + cur + " " + held);
				}
				break;
			case 95:
			case 96:
				if (mAudioManager != null) mAudioManager.setSpeakerphoneOn(code == 96);
				SoftPhoneActivity.setLoudspeaker(code == 96);
				break;
			case 120:
				if (mAudioManager != null)
				{
					mAudioManager.startBluetoothSco();
					mAudioManager.setBluetoothScoOn(true);
				}
				SoftPhoneApplication.bBlueActive = true;
				break;
			case 121:
				if (mAudioManager != null)
				{
					mAudioManager.setBluetoothScoOn(false);
					mAudioManager.stopBluetoothSco();
				}
				SoftPhoneApplication.bBlueActive = false;
				break;
			case 119:
				if (SoftPhoneActivity.apps.GetAppInState(-1, 7, false) != -1) StartStopRing(true);
				break;
			case 94:
				SoftPhoneApplication.bIsEncrypt = SoftPhoneApplication.getAppContext().prefs.getBoolean("Encrypt", true);
				DOrestartStream();
				break;
			case 118:
				DOrestartStream();
				break;
			case 15:
				handletimein();
				break;
			default:
				DBG_LOG("command " + code);
		}
	}

	//---------------------------------------------------------------------------------------------
	// The JSON link (issues 8 and 9): Helper.WebSock's requests travel on the control link as
	// "JSON <request>" lines; replies carry the request's ajaxReqID, unsolicited messages an
	// "event". Replies and the flag poll run on the main thread.
	//---------------------------------------------------------------------------------------------
	private volatile boolean bJsonPollPosted = false;

	/**
	 * Sends one request built by WebSock (a one-line JSON object) to the PBX.
	 */
	public void sendJson(String req)
	{
		if (req != null && bPbxSocketConnected) send("JSON " + req);
	}

	private void onJson(String text)
	{
		JSONObject o;
		try
		{
			o = new JSONObject(text);
		}
		catch (JSONException e)
		{
			DBG_LOG("bad JSON from pbx: " + text);
			return;
		}
		bWebSocketConnected = true;
		String event = o.optString("event", "");
		int id = o.optInt("ajaxReqID", -1);
		if (event.startsWith("chat") || (id >= 1400 && id < 1500))
		{
			onChatJson(o);
			return;
		}
		switch (id)
		{
			default:
				DBG_LOG("JSON reply not handled: " + text);
		}
	}

	/**
	 * After each login: the requests the app makes without a flag.
	 */
	private void jsonLoggedIn()
	{
	}

	/**
	 * On the main thread while registered: sends the requests the UI's flags ask for.
	 */
	private void jsonPoll()
	{
		bJsonPollPosted = false;
		if (!bPbxSocketConnected) return;
		chatPoll();
	}

	//---------------------------------------------------------------------------------------------
	// Chat over the JSON link (issue 9)
	//---------------------------------------------------------------------------------------------
	/**
	 * Replies with ids 1400-1499 and the "chat..." events.
	 */
	private void onChatJson(JSONObject o)
	{
	}

	/**
	 * Called by jsonPoll: sends the chat requests the UI's flags ask for.
	 */
	private void chatPoll()
	{
	}

	//---------------------------------------------------------------------------------------------
	// Ringing
	//---------------------------------------------------------------------------------------------
	public void StartStopRing(boolean start)
	{
		try
		{
			mediasem.acquire();
		}
		catch (InterruptedException e)
		{
			return;
		}
		try
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (start)
			{
				try
				{
					MediaPlayer mp = new MediaPlayer();
					mp.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
					mp.setDataSource(context, Uri.parse(SoftPhoneApplication.getAppContext().getRingTone()));
					mp.setLooping(true);
					mp.prepare();
					mp.start();
					mediaPlayer = mp;
				}
				catch (IOException | RuntimeException e)
				{
					DBG_LOG("ring failed " + e);
				}
			}
		}
		finally
		{
			mediasem.release();
		}
		if (vibrateManager != null)
		{
			if (start && (mAudioManager == null || mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT))
				vibrateManager.vibrate(new long[]{0, 1000, 1000}, 0);
			else vibrateManager.cancel();
		}
		SoftPhoneApplication.bRinging = start;
	}

	//---------------------------------------------------------------------------------------------
	// Media
	//---------------------------------------------------------------------------------------------
	/**
	 * Restarts the audio streams of the connected call, e.g. on a new audio device.
	 */
	public void DOrestartStream()
	{
		DBG_LOG("DOrestartStream");
		bAllow96 = true;
	}

	/**
	 * A received RTP packet, from Session.
	 */
	public void rtpReceived(RTPPacket pkt)
	{
		iRtpRXDPackets++;
	}

	/**
	 * Encrypts len bytes of buf in place, 16-byte block by block, with the key from registration.
	 */
	public void oboeEncrypt(byte[] buf, int len)
	{
		crypt(buf, len, true);
	}

	public void oboeDecrypt(byte[] buf, int len)
	{
		crypt(buf, len, false);
	}

	private void crypt(byte[] buf, int len, boolean encrypt)
	{
		byte[] key = mediaKey;
		if (key == null || len < 16) return;
		try
		{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
			c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new javax.crypto.spec.SecretKeySpec(key, "AES"));
			int n = len - (len % 16);
			c.doFinal(buf, 0, n, buf, 0);
		}
		catch (Exception e)
		{
			DBG_LOG("crypt " + e);
		}
	}

	private static byte[] hexToBytes(String s)
	{
		if (s == null || s.length() != 32) return null;
		byte[] b = new byte[16];
		try
		{
			for (int i = 0; i < 16; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return b;
	}

	//---------------------------------------------------------------------------------------------
	// Log
	//---------------------------------------------------------------------------------------------
	/**
	 * Appends a time-stamped line to the engine's log file (softdlg.log in the files dir).
	 */
	public synchronized void DBG_LOG(String line)
	{
		if (line == null) return;
		if (SoftPhoneApplication.bLog) Log.e(TAG, line);
		try
		{
			if (logWriter == null)
			{
				logFile = new File(context.getFilesDir(), "softdlg.log");
				logWriter = new BufferedWriter(new FileWriter(logFile, true));
			}
			logWriter.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + line);
			logWriter.newLine();
			logWriter.flush();
		}
		catch (IOException e)
		{
			logWriter = null;
		}
	}
}
