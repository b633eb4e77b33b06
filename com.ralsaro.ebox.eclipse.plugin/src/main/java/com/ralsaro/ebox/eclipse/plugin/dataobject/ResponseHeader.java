package com.ralsaro.ebox.eclipse.plugin.dataobject;

/**
 * Result word ("success" or an error word) and message common to the server's JSON replies.
 */
public class ResponseHeader {

	private String result;
	private String message;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}
}
