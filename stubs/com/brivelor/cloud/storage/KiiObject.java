package com.brivelor.cloud.storage;

import android.content.Context;

import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's object (the real SDK can't be had): JSON fields kept in
 * buckets/BUCKET/ID.json of the cloud folder, with "_id" and a "_version" that each save counts
 * up, and an optional file body in ID.body. The callback forms run on a worker thread.
 */
public class KiiObject {
	private static final AtomicInteger sToken = new AtomicInteger();

	private final KiiBucket mBucket;
	private String mId;
	private JSONObject mFields;

	KiiObject(KiiBucket bucket, String id, JSONObject fields) {
		mBucket = bucket;
		mId = id;
		mFields = fields;
	}

	private File file(String suffix) {
		try {
			return new File(mBucket.folder(), URLEncoder.encode(mId, "UTF-8") + suffix);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void put(String key, Object value) {
		try {
			mFields.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void set(String key, String value) {
		put(key, value);
	}

	public void set(String key, long value) {
		put(key, value);
	}

	public void set(String key, double value) {
		put(key, value);
	}

	public void set(String key, JSONObject value) {
		put(key, value);
	}

	/** Kept as Base64 text. */
	public void set(String key, byte[] value) {
		put(key, Base64.getEncoder().encodeToString(value));
	}

	public String getString(String key) {
		return mFields.has(key) ? mFields.optString(key) : null;
	}

	public JSONObject getJSONObject(String key) {
		return mFields.optJSONObject(key);
	}

	/**
	 * Creates the object, or updates it when it has an id already: the fields set here go over the
	 * stored ones, and those it does not set stay as stored.
	 */
	public void save() throws IOException, AppException {
		synchronized (KiiObject.class) {
			JSONObject stored = mId == null ? null : CloudFolder.read(file(".json"));
			if (stored != null) {
				for (Iterator<String> keys = stored.keys(); keys.hasNext();) {
					String key = keys.next();
					if (!mFields.has(key)) {
						put(key, stored.opt(key));
					}
				}
			}
			saveAllFields(true);
		}
	}

	/**
	 * Stores all fields. Without overwrite it fails when the stored object changed since this
	 * copy was read.
	 */
	public void saveAllFields(boolean overwrite) throws IOException, AppException {
		CloudFolder.checkRequest(true);
		if (mId == null) {
			mId = UUID.randomUUID().toString();
		}
		synchronized (KiiObject.class) {
			JSONObject stored = CloudFolder.read(file(".json"));
			long version = stored == null ? 0 : stored.optLong("_version");
			if (!overwrite && stored != null && version != mFields.optLong("_version")) {
				throw new ConflictException("object " + mId + " changed on the server");
			}
			put("_id", mId);
			put("_version", version + 1);
			CloudFolder.write(file(".json"), mFields);
		}
	}

	public void saveAllFields(final KiiObjectCallBack callback, final boolean overwrite) {
		final int token = sToken.incrementAndGet();
		CloudFolder.post(() -> {
			Exception error = null;
			try {
				saveAllFields(overwrite);
			} catch (Exception e) {
				error = e;
			}
			callback.onSaveCompleted(token, this, error);
		});
	}

	/** Reloads the fields from the server. */
	public void refresh() throws IOException, AppException {
		CloudFolder.checkRequest(true);
		JSONObject stored = mId == null ? null : CloudFolder.read(file(".json"));
		if (stored == null) {
			throw new NotFoundException("object " + mId + " not found");
		}
		mFields = stored;
	}

	public void refresh(final KiiObjectCallBack callback) {
		final int token = sToken.incrementAndGet();
		CloudFolder.post(() -> {
			Exception error = null;
			try {
				refresh();
			} catch (Exception e) {
				error = e;
			}
			callback.onRefreshCompleted(token, this, error);
		});
	}

	/** Stores the file as the body of this saved object; contentType is not kept. */
	public void uploadBody(File file, String contentType) throws IOException, AppException {
		refresh();
		Files.copy(file.toPath(), file(".body").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public KiiDownloader downloader(Context context, File destination) {
		return new KiiDownloader(destination);
	}

	/** Copies the body of the object to a local file. */
	public class KiiDownloader {
		private final File mDestination;

		KiiDownloader(File destination) {
			mDestination = destination;
		}

		/** Synchronous; callback may be null. */
		public void transfer(TransferCallback callback) throws IOException, AppException {
			CloudFolder.checkRequest(true);
			File body = file(".body");
			if (!body.exists()) {
				throw new NotFoundException("object " + mId + " has no body");
			}
			mDestination.getParentFile().mkdirs();
			Files.copy(body.toPath(), mDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (callback != null) {
				callback.onTransferCompleted(this);
			}
		}
	}

	public interface TransferCallback {
		void onTransferCompleted(KiiDownloader downloader);
	}
}
