// Stand-in for the vendor's server (appserver / push / stats hosts), which can't be had. A server on 127.0.0.1
// (JDK com.sun.net.httpserver) on the port its caller picks (0: any free one), answering the requests as the app sends
// and parses them, with the project's Crypt:
//   /php/prefs.php?cmd=v2&data=      (RemotePrefsTask)         replies with the settings it was handed, encrypted
//   /php/service.php?cmd=ps&data_v3= (MessageControllerTask)   replies with the push message it was handed, encrypted
//   /php/service.php?cmd=pmi&data=   (SendPushMessageInfoTask) and /php/info.php?cmd=di&data= (SendDownloadInfoTask): read only
//   any other path: the file of that path under the folder it was handed (home-page files, search-engine icons), as
//   application/octet-stream, so that URL.getContent() gives the app a stream on the JVM too, as it does on Android
// Every request's data is decrypted, split on #pdvs# and recorded under its cmd. Nothing is answered that it was not handed.
package com.lanvilia.dmfa.stubs;

import com.lanvilia.dmfa.main.common.Crypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VendorServer implements HttpHandler {

	private final HttpServer server;
	private final File folder;
	private volatile String prefs;
	private volatile String pushMessage;
	private final List<String[]> received = new ArrayList<String[]>();

	public VendorServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** http://127.0.0.1:port + path */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The settings JSON that prefs.php?cmd=v2 replies with. */
	public void setPrefs(String json) {
		prefs = json;
	}

	/** The push message JSON that service.php?cmd=ps replies with. */
	public void setPushMessage(String json) {
		pushMessage = json;
	}

	/** The decrypted records received so far for cmd (v2, ps, pmi, di), oldest first. */
	public List<String[]> received(String cmd) {
		List<String[]> records = new ArrayList<String[]>();
		synchronized (received) {
			for (String[] record : received)
				if (record[0].equals(cmd))
					records.add(Arrays.copyOfRange(record, 1, record.length));
		}
		return records;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String cmd = null;
		String data = null;
		if (query != null) {
			for (String param : query.split("&")) {
				String[] pair = param.split("=", 2);
				if (pair[0].equals("cmd"))
					cmd = pair[1];
				else if (pair[0].equals("data") || pair[0].equals("data_v3"))
					data = URLDecoder.decode(pair[1], "UTF-8");
			}
		}
		byte[] body = null;
		if (cmd != null) {
			String record = (data != null) ? Crypt.decrypt(data) : "";
			synchronized (received) {
				received.add((cmd + "#pdvs#" + record).split("#pdvs#", -1));
			}
			String reply = path.endsWith("/prefs.php") ? prefs : (path.endsWith("/service.php") && cmd.equals("ps")) ? pushMessage : "";
			if (reply != null)
				body = (reply.length() > 0 ? Crypt.encrypt(reply) : "").getBytes("UTF-8");
		} else {
			File file = new File(folder, path);
			if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
				body = Files.readAllBytes(file.toPath());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
