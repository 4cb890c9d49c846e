package com.brivelor.cloud.storage.query;

import org.json.JSONObject;

/** Stand-in for the cloud SDK's query clause (the real SDK can't be had): equality on one field. */
public class KiiClause {
	private final String mKey;
	private final Object mValue;

	private KiiClause(String key, Object value) {
		mKey = key;
		mValue = value;
	}

	public static KiiClause equals(String key, Object value) {
		return new KiiClause(key, value);
	}

	/** Values compare as text, so a stored 1 matches "1". */
	boolean matches(JSONObject fields) {
		Object v = fields.opt(mKey);
		return v != null && v.toString().equals(String.valueOf(mValue));
	}
}
