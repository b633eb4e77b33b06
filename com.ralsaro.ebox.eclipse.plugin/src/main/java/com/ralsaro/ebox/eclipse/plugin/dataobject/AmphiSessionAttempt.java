/*
 * Holds three Boolean flags about an attempt on top of the ResponseHeader it extends, with a
 * getter and setter for each. Being wrapper types, the flags stay null until their setters are
 * called.
 */
package com.ralsaro.ebox.eclipse.plugin.dataobject;

public class AmphiSessionAttempt extends ResponseHeader {

	private Boolean hasAttempt;
	private Boolean hasAttemptFinished;
	private Boolean showRemainingTime;
	
	public Boolean getShowRemainingTime() {
		return showRemainingTime;
	}

	public void setShowRemainingTime(Boolean showRemainingTime) {
		this.showRemainingTime = showRemainingTime;
	}

	public Boolean getHasAttemptFinished() {
		return hasAttemptFinished;
	}

	public void setHasAttemptFinished(Boolean hasAttemptFinished) {
		this.hasAttemptFinished = hasAttemptFinished;
	}

	public Boolean getHasAttempt() {
		return hasAttempt;
	}

	public void setHasAttempt(Boolean hasAttempt) {
		this.hasAttempt = hasAttempt;
	}

}
