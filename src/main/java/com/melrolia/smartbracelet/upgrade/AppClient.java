/*
 * Sends HTTP POST requests to the update server and unwraps its JSON replies. A method name and
 * module become a path under the base address, and the JSON parameters go out as a UTF-8 body. The
 * reply's resultCode must be success before its result member is returned. getClientVersion
 * fetches version data this way and fills a ClientVersion, and getHostAbsoluteUrl resolves
 * relative links against the same base. A cookie from an earlier reply is kept per instance and
 * sent with later requests.
 */
package com.melrolia.smartbracelet.upgrade;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The client of update server which try to communicate with the server and handle the protocol.  
 */
public class AppClient {
	private static final String SERVICEADDR = "https://update.example:8010/globalService";
	/** Setting (system property) that points the client at another server, e.g. a stand-in here. */
	public static final String SERVER_SETTING = "wme.update.server";
		
	/**
	 * Last Set-Cookie value received on this instance; it stays empty until a reply sets it, and
	 * each later one replaces it.
	 */
	private String cookie;
	
	/**
	 * Get the absolution address of host server 
	 * @param url can be null
	 * @return absolution address of host server
	 */
	public String getHostAbsoluteUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			url = serviceAddr();
		} else if (!url.trim().startsWith("http://") && !url.trim().startsWith("https://")) {
			if (url.codePointAt(0) == '/') {
				url = serviceAddr() + url;
			} else {
				url = serviceAddr() + "/" + url;
			}
		}
		return url;
	}
	
	/**
	 * Get the latest version information compatible with current device 
	 * @param type of current device 
	 * @return versionObject which store the version information
	 * @throws Exception
	 */
	public ClientVersion getClientVersion(int type) throws 
		Exception {
		if (type < 0) {
			throw new IllegalArgumentException("Parameter invalid");
		}
		JSONObject param = new JSONObject();
		try {
			param.put("type", type);
		} catch (Exception e) {
			throw new Exception("Parse data fail", e);
		}
		
		// Send message to the server
		Object result = postRequest("getRootiVersion", "dataSync", param);
		if (!(result instanceof JSONObject)) {
			throw new Exception("Parse data fail");
		}
		
		ClientVersion clientVersion = new ClientVersion();
		clientVersion.deserialize((JSONObject) result);
		return clientVersion;
	}
	
	protected Object postRequest(String methodName, String module, JSONObject param) 
		throws Exception {
		assert(!TextUtils.isEmpty(methodName) && !TextUtils.isEmpty(module));
		
		// For example, module "dataSync" and method "getRootiVersion" give
		// "dataSync/getRootiVersion.action"; a null param sends no body.
		String path = String.format("%s/%s.action", module, methodName);
		String data = null;
		if (param != null) {
			data = param.toString();
		}
		String ret = postRequest(path, data);
		
		Log.d(UpdateService.TAG, ret);
		
		if (TextUtils.isEmpty(ret)) {
			throw new Exception("Parse data fail");
		}
		
		JSONObject json;
		int retCode;
		try {
			json = new JSONObject(ret);
			// Malformed JSON and a missing resultCode both become the same parse failure. A
			// nonzero code throws AppClientException carrying that code's message.
			retCode = json.getInt("resultCode");
		} catch (Exception e) {
			throw new Exception("Parse data fail");
		}
		if (retCode != AppClientException.SUCC) {
			throw new AppClientException(retCode);
		}
		// Null when the envelope has no result member.
		return json.opt("result");
	}
	
	protected String postRequest(String path, String data) 
		throws Exception {
		HttpURLConnection connection = null;
		URL url = createUrl(path);
		Log.d(UpdateService.TAG, url.toString());
		int responseCode;
		String value;
		try {
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "text/html");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Charset", "UTF-8");
			// Sends the cookie captured from an earlier reply on this same instance.
			if (!TextUtils.isEmpty(cookie)) {
				connection.addRequestProperty("Cookie", cookie);
			}
			connection.setConnectTimeout(15*1000);
			connection.setReadTimeout(15*1000);
			connection.connect();
			
			// Send request
			writeString(connection, data);
			
			// Get response
			responseCode = connection.getResponseCode();
			Log.d(UpdateService.TAG, "Response code:" + responseCode);
			
			value = readString(connection);
		} catch (Exception e) {
			e.printStackTrace();
			// Any I/O failure is wrapped as a connect failure, including an HTTP error status that
			// makes getInputStream throw.
			throw new Exception("Connect server fail", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Any status from 200 through 300 inclusive counts as success.
		if (responseCode < HttpURLConnection.HTTP_OK || responseCode > HttpURLConnection.HTTP_MULT_CHOICE) {
			throw new Exception("Access server fail:" + responseCode);
		}
		String cookieValue = connection.getHeaderField("Set-Cookie");
		if (!TextUtils.isEmpty(cookieValue)) {
			cookie = cookieValue;
		}
		return value;
	}
		
	private static String serviceAddr() {
		// The system property replaces the default address whenever it is set.
		return System.getProperty(SERVER_SETTING, SERVICEADDR);
	}

	private URL createUrl(String path) throws Exception {
		String host = serviceAddr();
		if (!TextUtils.isEmpty(path)) {
			host = host + "/" + path;
		}
		URL url;
		try {
			url = new URL(host);
		} catch (Exception e) {
			throw new Exception("Parse server address fail", e);
		}
		return url;
	}
	
	private void writeString(HttpURLConnection connection, String data) 
		throws IOException {
		// Null or empty data writes nothing, so the POST goes out without a body.
		if (!TextUtils.isEmpty(data)) {
			OutputStream os = connection.getOutputStream();
			os.write(data.getBytes("UTF-8"));
			os.close();
		}
	}
	
	private String readString(HttpURLConnection connection) 
		throws IOException {
		InputStream istream = connection.getInputStream();
		byte[] buffer = new byte[1024];
		int readLen = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 1 KB chunks until end of stream, then decodes the whole body as UTF-8 at once, so
		// a multi-byte character split across two chunks stays intact.
		while ((readLen = istream.read(buffer)) > 0) {
			out.write(buffer, 0, readLen);
		}
		istream.close();
		return out.toString("UTF-8");
	}
}
