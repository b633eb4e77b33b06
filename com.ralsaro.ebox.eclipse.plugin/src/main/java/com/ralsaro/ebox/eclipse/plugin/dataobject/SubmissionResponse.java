package com.ralsaro.ebox.eclipse.plugin.dataobject;

import java.util.List;

/**
 * Carries the submission list, which stays null until set.
 */
public class SubmissionResponse extends ResponseHeader {

	List<Submission> submissionList;

	public List<Submission> getSubmissionList() {
		return submissionList;
	}
}
