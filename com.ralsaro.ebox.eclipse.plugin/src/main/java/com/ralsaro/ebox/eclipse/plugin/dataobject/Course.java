package com.ralsaro.ebox.eclipse.plugin.dataobject;

/**
 * Course entry of the course list; courseUsage is a word such as "Lab" or "Recruitment".
 */
public class Course {

	Integer id;
	String name;
	String courseUsage;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCourseUsage() {
		return courseUsage;
	}
}
