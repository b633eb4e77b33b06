/*
 * Pairs a project name with a Boolean flag named hasCode, on top of ResponseHeader. Both stay null
 * until their setters are called.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

public class ProjectWorkspace extends ResponseHeader {
	
	private Boolean hasCode;
	private String projectName;
	
	public Boolean getHasCode() {
		return hasCode;
	}
	public void setHasCode(Boolean hasCode) {
		this.hasCode = hasCode;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
