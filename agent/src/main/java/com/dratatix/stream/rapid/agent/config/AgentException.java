/*
 * A checked exception that carries a numeric error code and a detail string beside the message
 * handed to Exception.
 */
package com.dratatix.stream.rapid.agent.config;

public class AgentException extends Exception {
	public final int errorCode;
	public final String errorDetail;

	public AgentException(int errorCode, String errorDetail, String error) {
		super(error);
		this.errorCode = errorCode;
		this.errorDetail = errorDetail;
	}
}
