package com.rensatec.elara.batch.domain;

/**
 * Status of a job execution as the batch server reports it. The launcher exits with the final
 * status code, so COMPLETED, the success, is 0.
 */
public enum JobStatus {

	COMPLETED(0L),
	STARTING(1L),
	STARTED(2L),
	STOPPING(3L),
	STOPPED(4L),
	FAILED(5L),
	ABANDONED(6L),
	UNKNOWN(7L);

	private final Long code;

	JobStatus(Long code) {
		this.code = code;
	}

	public Long getCode() {
		return code;
	}
}
