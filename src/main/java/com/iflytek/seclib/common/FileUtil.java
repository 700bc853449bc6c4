/*
 * Reads a whole file into a string and reports whether a file exists and when it was last
 * modified. Read failures are logged and rethrown as unchecked exceptions, and closing errors are
 * only logged.
 */
package com.iflytek.seclib.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

import org.apache.log4j.Logger;

public class FileUtil {

	private static Logger logger = Logger.getLogger(FileUtil.class);

	public static String loadFile(String file) {
		return loadFile(new File(file));
	}
	
	/**
	 * Load a file to a string.
	 */
	public static String loadFile(File file) {
		InputStream ins = null;
		InputStreamReader reader = null;
		try {
			ins = new FileInputStream(file);
			// No charset is given, so the reader decodes with the platform default.
			reader = new InputStreamReader(ins);
			char[] tempChars = new char[1024];
			int readLen = 0;
			StringBuffer sb = new StringBuffer();
			while ((readLen = reader.read(tempChars)) != -1) {
				// A short read appends only the filled part of the buffer, and a full read appends
				// the whole buffer. Example: 1500 characters may arrive as a read of 1024 and then
				// one of 476.
				if (readLen < tempChars.length) {
					sb.append(CharBuffer.wrap(tempChars, 0, readLen));
				} else {
					sb.append(tempChars);
				}
			}
			return sb.toString();
		} catch (Exception e) {
			logger.error("Load file " + file + " failed", e);
			// Any failure, including a missing file, becomes a RuntimeException that carries the
			// original cause.
			throw new RuntimeException("Load file " + file + "failed."
					, e);
		} finally {
			// Errors while closing are only logged, so they never replace the returned string or
			// the exception already being thrown.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					logger.error("Failed to close input stream", e);
				}
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("Failed to close reader", e);
				}
			}
		}
	}

	public static boolean isFileExist(String filePath) {
		return (new File(filePath)).exists();
	}

	public static long getLastModifiedTime(String filePath) {
		File file = new File(filePath);
		long lastModifiedTime = file.lastModified();
		// File.lastModified returns 0 when the file does not exist or an I/O error occurs, so zero
		// is treated as failure.
		if (lastModifiedTime == 0) {
			throw new RuntimeException(" Failed to get lastmodifiedtime of file " + filePath
					+ ", either it does not exist or met IO error");
		}
		return lastModifiedTime;
	}
}
