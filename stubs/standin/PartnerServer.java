package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the partner app's server (outside, not to be had) to which a partner measurement's
 * raw ECG goes (PWVCalibrationResultActivity.updateUrl). It listens on loopback and answers
 * POST /appService/example!updateMetricalData.action, body {"time", "tokenId", "rawData"}, with
 * {"resultCode":"0"} when the body holds a time, a token and samples, "-1" when one is missing,
 * "-999" for a body it cannot read; once it has answered, it keeps the body it read
 * ({@link #getReceived()}) and prints what came. The app reaches it through the setting (system
 * property) "wme.partner.server" set to {@link #getBaseUrl()}.
 * Run alone: java standin.PartnerServer &lt;port&gt;
 */
public class PartnerServer {
	private final HttpServer mServer;
	private final List<JSONObject> mReceived = new CopyOnWriteArrayList<JSONObject>();

	public PartnerServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/appService/example!updateMetricalData.action", this::update);
		mServer.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The bodies received, in order. */
	public List<JSONObject> getReceived() {
		return mReceived;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void update(HttpExchange exchange) throws IOException {
		String code;
		JSONObject body = null;
		try {
			body = new JSONObject(new String(UpdateServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
			JSONArray raw = body.optJSONArray("rawData");
			code = body.optString("time").isEmpty() || body.optInt("tokenId", -1) < 0 || raw == null || raw.length() == 0
					? "-1" : "0";
		} catch (Exception e) {
			code = "-999";
		}
		UpdateServer.send(exchange, 200, ("{\"resultCode\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			mReceived.add(body);
			JSONArray raw = body.optJSONArray("rawData");
			System.out.println("partner server: tokenId " + body.opt("tokenId") + ", time " + body.opt("time") + ", "
					+ (raw == null ? 0 : raw.length()) + " samples: resultCode " + code);
		}
	}

	public static void main(String[] args) throws IOException {
		PartnerServer server = new PartnerServer(Integer.parseInt(args[0]));
		System.out.println("partner server at " + server.getBaseUrl());
	}
}
