package com.brivelor.cloud.storage.query;

import java.util.List;

/** Stand-in for the cloud SDK's query result (the real SDK can't be had): one page holding all. */
public class KiiQueryResult<T> {
	private final List<T> mResult;

	public KiiQueryResult(List<T> result) {
		mResult = result;
	}

	public List<T> getResult() {
		return mResult;
	}
}
