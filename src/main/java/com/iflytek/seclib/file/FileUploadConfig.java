package com.iflytek.seclib.file;

import java.util.Arrays;
import java.util.List;

/**
 * Upload settings passed to FileHelper.upload; the fields are set only by the constructors and
 * have no setters.
 */
public class FileUploadConfig {
	// Preset root path of uploaded files
	private String rootPath;
	// Preset maximum size of single file
	private long fileMaxSize;
	// Preset maximum total size of files in request
	private long totalMaxSize = -1L;
	// Preset allowed file suffixes
	private List<String> allowedFileSuffix = null;
	
	/**
	 * Constructor
	 * */
	public FileUploadConfig(String rootPath, long fileMaxSize, String[] allowedFileSuffix) {
		this.rootPath = rootPath;
		this.fileMaxSize = fileMaxSize;
		// The list is a fixed-size view over the caller's array. Entries are matched against
		// getSuffixByFilename, so they need the leading dot and lower case, e.g. ".jpg".
		this.allowedFileSuffix = Arrays.asList(allowedFileSuffix);
	}

	/**
	 * Constructor
	 * */
	public FileUploadConfig(String rootPath, long fileMaxSize, long totalMaxSize, String[] allowedFileSuffix) {
		this.rootPath = rootPath;
		this.fileMaxSize = fileMaxSize;
		this.totalMaxSize = totalMaxSize;
		this.allowedFileSuffix = Arrays.asList(allowedFileSuffix);
	}

	/**
	 * Get root path of uploaded files
	 * */
	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Get allowed file suffixes
	 * */
	public List<String> getAllowedFileSuffix() {
		return allowedFileSuffix;
	}

	/**
	 * Get file max size
	 * */
	public long getFileMaxSize() {
		return fileMaxSize;
	}

	/**
	 * Get total max size of files in single request
	 * */
	public long getTotalMaxSize() {
		return totalMaxSize;
	}	
}
