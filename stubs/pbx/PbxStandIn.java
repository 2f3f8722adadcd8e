/*
 * Stand-in for the PBX (the telephone exchange the app registers with and that commands it).
 * A small program that needs only org.json (in the build's android-all jar, listed in
 * <buildDir>/cp.txt): run it with `java -cp "$(cat target/cp.txt)" stubs/pbx/PbxStandIn.java
 * [accounts file] [port]` from the repository root, or start it in-process with
 * PbxStandIn.start(port, accountsFile).
 * It listens on 127.0.0.1 only. The accounts are read from stubs/pbx/accounts.txt.
 *
 * WIRE PROTOCOL (control link): one TCP connection per phone to port 7060 (the app's
 * SoftphoneDialog.PBX_PORT) of the host in the app's setting ipaddrs1. UTF-8 text lines ending in
 * '\n', fields separated by one space; a name is always the last field and may hold spaces; a
 * missing number is sent as "-". Appearances (calls) are numbered from 1 per phone; call states
 * are the phone's AppStates numbers: 0 idle, 3 dialling, 5 connected, 6 waiting (offered while
 * another call is up), 7 ringing, 11 held.
 *
 * Phone -> PBX
 *   LOGIN <regname> <regpin> <key> [<pbxname>]   register; key is the one from the last login or "-"
 *   PING                                       keep-alive; answered by PONG
 *   DIAL <number>                              new outgoing call
 *   ANSWER <app>                               answer a ringing or waiting call (the call up is held)
 *   HANGUP <app>                               release, reject or cancel
 *   HOLD <app> / RETRIEVE <app>                hold / take back (the call up is held first)
 *   TRANSFER <app> <held app>                  join the two far ends; both calls leave the phone
 *   CONF <app> <held app> / SPLIT <app>        three-party conference / back to one held call
 *   DTMF <app> <digit>                         a key pressed during a connected call
 *   JSON <request>                             a request built by the app's Helper/WebSock (see
 *                                              JSON LINK below)
 *   ENCRYPT 0|1                                whether the phone's RTP is encrypted (sent after LOGIN
 *                                              and when the setting changes)
 *
 * PBX -> Phone
 *   OK <device> <pbx> <extension> <key> <name> login accepted; key is 32 hex digits (media key),
 *                                              then the calls still held for the phone follow as
 *                                              STATE and CONF lines, ended by SYNCEND
 *   ERR <text>                                 login refused (the link is then closed) or bad request
 *   PONG
 *   STATE <app> <state> <number> <name>        a call changed state
 *   CONF <app> 0|1                             the call left or joined a conference
 *   TEXT <app> <text>                          progress text for the call's display line
 *   SYNCEND
 *   JSON <object>                              a reply (same ajaxReqID) or an event (JSON LINK)
 *   MEDIA <app> <port>                         the call's media port (UDP, same host), given when
 *                                              the call first connects and again at SYNCEND time
 *
 * MEDIA: RTP (RFC 3550, 12-byte header, G.711 u-law payload type 0, 20 ms frames) between the
 * phone's RTP port and the call's media port. The stand-in sends every packet back to where it
 * came from with its own SSRC (0x50425853), so audio round-trips, and logs the phone's port
 * ("# rtp from <port>"). With ENCRYPT 1 each packet,
 * header included, is AES-128 in ECB mode over whole 16-byte blocks with the key of the OK line
 * (padded to 16 by the phone, last byte = pad count); the stand-in decrypts, changes the SSRC and
 * encrypts again.
 *
 * JSON LINK: the request is {"ajaxData":{"jsonCommand":N,"jsonParams":{...}},"ajaxReqID":ID};
 * the reply is one object on one line with the same "ajaxReqID" and the fields below; an
 * unknown request gets {"ajaxReqID":ID,"error":"unknown"}. Unsolicited: {"event":<name>,...};
 * the chat events' names start with "chat". Chat requests (ids 1400-1499) go to chat().
 * The data (directory, groups, caller IDs, dial codes, voicemail counts, settings, recents) are
 * read from stubs/pbx/pbxdata.json beside the accounts file; what the phones set and the calls
 * seen are kept in memory while the stand-in runs. "device" below is the request's device.
 *   1001 GETVERSION          {"msn":0|1,"pictures":0|1,"systemDetails":0|1}  features offered
 *   1003 GETSYSTEMDETAILS    {"name":<system name>,"version":<software version>}
 *   1300 GETDIALCODES        {"international","national","country","area"}  digit strings
 *   1301 GETINTERNALADDRESS  {"contacts":[{"idx","name","number","type","pic"}]}  the devices
 *   1304 GETCOMMONCONTACTS   the same, the shared addresses (type 6)
 *   1305 GETPERSONALCONTACTS the same, the device's own addresses
 *   1308 GET_MSN             {"msns":[{"idx","name","number"}],"default":<index into msns>}
 *   1000 GETGROUP            {"groups":[{"idx","name","number","leader":true|false}],
 *                             "firstGroup":<lowest group idx>,"numberOfGroups":<all groups>}
 *   1002 GETGROUPVMS         {"vms":[{"idx","new"}]}  new messages of the device's groups
 *   1004 GETGROUPDETAILS     {"members":[<device idx>...]}
 *   1500 GETVM               {"count":<new (messageType 7) or saved (9) messages>}
 *   1101 CHECKMISSED         {"calls":[{"type":0 missed|1 outgoing|2 incoming,"number","name",
 *                             "time":<epoch ms>}],"missed":<missed calls not yet cleared>}
 *   1100 CLEARMISSED         {}  (the missed count becomes 0)
 *   1106 GETDELETE           {}  params {"device","time","number"}: that call leaves the list
 *   1207/1208/1209 GETDIV/DNA/DOB  {"setting":"0" | "N_<extension>" | "L_0_<number>"}
 *   1206 GETDNATIME          {"delayTimer":<seconds>}
 *   1205 GETCLI / 1211 GETDND_NS  {"values":{"<featureID>":<value>}}  (208 CLI, 130 DND, 220 NS)
 *   1212 GETNS               {"ns":[{"idx","name"}]}  the NS choices
 *   1200-1204, 1210, 1213 the SET requests  {}  (kept for the device; "DISABLE" stores "0")
 *   1600 SENDLOG             {}  params {"device","file","text"}: saved as <tmp>/pbx-log-<regname>-<file>
 *   1601 SETTOKEN            {}  params {"device","token"}: the phone's push token
 * Events: {"event":"missed","count":<missed calls not yet cleared>} when a call was missed.
 * CHAT (jsonCommand 86): conversations, members and messages start from stubs/pbx/chats.txt
 * (format in its head). Members are "D_<device>"; a message's status for the member asking: 0 not
 * read, 1 read (or its own), 2 deleted; "time" in the PBX's local time, seconds; type 1 system.
 * The request's "converseId" is [<conv>]; one not of the member gives {"error":"not a member"}.
 *   1404 GETCHATCOUNT   {"count":<messages the member has not read>}
 *   1400 GETCHAT        {"messages":[{"converseId","msgId","from","time","status","type","text"}]}
 *                        newest first: of the conversation (limit, offset), or without converseId
 *                        the newest message of each conversation and those not read
 *   1405 GETCHATMEMBERS {"converseId","name","image","type":1 one-to-one|0 group,"description",
 *                        "number","members":[{"dev","admin":"0"|"1"}]}
 *   1401 SENDCHAT       {"converseId","msgId","time"}  params "text" (escaped as the app sends it)
 *   1406 CREATECHAT     the same, for the new conversation; params "name","type","description",
 *                        "number","members" as above,"text"; the sender must be a member of two or more
 *   1402/1403 STARTCHAT/STOPCHAT {}  the member types / stopped
 *   1408 READCHAT       {}  params "msgIds": read by the member
 *   1407 DELCHAT        {"deleted":[msgId...]}  params "msgIds"; only the member's own are deleted
 *   1409 UPDATECHAT     {}  params "name","description","number","members"; only by an admin
 *                        ({"error":"not an admin"}), and an admin must stay ({"error":"no admin"})
 * Chat events to the other members registered: {"event":"chat","converseId"[,"members":1]} a
 * message came or was deleted (with "members": the conversation was made or changed);
 * {"event":"chattyping","converseId","device","state":1|0} a member types or stopped.
 *
 * CONSOLE (stdin lines, or console(String) from a test)
 *   ring <number> [<name>]   an outside call to the phone registered last
 *   hangup [<app>]           the far end hangs up (default: the newest call)
 *   drop [forget]            close the phone's link (with "forget" its calls are dropped too)
 *   calls                    list the calls
 *   chat <conv> <device> <text>    the member (device index, e.g. 13) writes in the conversation
 *   typing <conv> <device> [0]     the member types (with 0: stopped typing)
 *   quit
 */
