package com.iflytek.seclib.file;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * This class defines the states of uploaded files
 * */
public class FileUploadState {
	// The state of file upload
	private boolean success;
	// Error message
	private String errorMsg;
	// Files which were successfully uploaded
	private List<FileUploadInfo> successFileList;
	// Files which were failed to upload
	private List<FileUploadInfo> failFileList;
	
	/**
	 * Constructor for failed scenario
	 * */
	public FileUploadState(String errorMsg) {
		// In this state both file lists stay null; only errorMsg is set.
		this.success = false;
		this.errorMsg = errorMsg;
	}

	/**
	 * Constructor for success scenario
	 * */
	public FileUploadState(List<FileUploadInfo> successFileList, List<FileUploadInfo> failFileList) {
		// Success means at least one file was saved or none failed; failFileList may still hold
		// entries.
		this.success = true;
		this.successFileList = successFileList;
		this.failFileList = failFileList;
	}
	
	/**
	 * Get upload state
	 * */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Get error message
	 * */
	public String getErrorMsg() {
		return errorMsg;
	}
	
	/**
	 * Get successful upload file list
	 * */
	public List<FileUploadInfo> getSuccessFileList() {
		return successFileList;
	}

	/**
	 * Get failed upload file list
	 * */
	public List<FileUploadInfo> getFailFileList() {
		return failFileList;
	}

	/**
	 * Return in JSON format
	 * */
	public String toJSONString() {
		// fastjson builds the JSON from the getters, so null lists and a null errorMsg follow its
		// null handling.
		return JSONObject.toJSON(this).toString();
	}
}
