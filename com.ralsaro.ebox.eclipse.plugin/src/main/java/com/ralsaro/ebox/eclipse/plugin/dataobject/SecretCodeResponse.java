/*
 * Holds whether a key is required and a key type string, extending ResponseHeader. Both fields are
 * null until set.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

public class SecretCodeResponse extends ResponseHeader {
	private Boolean keyRequired;
	private String keyType;

	public Boolean getKeyRequired() {
		return keyRequired;
	}

	public void setKeyRequired(Boolean keyRequired) {
		this.keyRequired = keyRequired;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
