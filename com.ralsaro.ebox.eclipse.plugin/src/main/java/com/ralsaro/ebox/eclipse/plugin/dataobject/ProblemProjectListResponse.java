/*
 * Wraps a list of ProblemProject objects in a ResponseHeader subclass. The list stays null until
 * set, and the getter returns the same reference.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

import java.util.List;

public class ProblemProjectListResponse extends ResponseHeader {
	
	List<ProblemProject> problemProjectList;

	public List<ProblemProject> getProblemProjectList() {
		return problemProjectList;
	}

	public void setProblemProjectList(List<ProblemProject> problemProjectList) {
		this.problemProjectList = problemProjectList;
	}
}
