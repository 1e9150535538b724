package com.rensatec.elara.batch.domain;

/**
 * Codes the batch server answers instead of an execution id when a request cannot be served.
 * All of them are negative, so they never clash with an execution id.
 */
public enum BatchExecutionStatus {

	NO_SUCH_JOB_EXCEPTION(-1),
	JOB_EXECUTION_ALREADY_RUNING_EXCEPTION(-2),
	JOB_PARAMETERS_INVALID_EXCEPTION(-3),
	JOB_TIMEOUT(-4),
	/** The server did not answer (HTTP 404 or no connection); the launcher retries it. */
	JOB_LAUNCHER_UNKNOW(-5),
	JOB_GENERAL_EXCEPTION(-6);

	private final int code;

	BatchExecutionStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
