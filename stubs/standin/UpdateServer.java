package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app-update server (outside, not to be had) that upgrade.AppClient and
 * UpdateService call. It listens on loopback and answers the two requests the app makes:
 * <ul>
 * <li>POST /globalService/dataSync/getRootiVersion.action with {"type":n}: the newest release of
 * that client type, as {"resultCode":0,"result":{version, compatibleVersion, fileUrl, changeLog,
 * publishDate}}; resultCode -1 when there is none, -999 for a request it cannot read;</li>
 * <li>GET /globalService/&lt;path&gt;: that file of the release folder (404 when missing).</li>
 * </ul>
 * The releases are the JSON array in &lt;folder&gt;/releases.json, one object per release with its
 * "type" and the fields above. The app reaches it through the setting AppClient.SERVER_SETTING
 * (system property "wme.update.server") set to {@link #getBaseUrl()}.
 * Run alone: java standin.UpdateServer &lt;folder&gt; &lt;port&gt;
 */
public class UpdateServer {
	public static final String BASE = "/globalService";
	private final File mFolder;
	private final HttpServer mServer;

	public UpdateServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(BASE + "/dataSync/getRootiVersion.action", this::version);
		mServer.createContext(BASE + "/", this::file);
		mServer.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void version(HttpExchange exchange) throws IOException {
		String reply;
		try {
			int type = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getInt("type");
			JSONArray releases = new JSONArray(new String(
					Files.readAllBytes(new File(mFolder, "releases.json").toPath()), StandardCharsets.UTF_8));
			JSONObject newest = null;
			for (int i = 0; i < releases.length(); i++) {
				JSONObject release = releases.getJSONObject(i);
				if (release.getInt("type") == type && (newest == null
						|| compare(release.getString("version"), newest.getString("version")) > 0)) {
					newest = release;
				}
			}
			if (newest == null) {
				reply = new JSONObject().put("resultCode", -1).toString();
			} else {
				newest.remove("type");
				reply = new JSONObject().put("resultCode", 0).put("result", newest).toString();
			}
		} catch (Exception e) {
			reply = "{\"resultCode\":-999}";
		}
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(mFolder, exchange.getRequestURI().getPath().substring(BASE.length() + 1));
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	/** Numeric comparison of dotted versions: 1.10.0 is newer than 1.9.3. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("update server at " + server.getBaseUrl());
	}
}
