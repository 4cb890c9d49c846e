package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's bucket (the real SDK can't be had): the folder buckets/NAME of the
 * cloud folder, one NAME/ID.json per object.
 */
public class KiiBucket {
	private final String mName;

	KiiBucket(String name) {
		mName = name;
	}

	File folder() {
		return CloudFolder.file("buckets", mName);
	}

	/** A new object; save() gives it an id. */
	public KiiObject object() {
		return new KiiObject(this, null, new JSONObject());
	}

	/** The object with this id, whether or not it is stored yet. */
	public KiiObject object(String id) {
		return new KiiObject(this, id, new JSONObject());
	}

	/** Synchronous; the request fails without a signed-in user. */
	public KiiQueryResult<KiiObject> query(KiiQuery query) throws IOException, AppException {
		CloudFolder.checkRequest(true);
		List<KiiObject> result = new ArrayList<KiiObject>();
		for (File f : CloudFolder.records(folder())) {
			JSONObject fields = CloudFolder.read(f);
			if (fields != null && query.matches(fields)) {
				result.add(new KiiObject(this, fields.optString("_id"), fields));
			}
		}
		return new KiiQueryResult<KiiObject>(result);
	}
}
