package com.ralsaro.ebox.eclipse.plugin.dataobject;

/**
 * Coding-standard check offered for a problem.
 */
public class CACheck {

	String id;
	String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
