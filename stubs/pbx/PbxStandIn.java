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
 *
 * JSON LINK: the request is {"ajaxData":{"jsonCommand":N,"jsonParams":{...}},"ajaxReqID":ID};
 * the reply is one object on one line with the same "ajaxReqID" and the fields below; an
 * unknown request gets {"ajaxReqID":ID,"error":"unknown"}. Unsolicited: {"event":<name>,...};
 * the chat events' names start with "chat". Chat requests (ids 1400-1499) go to chat().
 *
 * CONSOLE (stdin lines, or console(String) from a test)
 *   ring <number> [<name>]   an outside call to the phone registered last
 *   hangup [<app>]           the far end hangs up (default: the newest call)
 *   drop [forget]            close the phone's link (with "forget" its calls are dropped too)
 *   calls                    list the calls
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

import org.json.JSONException;
import org.json.JSONObject;

public class PbxStandIn
{
	public static final int PORT = 7060;

	static class Account
	{
		String name, pin, device, pbx, extension, display, key;
		final TreeMap<Integer, Call> calls = new TreeMap<Integer, Call>();
		Phone phone;
	}

	static class Call
	{
		int app, state;
		String number, name;
		boolean conf;
		int partner;		// the other call of a conference, or 0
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
				text(a, n, "Ringing");
				timer.schedule(() -> farEndAnswers(a, n), answerDelayMs, TimeUnit.MILLISECONDS);
				break;
			case "ANSWER":
				if (c != null && (c.state == 7 || c.state == 6))
				{
					holdActive(a, c);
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
					setState(a, b, 5);
					a.phone.send("CONF " + c.app + " 1");
					a.phone.send("CONF " + b.app + " 1");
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
		if (c.conf)
		{
			Call b = a.calls.get(c.partner);
			unconf(a, c);
			if (b != null && b.state != 5) setState(a, b, 5);
		}
		a.calls.remove(c.app);
		c.state = 0;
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
			case "":
				return "";
			default:
				return "commands: ring <number> [<name>], hangup [<app>], drop [forget], calls, quit";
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
			else switch (id)
			{
				default:
					r = new JSONObject().put("error", "unknown");
			}
			if (r != null) p.send("JSON " + r.put("ajaxReqID", id));
		}
		catch (JSONException e)
		{
			p.send("JSON {\"ajaxReqID\":" + id + ",\"error\":\"bad request\"}");
		}
	}

	/**
	 * A chat request (ids 1400-1499, issue 9); returns the reply without its ajaxReqID, or null.
	 */
	JSONObject chat(Account a, int id, JSONObject par) throws JSONException
	{
		return null;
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
