package com.ralsaro.ebox.eclipse.plugin.dataobject;

/**
 * One row of the submission table. The numbers are boxed, so a missing score reads as null.
 */
public class Submission {

	Integer id;
	Integer attemptNumber;
	String submissionNumber;
	String problemName;
	String language;
	String receivedTime;
	String status;
	Integer score;

	public Integer getId() {
		return id;
	}

	public Integer getAttemptNumber() {
		return attemptNumber;
	}

	public String getSubmissionNumber() {
		return submissionNumber;
	}

	public String getProblemName() {
		return problemName;
	}

	public String getLanguage() {
		return language;
	}

	public String getReceivedTime() {
		return receivedTime;
	}

	public String getStatus() {
		return status;
	}

	public Integer getScore() {
		return score;
	}
}
