package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.exception.app.UnauthorizedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's server side (the real SDK and its server can't be had): the
 * "server" is a folder on this machine, named by the system property brivelor.cloud.dir
 * (default: brivelor-cloud in the temp directory), so every app on the machine shares it.
 * users/NAME.json holds an account, buckets/BUCKET/ID.json an object's fields (ID.body its file
 * body), mail/EMAIL.txt the last message the server would have mailed.
 */
final class CloudFolder {
	static final String SETTING = "brivelor.cloud.dir";

	private static final ExecutorService sWorker = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "CloudFolder");
		t.setDaemon(true);
		return t;
	});

	private CloudFolder() {
	}

	static File file(String dir, String name) {
		File root = new File(System.getProperty(SETTING,
				new File(System.getProperty("java.io.tmpdir"), "brivelor-cloud").getPath()));
		return new File(new File(root, dir), name);
	}

	/** The JSON records of a folder ("users" or "buckets/NAME"), in name order. */
	static File[] records(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/** Runs a callback job on a worker thread that needs no Looper. */
	static void post(Runnable job) {
		sWorker.execute(job);
	}

	/** A request from an interrupted thread is dropped, as a cut connection would be. */
	static void checkRequest(boolean needUser) throws IOException, UnauthorizedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("request interrupted");
		}
		if (needUser && KiiUser.getCurrentUser() == null) {
			throw new UnauthorizedException("no signed-in user");
		}
	}

	/** The stored JSON, or null when the file doesn't exist. */
	static synchronized JSONObject read(File f) throws IOException {
		if (!f.exists()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad record " + f, e);
		}
	}

	static synchronized void write(File f, JSONObject json) throws IOException {
		write(f, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Written aside and renamed, so another process never reads half a file. */
	static synchronized void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(data);
		}
		if (!tmp.renameTo(f)) {
			throw new IOException("cannot write " + f);
		}
	}
}
