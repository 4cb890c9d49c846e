package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the health-center API (outside, not to be had) that HealthCenterActivity,
 * HealthCenterDetailActivity and HealthCenterLoginActivity call. It listens on loopback and
 * answers, for a request with a bearer token (else 401):
 * <ul>
 * <li>GET /api/v1/health-center/vendors: the vendors of &lt;folder&gt;/vendors.json, their "logo"
 * and "icon" (file names in the folder) turned into URLs of GET /files/&lt;name&gt;;</li>
 * <li>GET /api/v1/health-center/linked-users/&lt;login&gt;/accounts: [{vendorId, account}] of that
 * app user's links;</li>
 * <li>POST /api/v1/health-center/vendors/&lt;id&gt;/accounts/register with {account, password,
 * loginName}: links the vendor account to the app user when &lt;folder&gt;/accounts.json holds it
 * ([{vendorId, account, password}]), else 401 (404 for an unknown vendor);</li>
 * <li>DELETE /api/v1/health-center/vendors/&lt;id&gt;/accounts/&lt;account&gt;/linked-users/&lt;login&gt;:
 * removes that link (404 when there is none).</li>
 * </ul>
 * The links are kept in &lt;folder&gt;/links.json. The app reaches it through the setting
 * HealthCenterActivity.SERVER_SETTING (system property "wme.healthcenter.server") set to
 * {@link #getBaseUrl()}. Run alone: java standin.HealthCenterServer &lt;folder&gt; &lt;port&gt;
 */
public class HealthCenterServer {
	private static final String API = "/api/v1/health-center/";
	private final File mFolder;
	private final HttpServer mServer;

	public HealthCenterServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(API, this::api);
		mServer.createContext("/files/", this::file);
		mServer.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void api(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
		String method = exchange.getRequestMethod();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		try {
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.endsWith(" null")) {
				send(exchange, 401, "");
			} else if (method.equals("GET") && path.length == 1 && path[0].equals("vendors")) {
				JSONArray vendors = read("vendors.json");
				for (int i = 0; i < vendors.length(); i++) {
					JSONObject vendor = vendors.getJSONObject(i);
					for (String image : new String[] { "logo", "icon" }) {
						if (vendor.has(image)) {
							vendor.put(image, getBaseUrl() + "/files/" + vendor.getString(image));
						}
					}
				}
				send(exchange, 200, vendors.toString());
			} else if (method.equals("GET") && path.length == 3 && path[0].equals("linked-users")) {
				JSONArray accounts = new JSONArray();
				JSONArray links = read("links.json");
				for (int i = 0; i < links.length(); i++) {
					JSONObject link = links.getJSONObject(i);
					if (link.getString("loginName").equals(path[1])) {
						accounts.put(new JSONObject().put("vendorId", link.get("vendorId")).put("account", link.get("account")));
					}
				}
				send(exchange, 200, accounts.toString());
			} else if (method.equals("POST") && path.length == 4 && path[3].equals("register")) {
				JSONObject body = new JSONObject(new String(UpdateServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
				send(exchange, register(path[1], body), "");
			} else if (method.equals("DELETE") && path.length == 6) {
				send(exchange, unlink(path[1], path[3], path[5]), "");
			} else {
				send(exchange, 404, "");
			}
		} catch (Exception e) {
			send(exchange, 400, "");
		}
	}

	private int register(String vendorId, JSONObject body) throws Exception {
		if (find(read("vendors.json"), vendorId, null, null) < 0) {
			return 404;
		}
		JSONArray accounts = read("accounts.json");
		int i = find(accounts, vendorId, body.getString("account"), null);
		if (i < 0 || !accounts.getJSONObject(i).getString("password").equals(body.getString("password"))) {
			return 401;
		}
		JSONArray links = read("links.json");
		if (find(links, vendorId, body.getString("account"), body.getString("loginName")) < 0) {
			links.put(new JSONObject().put("vendorId", vendorId).put("account", body.getString("account"))
					.put("loginName", body.getString("loginName")));
			Files.write(new File(mFolder, "links.json").toPath(), links.toString().getBytes(StandardCharsets.UTF_8));
		}
		return 200;
	}

	private int unlink(String vendorId, String account, String loginName) throws Exception {
		JSONArray links = read("links.json");
		int i = find(links, vendorId, account, loginName);
		if (i < 0) {
			return 404;
		}
		links.remove(i);
		Files.write(new File(mFolder, "links.json").toPath(), links.toString().getBytes(StandardCharsets.UTF_8));
		return 200;
	}

	/** The index of the entry with this vendorId, and account and loginName when given; else -1. */
	private static int find(JSONArray entries, String vendorId, String account, String loginName) throws Exception {
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.getJSONObject(i);
			if (e.getString("vendorId").equals(vendorId) && (account == null || account.equals(e.optString("account")))
					&& (loginName == null || loginName.equals(e.optString("loginName")))) {
				return i;
			}
		}
		return -1;
	}

	private JSONArray read(String name) throws Exception {
		File f = new File(mFolder, name);
		return f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(mFolder, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			UpdateServer.send(exchange, 404, new byte[0]);
		} else {
			UpdateServer.send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		UpdateServer.send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		HealthCenterServer server = new HealthCenterServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("health-center server at " + server.getBaseUrl());
	}
}