package pbx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxStandIn
{
	public static final int PORT = 7060;

	static class Account
	{
		String name, pin, device, pbx, extension, display, key;
		volatile boolean encrypt;
		final TreeMap<Integer, Call> calls = new TreeMap<Integer, Call>();
		Phone phone;
	}

	static class Call
	{
		int app, state;
		String number, name;
		boolean conf;
		int partner;		// the other call of a conference, or 0
		java.net.DatagramSocket media;
	}

	class Phone
	{
		final Socket socket;
		final Writer out;
		Account account;

		Phone(Socket s) throws IOException
		{
			socket = s;
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		}

		void send(String line)
		{
			log.add("> " + line);
			try
			{
				out.write(line + "\n");
				out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			try { socket.close(); } catch (IOException e) { }
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final ServerSocket server;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Time a dialled number rings before it answers.
	 */
	public volatile long answerDelayMs = 1500;
	/**
	 * Every line sent ("> ...") and received ("< ..."), for the console and tests.
	 */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	Account lastRegistered;
	/**
	 * pbxdata.json; the phones' SET requests and the calls seen change it in memory.
	 */
	final JSONObject data;

	PbxStandIn(int port, String accountsFile) throws IOException
	{
		for (String l : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8))
		{
			l = l.trim();
			if (l.isEmpty() || l.startsWith("#")) continue;
			String[] f = l.split("\\s+", 6);
			Account a = new Account();
			a.name = f[0]; a.pin = f[1]; a.device = f[2]; a.pbx = f[3]; a.extension = f[4]; a.display = f[5];
			accounts.put(a.name, a);
		}
		try
		{
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(accountsFile).resolveSibling("pbxdata.json")), StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			throw new IOException("pbxdata.json: " + e.getMessage());
		}
		loadChats(Paths.get(accountsFile).resolveSibling("chats.txt"));
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "pbx-accept");
		t.setDaemon(true);
		t.start();
	}

	public static PbxStandIn start(int port, String accountsFile) throws IOException
	{
		return new PbxStandIn(port, accountsFile);
	}

	public void stop()
	{
		try { server.close(); } catch (IOException e) { }
		synchronized (this)
		{
			for (Account a : accounts.values()) if (a.phone != null) a.phone.close();
		}
		timer.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		String file = args.length > 0 ? args[0] : "stubs/pbx/accounts.txt";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		PbxStandIn pbx = start(port, file);
		System.out.println("PBX stand-in on 127.0.0.1:" + port + ", accounts " + pbx.accounts.keySet());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		int shown = 0;
		while ((line = in.readLine()) != null)
		{
			if (line.trim().equals("quit")) break;
			String r = pbx.console(line);
			synchronized (pbx.log)
			{
				for (; shown < pbx.log.size(); shown++) System.out.println(pbx.log.get(shown));
			}
			if (!r.isEmpty()) System.out.println(r);
		}
		pbx.stop();
	}

	void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "pbx-phone");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	void serve(Socket s)
	{
		Phone p;
		try
		{
			p = new Phone(s);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null)
			{
				log.add("< " + line);
				synchronized (this)
				{
					if (line.startsWith("JSON ")) json(p, line.substring(5));
					else request(p, line.trim().split(" "));
				}
			}
		}
		catch (IOException e)
		{
			return;
		}
		synchronized (this)
		{
			if (p.account != null && p.account.phone == p) p.account.phone = null;
		}
		p.close();
	}

	//---------------------------------------------------------------------------------------------
	// Requests from the phone (under the lock)
	//---------------------------------------------------------------------------------------------
	void request(Phone p, String[] f)
	{
		if (f[0].equals("LOGIN"))
		{
			login(p, f);
			return;
		}
		Account a = p.account;
		if (a == null)
		{
			p.send("ERR not registered");
			return;
		}
		Call c = f.length > 1 && !f[0].equals("DIAL") ? a.calls.get(toInt(f[1])) : null;
		switch (f[0])
		{
			case "PING":
				p.send("PONG");
				break;
			case "DIAL":
				if (f.length < 2) break;
				Call n = newCall(a, f[1], 3);
				holdActive(a, n);
				for (Account o : accounts.values())
					if (o.extension.equals(f[1])) n.name = o.display;
				sendState(a, n);
				recent(a, 1, n);
				text(a, n, "Ringing");
				timer.schedule(() -> farEndAnswers(a, n), answerDelayMs, TimeUnit.MILLISECONDS);
				break;
			case "ANSWER":
				if (c != null && (c.state == 7 || c.state == 6))
				{
					holdActive(a, c);
					recent(a, 2, c);
					setState(a, c, 5);
					text(a, c, "Connected");
				}
				break;
			case "HANGUP":
				if (c != null) release(a, c);
				break;
			case "HOLD":
				if (c != null && c.state == 5) setState(a, c, 11);
				break;
			case "RETRIEVE":
				if (c != null && c.state == 11)
				{
					holdActive(a, c);
					setState(a, c, 5);
				}
				break;
			case "TRANSFER":
			{
				Call b = f.length > 2 ? a.calls.get(toInt(f[2])) : null;
				if (c != null && b != null)
				{
					log.add("# " + b.number + " transferred to " + c.number);
					release(a, c);
					release(a, b);
				}
				break;
			}
			case "CONF":
			{
				Call b = f.length > 2 ? a.calls.get(toInt(f[2])) : null;
				if (c != null && b != null && c.state == 5 && b.state == 11)
				{
					c.conf = b.conf = true;
					c.partner = b.app;
					b.partner = c.app;
					a.phone.send("CONF " + c.app + " 1");
					a.phone.send("CONF " + b.app + " 1");
					setState(a, b, 5);
				}
				break;
			}
			case "SPLIT":
				if (c != null && c.conf)
				{
					Call b = a.calls.get(c.partner);
					unconf(a, c);
					if (b != null) setState(a, b, 11);
				}
				break;
			case "ENCRYPT":
				a.encrypt = f.length > 1 && f[1].equals("1");
				break;
			case "DTMF":
				if (c != null && c.state == 5 && f.length > 2) log.add("# DTMF " + c.number + " " + f[2]);
				break;
			default:
				p.send("ERR unknown " + f[0]);
		}
	}

	void login(Phone p, String[] f)
	{
		Account a = f.length > 2 ? accounts.get(f[1]) : null;
		if (a == null || !a.pin.equals(f[2]))
		{
			p.send("ERR bad login");
			p.close();
			return;
		}
		if (a.phone != null && a.phone != p) a.phone.close();
		a.phone = p;
		p.account = a;
		lastRegistered = a;
		if (a.key == null || f.length < 4 || !f[3].equals(a.key))
		{
			byte[] k = new byte[16];
			new SecureRandom().nextBytes(k);
			StringBuilder sb = new StringBuilder();
			for (byte b : k) sb.append(String.format("%02x", b));
			a.key = sb.toString();
		}
		p.send("OK " + a.device + " " + a.pbx + " " + a.extension + " " + a.key + " " + a.display);
		for (Call c : a.calls.values())
		{
			sendState(a, c);
			if (c.conf) p.send("CONF " + c.app + " 1");
			if (c.media != null) p.send("MEDIA " + c.app + " " + c.media.getLocalPort());
		}
		p.send("SYNCEND");
	}

	//---------------------------------------------------------------------------------------------
	// Calls (under the lock)
	//---------------------------------------------------------------------------------------------
	Call newCall(Account a, String number, int state)
	{
		Call c = new Call();
		c.app = 1;
		while (a.calls.containsKey(c.app)) c.app++;
		c.number = number;
		c.name = "";
		c.state = state;
		a.calls.put(c.app, c);
		return c;
	}

	void farEndAnswers(Account a, Call c)
	{
		synchronized (this)
		{
			if (a.calls.get(c.app) != c || c.state != 3) return;
			setState(a, c, 5);
			text(a, c, "Connected");
		}
	}

	/**
	 * Holds the calls that are up, except c and its conference.
	 */
	void holdActive(Account a, Call c)
	{
		for (Call o : a.calls.values())
			if (o != c && o.state == 5 && !(c.conf && o.app == c.partner)) setState(a, o, 11);
	}

	void release(Account a, Call c)
	{
		if (c.state == 7 || c.state == 6) recent(a, 0, c);
		if (c.conf)
		{
			Call b = a.calls.get(c.partner);
			unconf(a, c);
			if (b != null && b.state != 5) setState(a, b, 5);
		}
		a.calls.remove(c.app);
		c.state = 0;
		if (c.media != null) c.media.close();
		sendState(a, c);
		// a waiting call rings normally once nothing else is up
		boolean up = false;
		for (Call o : a.calls.values()) if (o.state == 5 || o.state == 3) up = true;
		if (!up)
			for (Call o : a.calls.values()) if (o.state == 6) setState(a, o, 7);
	}

	void unconf(Account a, Call c)
	{
		Call b = a.calls.get(c.partner);
		c.conf = false;
		c.partner = 0;
		if (a.phone != null) a.phone.send("CONF " + c.app + " 0");
		if (b != null)
		{
			b.conf = false;
			b.partner = 0;
			if (a.phone != null) a.phone.send("CONF " + b.app + " 0");
		}
	}

	void setState(Account a, Call c, int state)
	{
		c.state = state;
		sendState(a, c);
		if (state == 5 && c.media == null) startMedia(a, c);
	}

	/**
	 * Opens the call's media port and echoes what arrives there (see MEDIA above).
	 */
	void startMedia(Account a, Call c)
	{
		try
		{
			java.net.DatagramSocket ds = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress());
			c.media = ds;
			Thread t = new Thread(() -> echo(a, ds), "pbx-media");
			t.setDaemon(true);
			t.start();
			if (a.phone != null) a.phone.send("MEDIA " + c.app + " " + ds.getLocalPort());
		}
		catch (IOException e)
		{
			log.add("# media " + e);
		}
	}

	void echo(Account a, java.net.DatagramSocket ds)
	{
		byte[] buf = new byte[2048];
		int from = 0;
		try
		{
			while (true)
			{
				java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
				ds.receive(p);
				if (p.getPort() != from) log.add("# rtp from " + (from = p.getPort()));
				int len = p.getLength();
				if (len < 12) continue;
				byte[] d = java.util.Arrays.copyOf(buf, len);
				boolean enc = a.encrypt && a.key != null && len % 16 == 0;
				if (enc) d = aes(false, a.key, d);
				d[8] = 0x50; d[9] = 0x42; d[10] = 0x58; d[11] = 0x53;
				if (enc) d = aes(true, a.key, d);
				ds.send(new java.net.DatagramPacket(d, len, p.getSocketAddress()));
			}
		}
		catch (IOException | java.security.GeneralSecurityException e)
		{
		}
	}

	static byte[] aes(boolean encrypt, String hexKey, byte[] d) throws java.security.GeneralSecurityException
	{
		byte[] k = new byte[16];
		for (int i = 0; i < 16; i++) k[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
		c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "AES"));
		return c.doFinal(d);
	}

	void sendState(Account a, Call c)
	{
		if (a.phone != null)
			a.phone.send("STATE " + c.app + " " + c.state + " " + (c.number.isEmpty() ? "-" : c.number)
					+ (c.name.isEmpty() ? "" : " " + c.name));
	}

	void text(Account a, Call c, String t)
	{
		if (a.phone != null) a.phone.send("TEXT " + c.app + " " + t);
	}

	//---------------------------------------------------------------------------------------------
	// Console
	//---------------------------------------------------------------------------------------------
	public synchronized String console(String line)
	{
		String[] f = line.trim().split(" ", 3);
		Account a = lastRegistered;
		switch (f[0])
		{
			case "ring":
			{
				if (a == null || f.length < 2) return "usage: ring <number> [<name>] (a phone must have registered)";
				boolean up = false;
				for (Call o : a.calls.values()) if (o.state == 5 || o.state == 3 || o.state == 7) up = true;
				Call c = newCall(a, f[1], up ? 6 : 7);
				c.name = f.length > 2 ? f[2] : "";
				sendState(a, c);
				return "call " + c.app;
			}
			case "hangup":
			{
				if (a == null || a.calls.isEmpty()) return "no call";
				Call c = f.length > 1 ? a.calls.get(toInt(f[1])) : a.calls.lastEntry().getValue();
				if (c == null) return "no such call";
				release(a, c);
				return "released " + c.app;
			}
			case "drop":
				if (a == null) return "no phone";
				if (f.length > 1 && f[1].equals("forget")) a.calls.clear();
				if (a.phone != null) a.phone.close();
				a.phone = null;
				return "dropped";
			case "calls":
			{
				StringBuilder sb = new StringBuilder();
				for (Account o : accounts.values())
					for (Call c : o.calls.values())
						sb.append(o.name).append(" ").append(c.app).append(" state ").append(c.state)
								.append(" ").append(c.number).append(c.conf ? " conf" : "").append("\n");
				return sb.toString().trim();
			}
			case "chat":
			case "typing":
				return chatConsole(line);
			case "":
				return "";
			default:
				return "commands: ring <number> [<name>], hangup [<app>], drop [forget], calls, "
						+ "chat <conv> <device> <text>, typing <conv> <device> [0], quit";
		}
	}

	//---------------------------------------------------------------------------------------------
	// JSON link (under the lock): replies written down in the header
	//---------------------------------------------------------------------------------------------
	void json(Phone p, String text)
	{
		Account a = p.account;
		if (a == null)
		{
			p.send("ERR not registered");
			return;
		}
		JSONObject req;
		try
		{
			req = new JSONObject(text);
		}
		catch (JSONException e)
		{
			p.send("ERR bad JSON");
			return;
		}
		int id = req.optInt("ajaxReqID", -1);
		JSONObject par = req.optJSONObject("ajaxData") == null ? new JSONObject()
				: req.optJSONObject("ajaxData").optJSONObject("jsonParams");
		if (par == null) par = new JSONObject();
		JSONObject r = null;
		try
		{
			if (id >= 1400 && id < 1500) r = chat(a, id, par);
			else r = data(a, id, par);
			if (r != null) p.send("JSON " + r.put("ajaxReqID", id));
		}
		catch (JSONException e)
		{
			p.send("JSON {\"ajaxReqID\":" + id + ",\"error\":\"bad request\"}");
		}
	}

	/**
	 * A request for the PBX's data or settings (not chat); returns the reply without its ajaxReqID.
	 */
	JSONObject data(Account a, int id, JSONObject par) throws JSONException
	{
		String dev = par.has("device") ? String.valueOf(par.get("device")) : a.device;
		JSONObject r = new JSONObject();
		JSONObject set = forDevice("settings", dev);
		switch (id)
		{
			case 1001:	// GETVERSION
				return new JSONObject(data.getJSONObject("features").toString());
			case 1003:	// GETSYSTEMDETAILS
				return new JSONObject(data.getJSONObject("system").toString());
			case 1300:	// GETDIALCODES
				return new JSONObject(data.getJSONObject("dialcodes").toString());
			case 1301:	// GETINTERNALADDRESS
				return r.put("contacts", data.getJSONArray("directory"));
			case 1304:	// GETCOMMONCONTACTS
				return r.put("contacts", data.getJSONArray("common"));
			case 1305:	// GETPERSONALCONTACTS
				return r.put("contacts", forDevice("personal", dev).optJSONArray("contacts") == null ? new JSONArray()
						: forDevice("personal", dev).getJSONArray("contacts"));
			case 1308:	// GET_MSN
			{
				JSONObject m = forDevice("msn", dev);
				return r.put("msns", m.optJSONArray("msns") == null ? new JSONArray() : m.getJSONArray("msns"))
						.put("default", m.optInt("default", 0));
			}
			case 1000:	// GETGROUP
			case 1002:	// GETGROUPVMS
			{
				JSONArray all = data.getJSONArray("groups"), mine = new JSONArray();
				int first = Integer.MAX_VALUE;
				for (int i = 0; i < all.length(); i++)
				{
					JSONObject g = all.getJSONObject(i);
					first = Math.min(first, g.getInt("idx"));
					if (!contains(g.getJSONArray("members"), dev)) continue;
					if (id == 1000)
						mine.put(new JSONObject().put("idx", g.get("idx")).put("name", g.get("name"))
								.put("number", g.get("number")).put("leader", contains(g.getJSONArray("leaders"), dev)));
					else
						mine.put(new JSONObject().put("idx", g.get("idx")).put("new", forDevice("voicemail", g.getString("idx")).optInt("new")));
				}
				if (id == 1002) return r.put("vms", mine);
				return r.put("groups", mine).put("firstGroup", all.length() == 0 ? 0 : first).put("numberOfGroups", all.length());
			}
			case 1004:	// GETGROUPDETAILS
			{
				JSONArray all = data.getJSONArray("groups");
				for (int i = 0; i < all.length(); i++)
					if (all.getJSONObject(i).getString("idx").equals(dev))
						return r.put("members", all.getJSONObject(i).getJSONArray("members"));
				return r.put("members", new JSONArray());
			}
			case 1500:	// GETVM
				return r.put("count", forDevice("voicemail", dev).optInt(par.optInt("messageType") == 9 ? "saved" : "new"));
			case 1101:	// CHECKMISSED
			{
				JSONObject rc = forDevice("recents", dev);
				return r.put("calls", rc.optJSONArray("calls") == null ? new JSONArray() : rc.getJSONArray("calls"))
						.put("missed", rc.optInt("missed"));
			}
			case 1100:	// CLEARMISSED
				forDevice("recents", dev).put("missed", 0);
				return r;
			case 1106:	// GETDELETE
			{
				JSONArray calls = forDevice("recents", dev).optJSONArray("calls");
				for (int i = 0; calls != null && i < calls.length(); i++)
					if (calls.getJSONObject(i).getLong("time") == par.optLong("time")
							&& calls.getJSONObject(i).getString("number").equals(par.optString("number")))
					{
						calls.remove(i);
						break;
					}
				return r;
			}
			case 1207:	// GETDIV
			case 1208:	// GETDNA
			case 1209:	// GETDOB
				return r.put("setting", set.optString(DIVERTS[id - 1207], "0"));
			case 1206:	// GETDNATIME
				return r.put("delayTimer", set.optInt("dnatime", 30));
			case 1205:	// GETCLI
			case 1211:	// GETDND_NS
			{
				JSONObject v = new JSONObject();
				JSONArray ask = par.optJSONArray("values");
				for (int i = 0; ask != null && i < ask.length(); i++)
					v.put(ask.getString(i), set.optInt(ask.getString(i), ask.getString(i).equals("208") ? 1 : 0));
				return r.put("values", v);
			}
			case 1212:	// GETNS
				return r.put("ns", data.getJSONArray("ns"));
			case 1200:	// SETDIV
			case 1201:	// SETDNA
			case 1202:	// SETDOB
			case 1203:	// SETDNATIME
				if (par.has("setDiversionString"))
				{
					String s = par.getString("setDiversionString");
					set.put(DIVERTS[par.getInt("typeOfDivert")], s.equals("DISABLE") ? "0" : s);
				}
				if (!par.isNull("delayTimer") && par.has("delayTimer")) set.put("dnatime", par.getInt("delayTimer"));
				return r;
			case 1204:	// SETCLI
			case 1210:	// SETDND
			case 1213:	// SETNS
				set.put(par.getString("featureID"), par.getInt("value"));
				return r;
			case 1600:	// SENDLOG
			{
				java.nio.file.Path f = Paths.get(System.getProperty("java.io.tmpdir"),
						"pbx-log-" + a.name + "-" + par.getString("file").replaceAll("[^A-Za-z0-9.]", "_"));
				try
				{
					Files.write(f, par.getString("text").getBytes(StandardCharsets.UTF_8));
				}
				catch (IOException e)
				{
					return r.put("error", e.toString());
				}
				log.add("# log " + f);
				return r;
			}
			case 1601:	// SETTOKEN
				return r;
			default:
				return r.put("error", "unknown");
		}
	}

	static final String[] DIVERTS = {"div", "dna", "dob"};

	/**
	 * The object for a device in a section of the data, made empty when missing.
	 */
	JSONObject forDevice(String section, String device) throws JSONException
	{
		if (!data.has(section)) data.put(section, new JSONObject());
		JSONObject s = data.getJSONObject(section);
		if (!s.has(device)) s.put(device, new JSONObject());
		return s.getJSONObject(device);
	}

	static boolean contains(JSONArray a, String device) throws JSONException
	{
		for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(device)) return true;
		return false;
	}

	/**
	 * A call the phone made (1), answered (2) or missed (0), kept for CHECKMISSED; a missed call
	 * is counted and told to the phone.
	 */
	void recent(Account a, int type, Call c)
	{
		try
		{
			JSONObject rc = forDevice("recents", a.device);
			if (!rc.has("calls")) rc.put("calls", new JSONArray());
			rc.getJSONArray("calls").put(new JSONObject().put("type", type).put("number", c.number)
					.put("name", c.name).put("time", System.currentTimeMillis()));
			if (type != 0) return;
			rc.put("missed", rc.optInt("missed") + 1);
			if (a.phone != null) a.phone.send("JSON " + new JSONObject().put("event", "missed").put("count", rc.getInt("missed")));
		}
		catch (JSONException e)
		{
			log.add("# " + e);
		}
	}

	//---------------------------------------------------------------------------------------------
	// Chat (under the lock): conversations, their members and messages, read from
	// chats.txt beside the accounts file and kept in memory while the stand-in runs
	//---------------------------------------------------------------------------------------------
	static class Conv
	{
		int id, type;
		String name = "", description = "", number = "";
		final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();	// "D_<device>" -> admin "0"/"1"
	}

	static class Msg
	{
		int id, conv, type;
		String from, text;
		long time;		// epoch seconds
		boolean deleted;
		final java.util.HashSet<String> readBy = new java.util.HashSet<String>();
	}

	final TreeMap<Integer, Conv> convs = new TreeMap<Integer, Conv>();
	final List<Msg> msgs = new ArrayList<Msg>();	// oldest first

	void loadChats(java.nio.file.Path file) throws IOException
	{
		if (!Files.exists(file)) return;
		long now = System.currentTimeMillis() / 1000;
		for (String l : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			l = l.trim();
			if (l.startsWith("conv "))
			{
				String[] f = l.split(" ", 5);
				Conv c = new Conv();
				c.id = toInt(f[1]);
				c.type = toInt(f[2]);
				for (String m : f[3].split(",")) c.members.put(m.split(":")[0], m.split(":")[1]);
				c.name = f.length > 4 ? f[4] : "";
				convs.put(c.id, c);
			}
			else if (l.startsWith("about "))
			{
				String[] f = l.split(" ", 4);
				convs.get(toInt(f[1])).number = f[2];
				convs.get(toInt(f[1])).description = f.length > 3 ? f[3] : "";
			}
			else if (l.startsWith("msg "))
			{
				String[] f = l.split(" ", 6);
				Msg m = newMsg(convs.get(toInt(f[1])), f[2], f[5]);
				m.time = now - 60L * toInt(f[3]);
				m.readBy.addAll(java.util.Arrays.asList(f[4].split(",")));
			}
		}
		msgs.sort((x, y) -> Long.compare(x.time, y.time));
	}

	Msg newMsg(Conv c, String from, String text)
	{
		Msg m = new Msg();
		for (Msg o : msgs) m.id = Math.max(m.id, o.id);
		m.id++;
		m.conv = c.id;
		m.from = from;
		m.text = text;
		m.time = System.currentTimeMillis() / 1000;
		m.readBy.add(from);
		msgs.add(m);
		return m;
	}

	/**
	 * The message as the member me gets it; the time is in the PBX's local time.
	 */
	static JSONObject msgJson(Msg m, String me) throws JSONException
	{
		return new JSONObject().put("converseId", m.conv).put("msgId", m.id).put("from", m.from)
				.put("time", m.time + java.util.TimeZone.getDefault().getOffset(m.time * 1000) / 1000)
				.put("status", m.deleted ? 2 : m.readBy.contains(me) ? 1 : 0).put("type", m.type)
				.put("text", m.deleted ? "" : m.text);
	}

	/**
	 * An event to the members of c that are registered, but not to the one it comes from.
	 */
	void chatEvent(Conv c, String from, JSONObject ev)
	{
		for (Account o : accounts.values())
			if (o.phone != null && c.members.containsKey("D_" + o.device) && !from.equals("D_" + o.device))
				o.phone.send("JSON " + ev);
	}

	static JSONArray membersJson(Conv c) throws JSONException
	{
		JSONArray a = new JSONArray();
		for (Map.Entry<String, String> e : c.members.entrySet())
			a.put(new JSONObject().put("dev", e.getKey()).put("admin", e.getValue()));
		return a;
	}

	static void putMembers(Conv c, JSONArray a) throws JSONException
	{
		c.members.clear();
		for (int i = 0; i < a.length(); i++)
			c.members.put(a.getJSONObject(i).getString("dev"), a.getJSONObject(i).getString("admin"));
	}

	/**
	 * A chat request (ids 1400-1499); returns the reply without its ajaxReqID.
	 */
	JSONObject chat(Account a, int id, JSONObject par) throws JSONException
	{
		String me = "D_" + a.device;
		JSONObject r = new JSONObject();
		JSONArray cid = par.optJSONArray("converseId");
		Conv c = cid == null ? null : convs.get(cid.getInt(0));
		if (cid != null && (c == null || !c.members.containsKey(me))) return r.put("error", "not a member");
		JSONArray ids = par.optJSONArray("msgIds");
		switch (id)
		{
			case 1404:		// GETCHATCOUNT
			{
				int n = 0;
				for (Msg m : msgs)
					if (!m.deleted && !m.readBy.contains(me) && convs.get(m.conv).members.containsKey(me)) n++;
				return r.put("count", n);
			}
			case 1400:		// GETCHAT
			{
				JSONObject cc = par.getJSONObject("Ty_chatCommandParams");
				int limit = cc.optInt("limit", 50), skip = cc.optInt("offset", 0);
				JSONArray out = new JSONArray();
				java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
				for (int i = msgs.size() - 1; i >= 0 && out.length() < (c == null ? Integer.MAX_VALUE : limit); i--)
				{
					Msg m = msgs.get(i);
					if (!convs.get(m.conv).members.containsKey(me) || (c != null && m.conv != c.id)) continue;
					// all conversations: the newest message of each and those not read
					if (c == null && !seen.add(m.conv) && (m.deleted || m.readBy.contains(me))) continue;
					if (c != null && skip-- > 0) continue;
					out.put(msgJson(m, me));
				}
				return r.put("messages", out);
			}
			case 1405:		// GETCHATMEMBERS
				return r.put("converseId", c.id).put("name", c.name).put("image", "").put("type", c.type)
						.put("description", c.description).put("number", c.number).put("members", membersJson(c));
			case 1401:		// SENDCHAT
			{
				Msg m = newMsg(c, me, par.getString("text"));
				chatEvent(c, me, new JSONObject().put("event", "chat").put("converseId", c.id));
				return r.put("converseId", c.id).put("msgId", m.id).put("time", msgJson(m, me).getLong("time"));
			}
			case 1402:		// STARTCHAT, STOPCHAT: the member types, or stopped
			case 1403:
				chatEvent(c, me, new JSONObject().put("event", "chattyping").put("converseId", c.id).put("device", me)
						.put("state", id == 1402 ? 1 : 0));
				return r;
			case 1406:		// CREATECHAT
			{
				Conv n = new Conv();
				n.id = convs.isEmpty() ? 1 : convs.lastKey() + 1;
				n.type = par.optInt("type");
				n.name = par.optString("name");
				n.description = par.optString("description");
				n.number = par.optString("number");
				putMembers(n, par.getJSONArray("members"));
				if (n.members.size() < 2 || !n.members.containsKey(me)) return r.put("error", "members");
				convs.put(n.id, n);
				Msg m = newMsg(n, me, par.getString("text"));
				chatEvent(n, me, new JSONObject().put("event", "chat").put("converseId", n.id).put("members", 1));
				return r.put("converseId", n.id).put("msgId", m.id).put("time", msgJson(m, me).getLong("time"));
			}
			case 1407:		// DELCHAT: a member deletes only what it wrote
			{
				JSONArray del = new JSONArray();
				for (int i = 0; ids != null && i < ids.length(); i++)
					for (Msg m : msgs)
						if (m.id == ids.getInt(i) && m.from.equals(me) && !m.deleted)
						{
							m.deleted = true;
							del.put(m.id);
							chatEvent(convs.get(m.conv), me, new JSONObject().put("event", "chat").put("converseId", m.conv));
						}
				return r.put("deleted", del);
			}
			case 1408:		// READCHAT
				for (int i = 0; ids != null && i < ids.length(); i++)
					for (Msg m : msgs)
						if (m.id == ids.getInt(i) && convs.get(m.conv).members.containsKey(me)) m.readBy.add(me);
				return r;
			case 1409:		// UPDATECHAT: by an admin; an admin must stay
			{
				if (!"1".equals(c.members.get(me))) return r.put("error", "not an admin");
				Conv n = new Conv();
				putMembers(n, par.getJSONArray("members"));
				if (!n.members.containsValue("1")) return r.put("error", "no admin");
				JSONObject ev = new JSONObject().put("event", "chat").put("converseId", c.id).put("members", 1);
				chatEvent(c, me, ev);
				putMembers(c, par.getJSONArray("members"));
				c.name = par.optString("name");
				c.description = par.optString("description");
				c.number = par.optString("number");
				chatEvent(c, me, ev);
				return r;
			}
			default:
				return r.put("error", "unknown");
		}
	}

	/**
	 * Console: chat <conv> <device> <text>, typing <conv> <device> [0].
	 */
	String chatConsole(String line)
	{
		String[] f = line.trim().split(" ", 4);
		Conv c = f.length > 2 ? convs.get(toInt(f[1])) : null;
		String dev = f.length > 2 ? (f[2].startsWith("D_") ? f[2] : "D_" + f[2]) : "";
		if (c == null || !c.members.containsKey(dev) || (f[0].equals("chat") && f.length < 4))
			return "usage: chat <conv> <device> <text> | typing <conv> <device> [0] (the device a member)";
		try
		{
			if (f[0].equals("typing"))
			{
				chatEvent(c, dev, new JSONObject().put("event", "chattyping").put("converseId", c.id).put("device", dev)
						.put("state", f.length > 3 && f[3].equals("0") ? 0 : 1));
				return "typing";
			}
			Msg m = newMsg(c, dev, f[3]);
			chatEvent(c, dev, new JSONObject().put("event", "chat").put("converseId", c.id));
			return "message " + m.id;
		}
		catch (JSONException e)
		{
			return e.toString();
		}
	}

	static int toInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
