package com.iflytek.seclib.file;

import com.iflytek.seclib.common.CryptoUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * This utility class supports functions handling filename, file format and path for Web application
 * */
public class FileHelper {

	// Log
	private static Logger logger = Logger.getLogger(FileHelper.class);

	// Error message
	private static final String NOT_MULTIPART_CONTENT = "Content Type is incorrect, should be multipart content";
	private static final String NOTFOUND_UPLOAD_DATA = "No upload data found";
	private static final String PARSE_REQUEST_ERROR = "Parse request error";
	private static final String OP_FAILED = "Upload file(s) failed";
	
	/**
	 * Parse HTTP request and save uploaded files into specific directory
	 * */
	public static FileUploadState upload(HttpServletRequest request, FileUploadConfig config, String savePath) {
		// Check if request is multipart content
		if(!ServletFileUpload.isMultipartContent(request)) {
			// Checked before any parsing, so a non-multipart request never reaches the size
			// limits.
			return new FileUploadState(NOT_MULTIPART_CONTENT);
		}
		// Parse request to get uploaded file information
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// A single file over this limit makes parseRequest throw, which fails the whole request.
		// The check inside the loop is a second guard.
		upload.setFileSizeMax(config.getFileMaxSize());
		upload.setSizeMax(config.getTotalMaxSize());
		// Only whether this header is present matters; its value is not read.
		boolean isAjaxUpload = (request.getHeader("X-Requested-With") != null);
		if(isAjaxUpload) {
			// Handle upload through Ajax method
			upload.setHeaderEncoding("UTF-8");
		}
		List<FileItem> itemList = null;
		try {
			// Size-limit breaches arrive here as FileUploadException subclasses.
			itemList = upload.parseRequest(request);
		} catch (FileUploadException e) {
			logger.error("Met exception when parse request to get uploaded file data", e);
			return new FileUploadState(PARSE_REQUEST_ERROR + ", " + e.getMessage());
		}
		if(itemList.size() <= 0) {
			// No uploaded file data was found
			logger.debug("No upload file data found in request");
			return new FileUploadState(NOTFOUND_UPLOAD_DATA);
		}
		// Iterate each file item
		Iterator<FileItem> itemIterator = itemList.iterator();
		FileItem fileItem = null;
		List<FileUploadInfo> successFileList = new ArrayList<>();
		List<FileUploadInfo> failFileList = new ArrayList<>();
		while(itemIterator.hasNext()) {
			fileItem = itemIterator.next();
			if(fileItem.isFormField()) {
				// No file but normal form element
				logger.warn("It is not file form but normal form");
				continue;
			}
			String originalFileName = fileItem.getName();
			long fileSize = fileItem.getSize();
			// Both parts must hold. An empty name with content, or a name with zero bytes, is
			// still processed.
			if("".equals(originalFileName) && fileSize <= 0) {
				// If file name is empty and its size is zero, it is not really uploaded
				logger.debug("This item is empty");
				continue;
			}
			logger.debug("Original name of uploaded file is " + originalFileName + ", size is " + fileSize);
			FileUploadInfo fileInfo = new FileUploadInfo(originalFileName, fileSize);
			// If the single file is too large
			if(fileSize > config.getFileMaxSize()) {
				logger.debug("The file is too big");
				failFileList.add(fileInfo);
				continue;
			}
			// Check if suffix of uploaded file is allowed
			if(!isValidSuffix(originalFileName, config.getAllowedFileSuffix())) {
				logger.debug("The suffix of uploaded file is not allowed");
				failFileList.add(fileInfo);
				continue;
			}
			// The two strings are joined as they are. Root "/data/up" with savePath "img/" gives
			// "/data/upimg/", which the containment check rejects.
			String targetPath = config.getRootPath() + savePath;
			// This result does not depend on the item, so a bad savePath fails every file in the
			// request.
			if(!isTargetPathSafe(targetPath, config.getRootPath())) {
				// The save path is out of root directory
				logger.debug("The save path " + savePath + " is invalid");
				failFileList.add(fileInfo);
				continue;
			}
			File tempTargetPath = new File(targetPath);
			if(!tempTargetPath.exists()) {
				tempTargetPath.mkdirs();
			}
			// Regenerate filename to increase safety
			String targetFileName = targetPath + getSafeFileName(originalFileName);
			logger.debug("Target file name is " + targetFileName);
			// Try to save file into specific directory
			try {
				// A write failure marks only this file as failed; the loop goes on to the next
				// item.
				fileItem.write(new File(targetFileName));
				successFileList.add(fileInfo);
				logger.debug("File " + originalFileName + " is uploaded successfully");
			} catch (Exception e) {
				logger.error("Met exception when upload file " + originalFileName, e);
				failFileList.add(fileInfo);
			}
		}
		// When all uploaded files failed
		if(successFileList.size() <= 0 && failFileList.size() > 0) {
			logger.debug("No file uploaded successfully");
			return new FileUploadState(OP_FAILED);
		}
		logger.debug(successFileList.size() + " file(s) were uploaded successfully, " +
				"and " + failFileList.size() + " file(s) were uploaded failed");
		return new FileUploadState(successFileList, failFileList);
	}

