package com.ralsaro.ebox.eclipse.plugin.dataobject;

import java.util.List;

/**
 * Problem of a session. The id is "componentId_problemId"; codeTemplateList holds one flag per
 * entry of langList.
 */
public class Problem {

	String id;
	String name;
	List<String> langList;
	Boolean showValidate;
	List<CACheck> caCheckList;
	List<Boolean> codeTemplateList;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getLangList() {
		return langList;
	}

	public Boolean getShowValidate() {
		return showValidate;
	}

	public List<CACheck> getCaCheckList() {
		return caCheckList;
	}

	public List<Boolean> getCodeTemplateList() {
		return codeTemplateList;
	}
}
