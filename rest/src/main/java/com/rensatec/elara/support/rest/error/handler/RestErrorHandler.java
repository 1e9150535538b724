package com.rensatec.elara.support.rest.error.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The HTTP status of the REST request that each thread serves, by thread id. */
public class RestErrorHandler {

	private final Map<Long, Integer> results = new ConcurrentHashMap<>();

	public void setHeaderRestResult(long threadId, int status) {
		results.put(threadId, status);
	}

	public int getHeaderRestResult(long threadId) {
		return results.get(threadId);
	}

	public void removeHeaderRestResult(long threadId) {
		results.remove(threadId);
	}
}
