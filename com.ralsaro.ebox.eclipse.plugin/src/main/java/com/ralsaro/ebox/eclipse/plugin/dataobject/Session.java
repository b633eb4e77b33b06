/*
 * Describes a session by its Integer id and name, flags for showing results and for IP filtering,
 * and two IP lists. The fields are package-private and are reached through getters and setters on
 * top of ResponseHeader.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

public class Session extends ResponseHeader {

	Integer id;
	String name;
	Boolean showResults;
	Boolean ipFiltering;
	/**
	 * Both IP lists are plain strings, and this class never parses them or splits them into
	 * addresses.
	 */
	String obtainedIPList;
	String ipList;

	public String getObtainedIPList() {
		return obtainedIPList;
	}

	public void setObtainedIPList(String obtainedIPList) {
		this.obtainedIPList = obtainedIPList;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getShowResults() {
		return showResults;
	}

	public void setShowResults(Boolean showResults) {
		this.showResults = showResults;
	}

	public Boolean getIpFiltering() {
		return ipFiltering;
	}

	public void setIpFiltering(Boolean ipFiltering) {
		this.ipFiltering = ipFiltering;
	}

	public String getIpList() {
		return ipList;
	}

	public void setIpList(String ipList) {
		this.ipList = ipList;
	}
}
