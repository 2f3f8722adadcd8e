package dialog;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.elronix.softphonelib.AppStates;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.NewChatMsg;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTPPacket;

import Helper.WebSock;

import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.UsersDb;
import com.elronix.softphonelib.UsersProvider;
import com.elronix.softphonelib.grpDevices;
import com.elronix.softphonelib.grpMembers;

import org.json.JSONArray;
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
import java.net.InetAddress;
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
	 * Digits typed while no call is in progress, dialled on command 16.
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
	 * The party notification 18 shows, or null.
	 */
	private String callNotifText = null;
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
		// the new activity learns how the link stands
		if (a != null && bTriedOnce && !bConnecting)
			mainHandler.post(() -> sendApiMsg(new byte[]{3, (byte) (bPbxSocketConnected ? 7 : 0)}));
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
		if (activity != null) activity.unStopApp();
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
		// idle for 5 s with no focus and no call, the activity's timer ends in handletimeout
		if (activity != null) activity.stopApp();
	}

	public void handleDestroy()
	{
		DBG_LOG("handleDestroy");
		activity = null;
	}

	/**
	 * A logout: the account's missed-call, voicemail and chat notifications go, and the service's
	 * counts start again from none, so that the next account's show even when they are the same.
	 */
	public void handleLogout()
	{
		if (service == null) return;
		service.changeMissedCallNotification(0);
		service.changeVoiceMailNotification(0);
		service.changeChatNotification(0);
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
	 * The app has been idle in the background: the keep-alive slows down until handletimein, and
	 * the inactive screen waits for its Activate button (command 15).
	 */
	public void handletimeout()
	{
		DBG_LOG("handletimeout");
		bTimedOut = true;
		showScreen(R.layout.inactive);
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
		bStreams = false;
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
				// the reader no longer owns the socket, so the drop is told here
				if (bPbxSocketConnected) mainHandler.post(() -> linkDown(1));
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
			// not told if a new link came meanwhile (its login may be handled first)
			if (bRunning) mainHandler.post(() -> { if (socket == null) linkDown(bRefused ? 2 : 1); });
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
			case "MEDIA":	// MEDIA <app> <port>
				if (f.length >= 3)
				{
					int app = Integer.parseInt(f[1]);
					mediaPorts.put(app, Integer.parseInt(f[2]));
					if (app == iCurrentApp && SoftPhoneActivity.apps != null && SoftPhoneActivity.apps.GetState(app) == 5)
						startStreams(app);
				}
				break;
			case "SYNCEND":
				bSyncing = false;
				// the calls the PBX no longer has end, the current one too
				for (int gone; SoftPhoneActivity.apps != null && (gone = SoftPhoneActivity.apps.CheckVerify()) != -1; )
					callEnded(gone, 0);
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
		// stay marked and end at SYNCEND.
		bSyncing = true;
		if (SoftPhoneActivity.apps != null) SoftPhoneActivity.apps.SetVerify();
		send("ENCRYPT " + (SoftPhoneApplication.bIsEncrypt ? 1 : 0));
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
		// after a logout (no server set) there is nothing to tell
		String host = SoftPhoneApplication.getAppContext().getIpAddr1();
		if (service != null) service.changeNotification(host == null || host.length() == 0 ? 0 : reason);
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
				// the statistics screen shows the counters of this call
				if (connectedSince.isEmpty()) iRtpRXDPackets = iRtpTXDPackets = rtp_dump = spkr_drop = jPlay = thread_max = 0;
				if (!connectedSince.containsKey(app)) connectedSince.put(app, System.currentTimeMillis());
				// a call joining the current one in a conference leaves the current call as it is
				if (!(apps.GetConfer(app) && iCurrentApp != appearance_EMPTY && apps.GetConfer(iCurrentApp)))
					iCurrentApp = app;
				bCallActive = true;
				bAllow96 = true;
				if (prev == 11) bHoldChange = true;
				apps.SetDisplayUpdate(app, true);
				if (app == iCurrentApp && mediaApp != app && mediaPorts.containsKey(app)) startStreams(app);
				showScreen(R.layout.call_active);
				break;

			case 6:		// a second call while one is up: call waiting, told on the one-call screen
				apps.SetDisplayUpdate(iCurrentApp, true);
				apps.SetDisplayUpdate(app, true);
				if (apps.GetState(iCurrentApp) == 5) showScreen(R.layout.call_active);
				else if (activity != null) activity.doDisplay(true);
				break;

			case 7:
				iCurrentApp = app;
				apps.SetQueued(app, false);		// a waiting call ignored before rings now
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
				if (app == mediaApp) stopStreams();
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
		if (app == mediaApp) stopStreams();
		mediaPorts.remove(app);
		if (app == iLastHeld) iLastHeld = appearance_EMPTY;
		ringStopIfNone(app);
		bHoldChange = true;
		updateCallActive();

		if (SoftPhoneActivity.apps.GetAllStates(-1, 0))
		{
			idleAll();
			SoftPhoneApplication.bCheckMissedCalls = true;		// the recents with the calls made
			if (SoftPhoneApplication.bLog1) showScreen(R.layout.call_stats);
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
		callNotifText = null;
		SoftPhoneApplication.calledName = SoftPhoneApplication.calledNumber = null;
		connectedSince.clear();
		stopStreams();
		mediaPorts.clear();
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
		// notification 18 shows the call on screen, else a connected or held one, and goes with them
		int app = SoftPhoneActivity.apps.GetState(iCurrentApp) == 5 ? iCurrentApp : SoftPhoneActivity.apps.GetAppInState(-1, 5, false);
		if (app == -1) app = SoftPhoneActivity.apps.GetAppInState(-1, 11, false);
		String text = app == -1 ? null : partyText(app);
		if (text == null ? callNotifText == null : text.equals(callNotifText)) return;
		SoftPhoneApplication.getAppContext().hideCallNotification();
		if (text != null) SoftPhoneApplication.getAppContext().showCallNotification(text);
		callNotifText = text;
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
				else if (curState == 0) digits.append(d);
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
				send("ENCRYPT " + (SoftPhoneApplication.bIsEncrypt ? 1 : 0));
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
	// The JSON link: Helper.WebSock's requests travel on the control link as
	// "JSON <request>" lines; replies carry the request's ajaxReqID, unsolicited messages an
	// "event". Replies and the flag poll run on the main thread.
	//---------------------------------------------------------------------------------------------
	private volatile boolean bJsonPollPosted = false;
	/**
	 * Requests of the engine's own (no WebSock builder): the log files, the push token.
	 */
	public static final int SENDLOG_AJAXID = 1600;
	public static final int SETTOKEN_AJAXID = 1601;
	/**
	 * iLoadVM once the voicemail boxes are counted (the UI sets -1 to count them again).
	 */
	static final int VM_LOADED = -2;
	/**
	 * Ids of the requests sent whose replies have not come (main thread).
	 */
	private final java.util.HashSet<Integer> jsonPending = new java.util.HashSet<Integer>();
	/**
	 * The directory while its three parts come in.
	 */
	private ArrayList<JSONObject> newContacts = null;

	/**
	 * Sends one request built by WebSock (a one-line JSON object) to the PBX.
	 */
	private void sendJson(String req)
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
		try
		{
			if (event.equals("missed")) SoftPhoneApplication.bCheckMissedCalls = true;
			else if (!pbxData(id, o)) DBG_LOG("JSON reply not handled: " + text);
		}
		catch (JSONException | RuntimeException e)
		{
			DBG_LOG("JSON reply " + WebSock.getAjaxidStr(id) + ": " + e);
		}
		jsonPending.remove(id);
	}

	/**
	 * After each login: the requests the app makes without a flag.
	 */
	private void jsonLoggedIn()
	{
		jsonPending.clear();
		if (iLoadVM >= 0) iLoadVM = -1;
		sendJson(WebSock.wsStr_GETVERSION_AJAXID());
		sendToken();
		sendJson(WebSock.wsStr_GETDIALCODES_AJAXID());
		sendJson(WebSock.wsStr_GET_MSN_AJAXID());
		loadDirectory();
		chatLoggedIn();
	}

	/**
	 * The stored push token, to the PBX (at login, and when a new one came while linked).
	 */
	private void sendToken()
	{
		String token = SoftPhoneApplication.getAppContext().getPrefs().getString("mds_registration_id", "");
		if (token.length() > 0)
			sendJson(request(200, SETTOKEN_AJAXID, "\"token\":" + JSONObject.quote(token)));
	}

	/**
	 * The directory: devices, common and personal addresses (directoryLoaded once all three came).
	 */
	private void loadDirectory()
	{
		sendJson(WebSock.wsStr_GETINTERNALADDRESS_AJAXID());
		sendJson(WebSock.wsStr_GETCOMMONCONTACTS_AJAXID());
		sendJson(WebSock.wsStr_GETPERSONALCONTACTS_AJAXID());
	}

	/**
	 * On the main thread while registered: sends the requests the UI's flags ask for.
	 */
	private void jsonPoll()
	{
		bJsonPollPosted = false;
		if (!bPbxSocketConnected) return;
		// the group load is one request per group: marked as waiting under -GETGROUP_AJAXID
		if (SoftPhoneApplication.bCheckGroups && ask(-WebSock.GETGROUP_AJAXID))
			sendJson(WebSock.wsStr_GETGROUP_AJAXID());
		if (SoftPhoneApplication.bCheckSettings && ask(WebSock.GETNS_AJAXID))
		{
			sendJson(WebSock.wsStr_GETDIV_AJAXID());
			sendJson(WebSock.wsStr_GETDNA_AJAXID());
			sendJson(WebSock.wsStr_GETDOB_AJAXID());
			sendJson(WebSock.wsStr_GETDNATIME_AJAXID());
			sendJson(WebSock.wsStr_GETCLI_AJAXID());
			sendJson(WebSock.wsStr_GETDND_NS_AJAXID());
			sendJson(WebSock.wsStr_GETNS_AJAXID());
		}
		if (bSetDND && ask(WebSock.SETDND_AJAXID)) sendJson(WebSock.wsStr_SETDND_AJAXID());
		if (bGetDND && ask(WebSock.GETDND_NS_AJAXID)) sendJson(WebSock.wsStr_GETDND_NS_AJAXID());
		if (bSetCLI)
		{
			bSetCLI = false;
			sendJson(WebSock.wsStr_SETCLI_AJAXID());
		}
		if (bSetNS)
		{
			bSetNS = false;
			sendJson(WebSock.wsStr_SETNS_AJAXID());
		}
		if (bSetDivSettings)
		{
			bSetDivSettings = false;
			sendJson(WebSock.wsStr_SETDIV_AJAXID());
		}
		if (bSetDnaSettings)
		{
			bSetDnaSettings = false;
			sendJson(WebSock.wsStr_SETDNA_AJAXID());
			sendJson(WebSock.wsStr_SETDNATIME_AJAXID());
		}
		if (bSetDobSettings)
		{
			bSetDobSettings = false;
			sendJson(WebSock.wsStr_SETDOB_AJAXID());
		}
		// the open recent details find their call by its place in the shown list: reloaded once they close
		if (SoftPhoneApplication.bCheckMissedCalls && SoftPhoneActivity.sRecentLookupKey == null && ask(WebSock.CHECKMISSED_AJAXID))
			sendJson(WebSock.wsStr_CHECKMISSED_AJAXID());
		if (bClearMissedCalls) sendJson(WebSock.wsStr_CLEARMISSED_AJAXID());
		if (SoftPhoneActivity.bCheckDelete) deleteRecents();
		// one walk at a time: marked as waiting under -GETVM_AJAXID
		if (iLoadVM == -1 && !SoftPhoneApplication.bCheckGroups && SoftPhoneActivity.grpdevices != null
				&& ask(-WebSock.GETVM_AJAXID))
		{
			iLoadVM = 0;
			sendJson(WebSock.wsStr_GETVM_AJAXID());
		}
		if (bInternalChangeFavs) saveFavs();
		if (bSendLog) sendLogs();
		if (SoftPhoneApplication.iPingedReason == 1)    // a new push token (FirebaseMsgingService)
		{
			SoftPhoneApplication.iPingedReason = 0;
			sendToken();
		}
		chatPoll();
	}

	/**
	 * True, and marked as waiting for its reply, when no request with this id is waiting.
	 */
	private boolean ask(int id)
	{
		return jsonPending.add(id);
	}

	/**
	 * A request of the engine's own that WebSock has no builder for, in WebSock's envelope.
	 */
	private static String request(int command, int id, String params)
	{
		return "{\"ajaxData\":{\"jsonCommand\":" + command + ",\"jsonParams\":{\"device\":"
				+ SoftPhoneApplication.spgidx + "," + params + "}},\"ajaxReqID\":" + id + "}";
	}

	/**
	 * A reply to one of the PBX data requests; false when the id is none of them.
	 */
	private boolean pbxData(int id, JSONObject o) throws JSONException
	{
		SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
		switch (id)
		{
			case WebSock.GETVERSION_AJAXID:
				SoftPhoneApplication.bMSNSupport = o.optInt("msn") == 1;
				SoftPhoneApplication.bContactPicSupport = o.optInt("pictures") == 1;
				SoftPhoneApplication.bSystemDetailsSupport = o.optInt("systemDetails") == 1;
				if (SoftPhoneApplication.bSystemDetailsSupport) sendJson(WebSock.wsStr_GETSYSTEMDETAILS_AJAXID());
				return true;
			case WebSock.GETSYSTEMDETAILS_AJAXID:
				sSystemInfo = o.getString("name") + " " + o.getString("version");
				return true;
			case WebSock.GETDIALCODES_AJAXID:
				sInternational = o.getString("international");
				sNational = o.getString("national");
				sCountry = o.getString("country");
				sArea = o.getString("area");
				return true;
			case WebSock.GET_MSN_AJAXID:
			{
				JSONArray a = o.getJSONArray("msns");
				MSNIdx.clear();
				MSNName.clear();
				MSNNumber.clear();
				for (int i = 0; i < a.length(); i++)
				{
					MSNIdx.add(a.getJSONObject(i).getString("idx"));
					MSNName.add(a.getJSONObject(i).getString("name"));
					MSNNumber.add(a.getJSONObject(i).getString("number"));
				}
				MSNDefault = o.optInt("default");
				return true;
			}
			case WebSock.GETINTERNALADDRESS_AJAXID:
				newContacts = new ArrayList<JSONObject>();
			case WebSock.GETCOMMONCONTACTS_AJAXID:
			case WebSock.GETPERSONALCONTACTS_AJAXID:
			{
				JSONArray a = o.getJSONArray("contacts");
				if (newContacts == null) return true;
				for (int i = 0; i < a.length(); i++) newContacts.add(a.getJSONObject(i));
				if (id == WebSock.GETPERSONALCONTACTS_AJAXID) directoryLoaded();
				return true;
			}
			case WebSock.GETGROUP_AJAXID:
			{
				JSONArray a = o.getJSONArray("groups");
				SoftPhoneActivity.grpdevices.clear();
				for (int i = 0; i < a.length(); i++)
				{
					JSONObject g = a.getJSONObject(i);
					SoftPhoneActivity.grpdevices.add(new grpDevices(g.getString("idx"), g.getString("name"),
							g.getString("number"), g.getBoolean("leader")));
				}
				firstGroup = o.getInt("firstGroup");
				maxPhoneDeviceID = firstGroup;
				numberOfGroups = o.getInt("numberOfGroups");
				sendJson(WebSock.wsStr_GETGROUPVMS_AJAXID());
				return true;
			}
			case WebSock.GETGROUPVMS_AJAXID:
			{
				JSONArray a = o.getJSONArray("vms");
				for (int i = 0; i < a.length(); i++)
					for (grpDevices g : SoftPhoneActivity.grpdevices)
						if (g.getIdx().equals(a.getJSONObject(i).getString("idx"))) g.setNewVM(a.getJSONObject(i).getInt("new"));
				if (SoftPhoneActivity.grpmembers == null) SoftPhoneActivity.grpmembers = new ArrayList<grpMembers>();
				SoftPhoneActivity.grpmembers.clear();
				nextGroupDetails();
				return true;
			}
			case WebSock.GETGROUPDETAILS_AJAXID:
			{
				JSONArray a = o.getJSONArray("members");
				grpMembers m = new grpMembers(grpIdxCount + firstGroup);
				for (int i = 0; i < a.length(); i++) m.addDevice(a.getString(i));
				SoftPhoneActivity.grpmembers.add(m);
				nextGroupDetails();
				return true;
			}
			case WebSock.GETVM_AJAXID:
			{
				int n = iLoadVM % 1000;
				if (n < 0)
				{
					// the UI asked for a new count meanwhile: start again
					iLoadVM = 0;
					sendJson(WebSock.wsStr_GETVM_AJAXID());
					return true;
				}
				if (n == 0) SoftPhoneApplication.iMyNewVM = o.getInt("count");
				else if (n > 0 && n <= SoftPhoneActivity.grpdevices.size()) SoftPhoneActivity.grpdevices.get(n - 1).setNewVM(o.getInt("count"));
				// the next box: a group the user leads
				do n++;
				while (n <= SoftPhoneActivity.grpdevices.size() && !SoftPhoneActivity.grpdevices.get(n - 1).getLeader());
				if (n <= SoftPhoneActivity.grpdevices.size())
				{
					iLoadVM = n;
					sendJson(WebSock.wsStr_GETVM_AJAXID());
					return true;
				}
				iLoadVM = VM_LOADED;
				jsonPending.remove(-WebSock.GETVM_AJAXID);
				long total = SoftPhoneApplication.iMyNewVM;
				for (grpDevices g : SoftPhoneActivity.grpdevices) if (g.getLeader()) total += g.getNewVM();
				if (service != null) service.changeVoiceMailNotification(total);
				return true;
			}
			case WebSock.CHECKMISSED_AJAXID:
				recentsLoaded(o);
				return true;
			case WebSock.CLEARMISSED_AJAXID:
				iMissedCalls = 0;
				return true;
			case WebSock.GETDIV_AJAXID:
				app.setDIVpref(o.getString("setting"), divertLabel(o.getString("setting"), "disabled"), true);
				return true;
			case WebSock.GETDNA_AJAXID:
				app.setDNApref(o.getString("setting"), divertLabel(o.getString("setting"), "disabled"), true);
				return true;
			case WebSock.GETDOB_AJAXID:
				app.setDOBpref(o.getString("setting"), divertLabel(o.getString("setting"), "disabled"), true);
				return true;
			case WebSock.GETDNATIME_AJAXID:
				app.setDNATime(String.valueOf(o.getInt("delayTimer")), true);
				return true;
			case WebSock.GETCLI_AJAXID:
				app.setCLI(o.getJSONObject("values").getInt("208") == 1, true);
				return true;
			case WebSock.GETDND_NS_AJAXID:
				app.setDND(o.getJSONObject("values").getInt("130") == 1, true);
				app.setNS(String.valueOf(o.getJSONObject("values").getInt("220")), true);
				bGetDND = false;
				// the main screen's toolbar shows the DND / forwarding icon as it is built
				if (iCurrentApp == appearance_EMPTY && SoftPhoneActivity.iLastDisplay == -1) showScreen(-1);
				return true;
			case WebSock.GETNS_AJAXID:
			{
				JSONArray a = o.getJSONArray("ns");
				NSIdx.clear();
				NSName.clear();
				for (int i = 0; i < a.length(); i++)
				{
					NSIdx.add(a.getJSONObject(i).getString("idx"));
					NSName.add(a.getJSONObject(i).getString("name"));
				}
				SoftPhoneApplication.bCheckSettings = false;
				return true;
			}
			case WebSock.SETDND_AJAXID:
				bSetDND = false;
				return true;
			case WebSock.SETDIV_AJAXID:
				// the own forwarding changed: its toolbar icon too, as the main screen is built
				if (sGroupModeNumber == null && iCurrentApp == appearance_EMPTY && SoftPhoneActivity.iLastDisplay == -1) showScreen(-1);
			case WebSock.SETDNA_AJAXID:
			case WebSock.SETDOB_AJAXID:
			case WebSock.SETDNATIME_AJAXID:
			case WebSock.SETCLI_AJAXID:
			case WebSock.SETNS_AJAXID:
			case WebSock.GETDELETE_AJAXID:
			case SENDLOG_AJAXID:
			case SETTOKEN_AJAXID:
				if (o.has("error")) DBG_LOG(WebSock.getAjaxidStr(id) + " refused: " + o.getString("error"));
				return true;
		}
		return false;
	}

	/**
	 * Asks for the members of the next group (grpIdxCount counts from -1), or ends the group load.
	 */
	private void nextGroupDetails()
	{
		grpIdxCount++;
		if (grpIdxCount < numberOfGroups) sendJson(WebSock.wsStr_GETGROUPDETAILS_AJAXID());
		else
		{
			SoftPhoneApplication.bCheckGroups = false;
			jsonPending.remove(-WebSock.GETGROUP_AJAXID);
		}
	}

	/**
	 * The directory has come (devices, common and personal addresses): the parallel lists, the
	 * Users table with the kept favourites, and a refresh of the tabs.
	 */
	private void directoryLoaded()
	{
		java.util.Set<String> favs = loadFavs();
		ArrayList<android.content.ContentValues> rows = new ArrayList<android.content.ContentValues>();
		contactsem.acquireUninterruptibly();
		try
		{
			internalContactIdx.clear();
			internalContactNames.clear();
			internalContactExtns.clear();
			internalContactType.clear();
			internalContactPics.clear();
			internalContactSelected.clear();
			internalContactFavs.clear();
			for (JSONObject c : newContacts)
			{
				String code = c.optString("idx");
				String fav = favs.contains(code) ? "1" : "0";
				internalContactIdx.add(code);
				internalContactNames.add(c.optString("name"));
				internalContactExtns.add(c.optString("number"));
				internalContactType.add(c.optString("type"));
				internalContactPics.add(c.optString("pic"));
				internalContactSelected.add("0");
				internalContactFavs.add(fav);
				android.content.ContentValues v = new android.content.ContentValues();
				v.put(UsersDb.KEY_CODE, code);
				v.put(UsersDb.KEY_NAME, c.optString("name"));
				v.put(UsersDb.KEY_NUMBER, c.optString("number"));
				v.put(UsersDb.KEY_PHOTO, c.optString("pic"));
				v.put(UsersDb.KEY_TYPE, c.optString("type"));
				v.put(UsersDb.KEY_FAV, fav);
				rows.add(v);
			}
		}
		finally
		{
			contactsem.release();
		}
		newContacts = null;
		android.content.ContentResolver cr = context.getContentResolver();
		cr.delete(UsersProvider.CONTENT_URI, null, null);
		cr.bulkInsert(UsersProvider.CONTENT_URI, rows.toArray(new android.content.ContentValues[0]));
		bUsersChange = true;
	}

	/**
	 * The codes of the starred colleagues, kept in favs.txt one a line.
	 */
	private java.util.Set<String> loadFavs()
	{
		java.util.Set<String> favs = new java.util.HashSet<String>();
		try
		{
			favs.addAll(java.nio.file.Files.readAllLines(new File(context.getFilesDir(), SoftPhoneApplication.favsFile).toPath()));
		}
		catch (IOException e)
		{
			// none starred yet
		}
		return favs;
	}

	/**
	 * A star was changed (the UI set internalContactFavs): kept in favs.txt and the Users table.
	 */
	private void saveFavs()
	{
		bInternalChangeFavs = false;
		StringBuilder sb = new StringBuilder();
		android.content.ContentResolver cr = context.getContentResolver();
		contactsem.acquireUninterruptibly();
		try
		{
			for (int i = 0; i < internalContactIdx.size() && i < internalContactFavs.size(); i++)
			{
				if (internalContactFavs.get(i).equals("1")) sb.append(internalContactIdx.get(i)).append('\n');
				android.content.ContentValues v = new android.content.ContentValues();
				v.put(UsersDb.KEY_FAV, internalContactFavs.get(i));
				cr.update(UsersProvider.CONTENT_URI, v, UsersDb.KEY_CODE + " = ?", new String[]{internalContactIdx.get(i)});
			}
		}
		finally
		{
			contactsem.release();
		}
		try (FileWriter w = new FileWriter(new File(context.getFilesDir(), SoftPhoneApplication.favsFile)))
		{
			w.write(sb.toString());
		}
		catch (IOException e)
		{
			DBG_LOG("favs " + e);
		}
		bUsersChange = true;
	}

	/**
	 * The label the forwarding screens show for a setting, as they make it when the user picks it.
	 */
	private static String divertLabel(String setting, String off)
	{
		if (setting.equals("0")) return off;
		if (setting.equals("N_*99")) return "Voicemail";
		if (setting.startsWith("L_0_"))
			return "(" + SoftPhoneApplication.getAppContext().getLineAccessCode() + ")" + setting.substring(4);
		String n = setting.startsWith("N_") ? setting.substring(2) : setting;
		for (int i = 0; i < internalContactExtns.size(); i++)
			if (internalContactExtns.get(i).equals(n) && "345".contains(internalContactType.get(i)))
				return internalContactNames.get(i);
		return "AA " + n;
	}

	/**
	 * CHECKMISSED's reply: the recents and the missed-call count.
	 */
	private void recentsLoaded(JSONObject o) throws JSONException
	{
		if (SoftPhoneActivity.sRecentLookupKey != null) return;    // details opened meanwhile: reloaded once they close (jsonPoll)
		JSONArray a = o.getJSONArray("calls");
		ArrayList<RecentCall> calls = new ArrayList<RecentCall>();
		java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
		for (int i = 0; i < a.length(); i++)
		{
			JSONObject c = a.getJSONObject(i);
			long t = c.getLong("time");
			calls.add(new RecentCall(c.optString("name"), c.getString("number"), df.format(new Date(t)), t, c.getInt("type"), ""));
		}
		SoftPhoneApplication.missedCalls.clear();
		SoftPhoneApplication.outgoingCalls.clear();
		SoftPhoneApplication.incomingCalls.clear();
		for (RecentCall c : calls)
		{
			if (c.getType() == 0) SoftPhoneApplication.missedCalls.add(c);
			else if (c.getType() == 1) SoftPhoneApplication.outgoingCalls.add(c);
			else if (c.getType() == 2) SoftPhoneApplication.incomingCalls.add(c);
		}
		SoftPhoneActivity.recentLoadedCalls.clear();
		SoftPhoneActivity.recentLoadedCalls.addAll(calls);
		iMissedCalls = o.getInt("missed");
		if (service != null) service.changeMissedCallNotification(iMissedCalls);
		SoftPhoneApplication.bCheckMissedCalls = false;
		if (activity != null) activity.updateRecentAdaptor();
	}

	/**
	 * Recents the user deleted (RecentCall.setDelete): deleted at the PBX and from the lists. The
	 * open details find their call by its place in the shown list: that list moves once they close.
	 */
	private void deleteRecents()
	{
		SoftPhoneActivity.bCheckDelete = SoftPhoneActivity.sRecentLookupKey != null;
		for (java.util.Iterator<RecentCall> it = SoftPhoneActivity.recentLoadedCalls.iterator(); it.hasNext(); )
		{
			RecentCall c = it.next();
			if (!c.getDelete()) continue;
			sendJson(request(102, WebSock.GETDELETE_AJAXID, "\"time\":" + c.getlTime() + ",\"number\":" + JSONObject.quote(c.getNumber())));
			it.remove();
			SoftPhoneApplication.missedCalls.remove(c);
			SoftPhoneApplication.outgoingCalls.remove(c);
			SoftPhoneApplication.incomingCalls.remove(c);
		}
		if (activity != null && !SoftPhoneActivity.bCheckDelete) activity.updateRecentAdaptor();
	}

	/**
	 * bSendLog (with command 117): the app's log files go to the PBX.
	 */
	private void sendLogs()
	{
		bSendLog = false;
		for (String name : new String[]{"softapp.log", "debugapp.log", "softact.log", "debugact.log", "softdlg.log"})
		{
			File f = new File(context.getFilesDir(), name);
			if (!f.exists()) continue;
			try
			{
				String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				sendJson(request(117, SENDLOG_AJAXID, "\"file\":" + JSONObject.quote(name) + ",\"text\":" + JSONObject.quote(text)));
			}
			catch (IOException e)
			{
				DBG_LOG("send log " + e);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// Chat over the JSON link. The PBX's chat is its jsonCommand 86, Ty_chatCommand 3;
	// WebSock builds the loads, the rest is built here in the same form. Main thread.
	//---------------------------------------------------------------------------------------------
	/**
	 * 0: the count request that tells whether the PBX has chat is still to go after the login;
	 * 1: it went; 2: answered.
	 */
	private int chatProbe = 0;
	/**
	 * Messages sent (SENDCHAT, CREATECHAT) whose reply has not come, in order.
	 */
	private final ArrayList<NewChatMsg> chatSent = new ArrayList<NewChatMsg>();
	/**
	 * Conversation the own typing was last reported for, 0 for none.
	 */
	private int typingSentConvId = 0;
	/**
	 * iLoadConvId and iLoadOffset of the GETCHAT sent: a reply clears bLoadChat only when the UI
	 * has not asked for another load meanwhile.
	 */
	private int loadSentConvId = 0, loadSentOffset = 0;

	/**
	 * The app's screen; the engine may have it only a little after the first replies.
	 */
	private SoftPhoneActivity chatUi()
	{
		return activity != null ? activity : SoftPhoneActivity.softphoneActivity;
	}

	private static String chatRequest(int id, int cc, String params)
	{
		return "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":" + SoftPhoneApplication.pbxidx
				+ ",\"member\":[\"D_" + SoftPhoneApplication.spgidx + "\"],\"Ty_chatCommand\":3"
				+ ",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":" + cc + "}" + params + "}},\"ajaxReqID\":" + id + "}";
	}

	/**
	 * After each login: the chat is probed again, what was sent unanswered goes again.
	 */
	private void chatLoggedIn()
	{
		chatProbe = 0;
		typingSentConvId = 0;
		if (!chatSent.isEmpty() && SoftPhoneApplication.newChatMsgs != null)
		{
			SoftPhoneApplication.newChatMsgs.addAll(0, chatSent);
			chatSent.clear();
			bSendChat = true;
		}
	}

	/**
	 * Replies with ids 1400-1499 and the "chat..." events.
	 */
	private void onChatJson(JSONObject o)
	{
		int id = o.optInt("ajaxReqID", -1);
		jsonPending.remove(id);
		try
		{
			String event = o.optString("event", "");
			if (event.equals("chat"))
			{
				// another member wrote, or changed the conversation
				bLoadChatCount = true;
				if (!SoftPhoneApplication.bMsgStart) iLoadConvId = 0;
				bLoadChat = true;
				if (o.optInt("members") == 1 && iLoadChatMembers == -1) iLoadChatMembers = 0;
				return;
			}
			if (event.equals("chattyping"))
			{
				String dev = o.getString("device");
				String name = dev;
				for (int i = 0; i < internalContactIdx.size(); i++)
					if (dev.equals("D_" + internalContactIdx.get(i))) name = internalContactNames.get(i);
				if (chatUi() != null) chatUi().flagChatTyping(o.getInt("converseId"), o.optInt("state") == 1 ? name + " ..." : "");
				return;
			}
			if (o.has("error"))
			{
				DBG_LOG("chat " + WebSock.getAjaxidStr(id) + ": " + o.optString("error"));
				if (id == WebSock.GETCHATCOUNT_AJAXID && chatProbe == 1) chatSupport(false);
				if (id == WebSock.GETCHATCOUNT_AJAXID) bLoadChatCount = false;
				if (id == WebSock.GETCHAT_AJAXID) chatLoaded();
				if (id == WebSock.GETCHATMEMBERS_AJAXID) chatMembersNext();
				if ((id == WebSock.SENDCHAT_AJAXID || id == WebSock.CREATECHAT_AJAXID) && !chatSent.isEmpty()) chatSent.remove(0);
				if (id == WebSock.UPDATECHAT_AJAXID && iLoadChatMembers == -1) iLoadChatMembers = 0;
				return;
			}
			switch (id)
			{
				case WebSock.GETCHATCOUNT_AJAXID:
				{
					long n = o.getLong("count");
					bLoadChatCount = false;
					if (chatProbe == 1) chatSupport(true);
					if (chatUi() != null) chatUi().flagChatActivity(n);
					if (service != null && (n == 0 || !(SoftPhoneActivity.bForeground || SoftPhoneApplication.bMessagesFocus
							|| SoftPhoneApplication.bContactsFocus || SoftPhoneApplication.bDetailsFocus)))
						service.changeChatNotification(n);
					break;
				}
				case WebSock.GETCHAT_AJAXID:
					chatMessages(o.getJSONArray("messages"));
					break;
				case WebSock.GETCHATMEMBERS_AJAXID:
					chatMembers(o);
					break;
				case WebSock.SENDCHAT_AJAXID:
				case WebSock.CREATECHAT_AJAXID:
					if (!chatSent.isEmpty()) chatSentReply(id, chatSent.remove(0), o);
					break;
				case WebSock.READCHAT_AJAXID:
					bLoadChatCount = true;
					break;
				case WebSock.DELCHAT_AJAXID:
				{
					JSONArray d = o.getJSONArray("deleted");
					chatsem.acquire();
					for (int i = 0; i < d.length(); i++)
						for (ChatMsg m : SoftPhoneApplication.chatMsgs)
							if (m.getMsgId() == d.getInt(i)) m.setStatus(2);
					chatsem.release();
					break;
				}
			}
		}
		catch (JSONException | InterruptedException | RuntimeException e)
		{
			DBG_LOG("chat reply " + WebSock.getAjaxidStr(id) + ": " + e);
		}
	}

	/**
	 * The PBX has chat (it answered the count) or not. The first tab is built once, so a change
	 * is kept in the settings and the app asks to restart.
	 */
	private void chatSupport(boolean on)
	{
		chatProbe = 2;
		SoftPhoneApplication.sChatIdx = on ? "D_" + SoftPhoneApplication.spgidx : null;
		if (!on)
		{
			// nothing to wait for
			bLoadChatCount = bLoadChat = bSendChat = false;
			iLoadChatMembers = -1;
		}
		if (SoftPhoneApplication.getAppContext().getChatSupport() != on)
		{
			SoftPhoneApplication.getAppContext().setChatSupport(on);
			if (chatUi() != null) chatUi().restartApp();
			// the prompt dropped the caches, the stars among them: the directory comes again
			loadDirectory();
		}
		else if (on)
		{
			if (!SoftPhoneApplication.bMsgStart) iLoadConvId = 0;
			bLoadChat = true;
		}
	}

	/**
	 * GETCHAT: new messages join chatMsgs (newest first, as the lists show them), known ones take
	 * their status; an unknown conversation is added and its members are loaded.
	 */
	private void chatMessages(JSONArray a) throws JSONException, InterruptedException
	{
		boolean newConv = false;
		chatsem.acquire();
		try
		{
			for (int i = 0; i < a.length(); i++)
			{
				JSONObject m = a.getJSONObject(i);
				int conv = m.getInt("converseId");
				ChatMsg old = null;
				for (ChatMsg cm : SoftPhoneApplication.chatMsgs)
					if (cm.getConvId() == conv && cm.getMsgId() == m.getInt("msgId")) old = cm;
				if (old != null)
				{
					old.setStatus(m.getInt("status"));
					continue;
				}
				SoftPhoneApplication.chatMsgs.add(new ChatMsg(m.getString("from"), conv, m.getInt("msgId"),
						m.getLong("time"), m.getInt("status"), m.getInt("type"), m.getString("text")));
				if (chatConv(conv) == null)
				{
					SoftPhoneApplication.chatConvs.add(new ChatConv(conv));
					newConv = true;
				}
			}
			SoftPhoneApplication.chatMsgs.sort((x, y) -> x.getlTime() != y.getlTime() ? Long.compare(y.getlTime(), x.getlTime())
					: Integer.compare(y.getMsgId(), x.getMsgId()));
		}
		finally
		{
			chatsem.release();
		}
		chatLoaded();
		if (newConv && iLoadChatMembers == -1) iLoadChatMembers = 0;
		// the list is shown again (also what bRefreshChatList asks for)
		bRefreshChatList = false;
		if (chatUi() != null) chatUi().flagChatActivity(-1);
	}

	private void chatLoaded()
	{
		if (iLoadConvId == loadSentConvId && iLoadOffset == loadSentOffset) bLoadChat = false;
	}

	private static ChatConv chatConv(int conv)
	{
		for (ChatConv c : SoftPhoneApplication.chatConvs)
			if (c.getConvId() == conv) return c;
		return null;
	}

	/**
	 * GETCHATMEMBERS for chatConvs[iLoadChatMembers]: its members, name and details.
	 */
	private void chatMembers(JSONObject o) throws JSONException, InterruptedException
	{
		JSONArray a = o.getJSONArray("members");
		chatsem.acquire();
		try
		{
			ChatConv c = chatConv(o.getInt("converseId"));
			if (c != null)
			{
				c.resetMembers();
				for (int i = 0; i < a.length(); i++)
					c.addMember(a.getJSONObject(i).getString("dev"), o.getString("name"), o.optString("image"), o.getInt("type"),
							o.optString("description"), o.optString("number"), a.getJSONObject(i).getString("admin"));
				c.setTick(true);
			}
		}
		finally
		{
			chatsem.release();
		}
		chatMembersNext();
	}

	private void chatMembersNext()
	{
		if (iLoadChatMembers == -1) return;
		if (++iLoadChatMembers >= SoftPhoneApplication.chatConvs.size())
		{
			iLoadChatMembers = -1;
			if (chatUi() != null) chatUi().flagChatActivity(-1);
		}
	}

	/**
	 * The PBX stored a message sent (and, for CREATECHAT, made its conversation); the open
	 * conversation shows it again under the id the PBX gave.
	 */
	private void chatSentReply(int id, NewChatMsg m, JSONObject o) throws JSONException, InterruptedException
	{
		int conv = o.getInt("converseId");
		chatsem.acquire();
		if (id == WebSock.CREATECHAT_AJAXID)
		{
			ChatConv c = new ChatConv(conv);
			for (int i = 0; i < m.getMembersSize(); i++)
				c.addMember(m.getMembersDev(i), m.getMembersNames(i), "", m.getMembersTick(i), m.getDescription(),
						m.getChatNumber(), m.getMembersStatus(i));
			SoftPhoneApplication.chatConvs.add(c);
		}
		SoftPhoneApplication.chatMsgs.add(0, new ChatMsg("D_" + SoftPhoneApplication.spgidx, conv, o.getInt("msgId"),
				o.getLong("time"), 1, 0, m.getText()));
		chatsem.release();
		if (id == WebSock.CREATECHAT_AJAXID)
		{
			iLoadConvId = conv;
			if (chatUi() != null) chatUi().flagChatConvId(conv);
		}
		if (chatUi() != null) chatUi().flagChatActivity(-1);
	}

	/**
	 * Called by jsonPoll: sends the chat requests the UI's flags ask for. The loads go one at a
	 * time and their flag (or cursor) clears on the reply.
	 */
	private void chatPoll()
	{
		if (chatProbe == 0)
		{
			chatProbe = 1;
			jsonPending.add(WebSock.GETCHATCOUNT_AJAXID);
			sendJson(WebSock.wsStr_GETCHATCOUNT_AJAXID());
			return;
		}
		if (SoftPhoneApplication.sChatIdx == null || SoftPhoneApplication.chatMsgs == null) return;
		if (bSendChat && !jsonPending.contains(WebSock.CREATECHAT_AJAXID)) chatSend();
		if (bLoadChatCount && ask(WebSock.GETCHATCOUNT_AJAXID)) sendJson(WebSock.wsStr_GETCHATCOUNT_AJAXID());
		if (bLoadChat)
		{
			if (ask(WebSock.GETCHAT_AJAXID))
			{
				loadSentConvId = iLoadConvId;
				loadSentOffset = iLoadOffset;
				sendJson(WebSock.wsStr_GETCHAT_AJAXID());
			}
		}
		else if (iLoadChatMembers != -1 && ask(WebSock.GETCHATMEMBERS_AJAXID))
		{
			String req = iLoadChatMembers < SoftPhoneApplication.chatConvs.size() ? WebSock.wsStr_GETCHATMEMBERS_AJAXID() : null;
			if (req != null) sendJson(req);
			else
			{
				jsonPending.remove(WebSock.GETCHATMEMBERS_AJAXID);
				iLoadChatMembers = -1;
			}
		}
	}

	/**
	 * bSendChat: the queued messages (a new conversation first waits for its number), the own
	 * typing, messages seen (write 1) or deleted (write 2), conversations changed (getUpdate).
	 */
	private void chatSend()
	{
		ArrayList<String> reqs = new ArrayList<String>();
		try
		{
			chatsem.acquire();
		}
		catch (InterruptedException e)
		{
			return;
		}
		while (!SoftPhoneApplication.newChatMsgs.isEmpty())
		{
			NewChatMsg m = SoftPhoneApplication.newChatMsgs.remove(0);
			chatSent.add(m);
			String text = ",\"text\":\"" + m.getText() + "\"";
			if (m.getConvId() != -1)
			{
				reqs.add(chatRequest(WebSock.SENDCHAT_AJAXID, 1, ",\"converseId\":[" + m.getConvId() + "]" + text));
				continue;
			}
			StringBuilder mem = new StringBuilder();
			for (int i = 0; i < m.getMembersSize(); i++)
				mem.append(i == 0 ? "" : ",").append("{\"dev\":").append(JSONObject.quote(m.getMembersDev(i)))
						.append(",\"admin\":").append(JSONObject.quote(m.getMembersStatus(i))).append("}");
			jsonPending.add(WebSock.CREATECHAT_AJAXID);
			reqs.add(chatRequest(WebSock.CREATECHAT_AJAXID, 6, ",\"name\":" + JSONObject.quote(m.getMembersSize() > 0 ? m.getMembersNames(0) : "")
					+ ",\"type\":" + (m.getMembersSize() > 0 ? m.getMembersTick(0) : 0)
					+ ",\"description\":" + JSONObject.quote(m.getDescription()) + ",\"number\":" + JSONObject.quote(m.getChatNumber())
					+ ",\"members\":[" + mem + "]" + text));
			break;
		}
		int t = SoftPhoneApplication.typingConvId;
		if (typingSentConvId > 0 && t != typingSentConvId)
		{
			reqs.add(chatRequest(WebSock.STOPCHAT_AJAXID, 5, ",\"converseId\":[" + typingSentConvId + "]"));
			typingSentConvId = 0;
		}
		if (t > 0 && t != typingSentConvId)
		{
			reqs.add(chatRequest(WebSock.STARTCHAT_AJAXID, 4, ",\"converseId\":[" + t + "]"));
			typingSentConvId = t;
		}
		StringBuilder read = new StringBuilder();
		StringBuilder del = new StringBuilder();
		for (ChatMsg m : SoftPhoneApplication.chatMsgs)
		{
			if (m.getWrite() == 1) read.append(read.length() == 0 ? "" : ",").append(m.getMsgId());
			if (m.getWrite() == 2) del.append(del.length() == 0 ? "" : ",").append(m.getMsgId());
			m.setWrite(0);
		}
		if (read.length() > 0) reqs.add(chatRequest(WebSock.READCHAT_AJAXID, 8, ",\"msgIds\":[" + read + "]"));
		if (del.length() > 0) reqs.add(chatRequest(WebSock.DELCHAT_AJAXID, 7, ",\"msgIds\":[" + del + "]"));
		for (ChatConv c : SoftPhoneApplication.chatConvs)
		{
			if (!c.getUpdate()) continue;
			c.setUpdate(false);
			StringBuilder mem = new StringBuilder();
			for (int i = 0; i < c.getMembersDevSize(); i++)
				mem.append(i == 0 ? "" : ",").append("{\"dev\":").append(JSONObject.quote(c.getMembersDev(i)))
						.append(",\"admin\":").append(JSONObject.quote(c.getMembersAdmin(i))).append("}");
			reqs.add(chatRequest(WebSock.UPDATECHAT_AJAXID, 9, ",\"converseId\":[" + c.getConvId() + "],\"name\":" + JSONObject.quote(c.getTName())
					+ ",\"description\":" + JSONObject.quote(c.getDescription()) + ",\"number\":" + JSONObject.quote(c.getNumber())
					+ ",\"members\":[" + mem + "]"));
		}
		if (!jsonPending.contains(WebSock.CREATECHAT_AJAXID)) bSendChat = false;
		chatsem.release();
		for (String r : reqs) sendJson(r);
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
		mainHandler.post(() -> {
			if (mediaApp != appearance_EMPTY) startStreams(mediaApp);
			else bAllow96 = true;
		});
	}

	//---------------------------------------------------------------------------------------------
	// Call audio: G.711 u-law (payload type 0) in 20 ms frames over RTP, to the media port the PBX
	// gives for the call (MEDIA line) on the PBX's host.
	//---------------------------------------------------------------------------------------------
	static final int SAMPLE_RATE = 8000;
	static final int FRAME_SAMPLES = 160;
	private final HashMap<Integer, Integer> mediaPorts = new HashMap<Integer, Integer>();
	/**
	 * The appearance whose audio is streaming, or appearance_EMPTY.
	 */
	private int mediaApp = appearance_EMPTY;
	private Thread recThread = null;
	private volatile boolean bStreams = false;
	private volatile AudioTrack track = null;

	/**
	 * Main thread: starts (or restarts) the audio of a connected call once its media port is known.
	 */
	private void startStreams(int app)
	{
		stopStreams();
		Integer port = mediaPorts.get(app);
		if (port == null) return;
		mediaApp = app;
		bStreams = true;
		final String host = SoftPhoneApplication.getAppContext().getIpAddr1();
		final int remotePort = port;
		recThread = new Thread(() -> streamLoop(host, remotePort), "SoftphoneAudio");
		recThread.start();
	}

	/**
	 * Main thread: stops capture, playback and the RTP session.
	 */
	private void stopStreams()
	{
		mediaApp = appearance_EMPTY;
		bStreams = false;
		bAllow96 = false;
		Thread t = recThread;
		recThread = null;
		if (t != null)
		{
			t.interrupt();
			try { t.join(1000); } catch (InterruptedException e) { }
		}
	}

	private void streamLoop(String host, int remotePort)
	{
		AudioRecord rec = null;
		AudioTrack trk = null;
		try
		{
			InetAddress dst = InetAddress.getByName(host);
			java.net.DatagramSocket probe = new java.net.DatagramSocket(0);
			int local = probe.getLocalPort();
			probe.close();
			int bufBytes = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 8 * FRAME_SAMPLES);
			trk = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
					new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE)
							.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
					bufBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
			trk.play();
			track = trk;
			Session.Start(dst, local, remotePort, (byte) 0, this);
			int recBytes = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8 * FRAME_SAMPLES);
			rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBytes);
			rec.startRecording();
			bRecThreadRunning = true;
			bAllow96 = true;
			DBG_LOG("streams up, local " + local + " to " + host + ":" + remotePort);

			short[] pcm = new short[FRAME_SAMPLES];
			byte[] payload = new byte[FRAME_SAMPLES];
			long ts = 0;
			long next = System.nanoTime();
			while (bStreams)
			{
				int n = 0;
				while (n < FRAME_SAMPLES && bStreams)
				{
					int r = rec.read(pcm, n, FRAME_SAMPLES - n);
					if (r <= 0) break;
					n += r;
				}
				if (n < FRAME_SAMPLES) java.util.Arrays.fill(pcm, n, FRAME_SAMPLES, (short) 0);
				long t0 = System.nanoTime();
				for (int i = 0; i < FRAME_SAMPLES; i++) payload[i] = linear2ulaw(bMuteN ? 0 : pcm[i]);
				if (Session.Send(payload, ts) == 1) iRtpTXDPackets++;
				ts += FRAME_SAMPLES;
				thread_max = Math.max(thread_max, System.nanoTime() - t0);
				// a device's read waits for the frame; keep 20 ms pacing when it does not
				next += 20000000L;
				long wait = next - System.nanoTime();
				if (wait > 0) Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				else next = System.nanoTime();
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (IOException | RuntimeException e)
		{
			DBG_LOG("streams " + e);
		}
		finally
		{
			Session.Stop();
			track = null;
			if (rec != null) { try { rec.stop(); } catch (RuntimeException e) { } rec.release(); }
			if (trk != null) { try { trk.stop(); } catch (RuntimeException e) { } trk.release(); }
			bRecThreadRunning = false;
		}
	}

	/**
	 * A received RTP packet, from Session (RTP thread): decoded and played.
	 */
	public void rtpReceived(RTPPacket pkt)
	{
		iRtpRXDPackets++;
		AudioTrack trk = track;
		if (trk == null || pkt.data == null)
		{
			rtp_dump++;
			return;
		}
		// 16-bit samples, little-endian as the platform plays them
		byte[] pcm = new byte[2 * pkt.data.length];
		for (int i = 0; i < pkt.data.length; i++)
		{
			short v = ulaw2linear(pkt.data[i]);
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		int w = trk.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
		if (w < pcm.length) spkr_drop++;
		jPlay++;
	}

	/**
	 * G.711 u-law encoding of a 16-bit sample.
	 */
	static byte linear2ulaw(int sample)
	{
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) sample = -sample;
		if (sample > 32635) sample = 32635;
		sample += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulaw2linear(byte u)
	{
		int x = ~u & 0xFF;
		int sample = ((((x & 0x0F) << 3) + 0x84) << ((x >> 4) & 7)) - 0x84;
		return (short) ((x & 0x80) != 0 ? -sample : sample);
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
