package com.brivelor.cloud.storage.query;

import org.json.JSONObject;

/** Stand-in for the cloud SDK's query (the real SDK can't be had): the objects one clause matches. */
public class KiiQuery {
	private final KiiClause mClause;

	public KiiQuery(KiiClause clause) {
		mClause = clause;
	}

	public boolean matches(JSONObject fields) {
		return mClause.matches(fields);
	}
}
