/*
 * Carries a list of Problem objects and two Boolean flags for a submit and a finish button, on top
 * of ResponseHeader. The fields are package-private, so classes in this package can also read them
 * without the getters.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

import java.util.List;

public class ProblemListResponse extends ResponseHeader {

	List<Problem> problemList;
	Boolean showSubmitButton;
	Boolean showFinishButton;
	
	
	public Boolean getShowFinishButton() {
		return showFinishButton;
	}

	public void setShowFinishButton(Boolean showFinishButton) {
		this.showFinishButton = showFinishButton;
	}

	public List<Problem> getProblemList() {
		return problemList;
	}

	public void setProblemList(List<Problem> problemList) {
		this.problemList = problemList;
	}

	public Boolean getShowSubmitButton() {
		return showSubmitButton;
	}

	public void setShowSubmitButton(Boolean showSubmitButton) {
		this.showSubmitButton = showSubmitButton;
	}
}
