/*
 * Stand-in for the provisioning server (the HTTPS host prov<id>.<domain> that turns a pairing
 * code into the PBX address and account). A small JDK-only program: run it with
 * `java stubs/prov/ProvStandIn.java [codes file] [port]` from the repository root (defaults
 * stubs/prov/codes.txt and 443), or start it in-process with ProvStandIn.start(port, codesFile).
 * It listens on 127.0.0.1 only.
 *
 * A request GET ?provcode=<code> (any path) is answered with 200 and the JSON
 * {"serverUrl": ..., "regName": ..., "regPin": ...} of the code's line in the codes file;
 * an unknown or missing code gets 404 "wrong code".
 *
 * TLS: the key and its self-signed certificate (CN/SAN provider.test, *.provider.test) are in
 * prov.p12 next to the codes file (PKCS12, password "provpass"); the same file holds the
 * certificate as a trusted entry, so a client trusts it with
 * -Djavax.net.ssl.trustStore=stubs/prov/prov.p12 -Djavax.net.ssl.trustStorePassword=provpass.
 * The host names resolve to 127.0.0.1 with -Djdk.net.hosts.file=stubs/prov/hosts.
 */
package prov;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProvStandIn
{
	static final char[] PASSWORD = "provpass".toCharArray();

	/** code -> {serverUrl, regName, regPin} */
	final Map<String, String[]> codes = new HashMap<String, String[]>();
	/** The request lines received, oldest first. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	ServerSocket server;

	public static void main(String[] args) throws Exception
	{
		String file = args.length > 0 ? args[0] : "stubs/prov/codes.txt";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		ProvStandIn p = start(port, file);
		System.out.println("provisioning stand-in on https://127.0.0.1:" + p.port());
		Thread.currentThread().join();
	}

	/** Port 0 takes a free port; see port(). */
	public static ProvStandIn start(int port, String codesFile) throws Exception
	{
		ProvStandIn p = new ProvStandIn();
		Path path = Paths.get(codesFile);
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s+");
			p.codes.put(f[0], new String[]{f[1], f[2], f[3]});
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path.resolveSibling("prov.p12").toFile()))
		{
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		p.server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
		Thread t = new Thread(p::acceptLoop, "ProvStandIn");
		t.setDaemon(true);
		t.start();
		return p;
	}

	public int port()
	{
		return server.getLocalPort();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "ProvStandIn-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed by stop(), or a failed handshake
			}
		}
	}

	void serve(Socket s)
	{
		try (Socket sock = s)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			if (request == null) return;
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
			log.add(request);
			String[] parts = request.split(" ");
			String target = parts.length > 1 ? parts[1] : "";
			String code = null;
			int q = target.indexOf('?');
			if (q >= 0)
				for (String kv : target.substring(q + 1).split("&"))
					if (kv.startsWith("provcode=")) code = kv.substring(9);
			String[] acc = code == null ? null : codes.get(code);
			int status = acc == null ? 404 : 200;
			String body = acc == null ? "wrong code"
					: "{\"serverUrl\":\"" + acc[0] + "\",\"regName\":\"" + acc[1] + "\",\"regPin\":\"" + acc[2] + "\"}";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = sock.getOutputStream();
			out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
					+ "Content-Type: " + (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8\r\n"
					+ "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(b);
			out.flush();
		}
		catch (IOException e)
		{
			// the client went away or the handshake failed
		}
	}
}
