package com.iflytek.seclib.file;

/**
 * Reports one file item by the name and size the client sent, not by the name it was stored under.
 */
public class FileUploadInfo {
	// The original file name of uploaded file
	private String origFileName;
	// The size of uploaded file
	private long fileSize;
	
	/**
	 * Constructor
	 * */
	public FileUploadInfo(String origFileName, long fileSize) {
		this.setOrigFileName(origFileName);
		this.setFileSize(fileSize);
	}

	/**
	 * Get original file name
	 * */
	public String getOrigFileName() {
		return origFileName;
	}

	/**
	 * Set original file name
	 * */
	public void setOrigFileName(String origFileName) {
		this.origFileName = origFileName;
	}

	/**
	 * Get size of file
	 * */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Set size of file
	 * */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
