package com.ralsaro.ebox.eclipse.plugin.dataobject;

/**
 * Save status of one problem: its plain problem id and the project last saved for it.
 */
public class ProblemProject {

	Integer problemId;
	String problemName;
	String projectName;

	public Integer getProblemId() {
		return problemId;
	}

	public String getProblemName() {
		return problemName;
	}

	public String getProjectName() {
		return projectName;
	}
}