	/**
	 * Get the file format from file name
	 * */
	public static String getSuffixByFilename(String fileName) {
		// Uses the last dot: "a.tar.gz" gives ".gz", "name." gives ".", and ".bashrc" gives the
		// whole name.
		int idx = fileName.lastIndexOf(".");
		if(idx < 0) {
			// No suffix found
			return null;
		}
		// Return the string from last . and convert to lower case
		return fileName.substring(idx).toLowerCase();
	}

	/**
	 * Check if suffix of file is one of preset formats
	 * */
	public static boolean isValidSuffix(String fileName, List<String> allowedSuffix) {
		String suffix = getSuffixByFilename(fileName);
		// A name with no dot gives null, which matches only if the list holds a null entry.
		return allowedSuffix.contains(suffix);
	}

	/**
	 * Check if the target path is inside root directory
	 * */
	public static boolean isTargetPathSafe(String targetPath, String rootPath) {
		File tempTargetPath = new File(targetPath);
		File tempRootPath = new File(rootPath);
		try {
			// Canonical form resolves ".." and symbolic links before the comparison.
			String canonicalTarget = tempTargetPath.getCanonicalPath();
			String canonicalRoot = tempRootPath.getCanonicalPath();
			// Compare whole path segments so that a sibling directory sharing the prefix is rejected
			String rootPrefix = canonicalRoot.endsWith(File.separator) ? canonicalRoot : canonicalRoot + File.separator;
			// With root "/data/up", "/data/up" and "/data/up/x" pass and "/data/upload" fails.
			if(canonicalTarget.equals(canonicalRoot) || canonicalTarget.startsWith(rootPrefix)) {
				return true;
			}
		} catch (IOException e) {
			// If the paths cannot be resolved, the path counts as outside the root.
			logger.error("Met exception when check path", e);
		}
		return false;
	}
	
	/**
	 * Generate safe file name
	 * */
	public static String getSafeFileName(String originalFileName) {
		// Use SHA-2 digest to remove insecure characters
		try {
			return CryptoUtil.sha2(originalFileName);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Met exception when generate safe file name", e);
			// Callers receive null when the digest is unavailable.
			return null;
		}
	}
	
	/**
	 * Regenerate image file to remove potentially malicious code
	 * */
	public static boolean regenerateImage(File sourceImage) {
		// The image is rewritten in place, replacing the source file.
		return regenerateImage(sourceImage, sourceImage);
	}

	/**
	 * Regenerate image to remove potentially malicious code, and save it to target image file
	 * */
	public static boolean regenerateImage(File sourceImage, File targetImage) {
		// If source image does not exist
		if(!sourceImage.exists()) {
			logger.error("The file" + sourceImage.getAbsolutePath() + " does not exist");
			return false;
		}
		String fileName = sourceImage.getName();
		String suffix = getSuffixByFilename(fileName);
		// The suffix becomes the ImageIO format name with its dot removed, e.g. "photo.PNG" gives
		// "png".
		if(suffix == null) {
			logger.error("Cannot determine image type from suffix since no suffix found");
			return false;
		}
		// Write content of image into target file
		try {
			// read returns null when no reader fits. write then throws, and the catch below
			// returns false.
			BufferedImage image = ImageIO.read(sourceImage);
			ImageIO.write(image, suffix.substring(1), targetImage);
			return true;
		} catch (Exception e) {
			logger.error("Met exception when regenerating image", e);
		}
		return false;
	}
}
