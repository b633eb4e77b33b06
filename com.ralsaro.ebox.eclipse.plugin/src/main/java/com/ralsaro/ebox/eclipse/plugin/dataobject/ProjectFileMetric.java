package com.ralsaro.ebox.eclipse.plugin.dataobject;

/**
 * Size of a project file at one moment: its length in bytes, when it was recorded and the file's
 * own modification time, all times in milliseconds.
 */
public class ProjectFileMetric {

	private String filePath;
	private long codeLength;
	private long recordedTime;
	private long lastModified;

	public ProjectFileMetric(String filePath, long codeLength, long recordedTime, long lastModified) {
		this.filePath = filePath;
		this.codeLength = codeLength;
		this.recordedTime = recordedTime;
		this.lastModified = lastModified;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getCodeLength() {
		return codeLength;
	}

	public long getRecordedTime() {
		return recordedTime;
	}

	public long getLastModified() {
		return lastModified;
	}
}
