/*
 * Posts hand-built multipart bodies to the example application's /upload and compares its JSON
 * answers literally. Accepted files are then read back from ExampleServlet.UPLOAD_ROOT.
 */
package com.iflytek.seclib.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.seclib.common.CryptoUtil;
import com.iflytek.seclib.example.Browser;
import com.iflytek.seclib.example.ExampleServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * SecLib.file.upload behind the example application's /upload (.png and .txt, 1 KiB a file)
 */
public class FileUploadTest {

	private static final String BOUNDARY = "----seclibtest";

	/**
	 * The body has a text field "note" followed by the file part. Parts use CRLF line ends, and
	 * the closing boundary carries a trailing "--".
	 */
	private static Browser upload(String fileName, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return new Browser().send("POST", Browser.root() + "/upload", "multipart/form-data; boundary=" + BOUNDARY,
				body.toByteArray());
	}

	@Test
	public void allowedFileIsStoredUnderItsSha256Name() throws Exception {
		byte[] content = "seclib upload test".getBytes(StandardCharsets.UTF_8);
		Browser b = upload("notes.txt", content);
		// fileSize 18 is the byte count of the content. The keys appear in a fixed order, so the
		// whole string can be compared.
		assertEquals("{\"failFileList\":[],\"success\":true,\"successFileList\":[{\"fileSize\":18,\"origFileName\":\"notes.txt\"}]}", b.body);
		// The stored name is the SHA-256 hex of the original file name, not of its content.
		File stored = new File(ExampleServlet.UPLOAD_ROOT, CryptoUtil.sha2("notes.txt"));
		assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void refusedUploads() throws Exception {
		// A suffix outside .png and .txt gives only the general failure message.
		assertEquals("{\"success\":false,\"errorMsg\":\"Upload file(s) failed\"}", upload("run.exe", new byte[] { 1 }).body);
		// 2000 bytes exceed the 1024-byte per-file limit. That error appears while the request is
		// parsed, so only the message prefix is fixed.
		String tooBig = upload("big.png", new byte[2000]).body;
		assertTrue(tooBig, tooBig.startsWith("{\"success\":false,\"errorMsg\":\"Parse request error, "));
		// A form-urlencoded POST is refused before any parsing.
		assertEquals("{\"success\":false,\"errorMsg\":\"Content Type is incorrect, should be multipart content\"}",
				new Browser().post("/upload", "file=x").body);
	}
}
