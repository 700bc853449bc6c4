/*
 * Checks FileHelper.regenerateImage against images written with ImageIO in a temporary folder.
 * Size and pixel data must survive the rewrite, and missing or unreadable files must give false.
 */
package com.iflytek.seclib.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void regenerateImageRewritesThroughImageIO() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// One red pixel at (1, 1) shows that pixel data survives. The mask on the read-back value
		// drops alpha.
		image.setRGB(1, 1, 0xFF0000);
		// The upper-case suffix shows that the extension is matched regardless of case.
		File source = tmp.newFile("pic.PNG");
		ImageIO.write(image, "png", source);
		File target = new File(tmp.getRoot(), "out.png");
		assertTrue(FileHelper.regenerateImage(source, target));
		BufferedImage copy = ImageIO.read(target);
		assertEquals(3, copy.getWidth());
		assertEquals(0xFF0000, copy.getRGB(1, 1) & 0xFFFFFF);
		// The single-argument overload also succeeds on the same source file.
		assertTrue(FileHelper.regenerateImage(source));
	}

	@Test
	public void regenerateImageRefusesMissingOrUnreadableFiles() throws Exception {
		assertFalse(FileHelper.regenerateImage(new File(tmp.getRoot(), "missing.png")));
		// A file without a suffix and a zero-byte .png both give false rather than throwing.
		assertFalse(FileHelper.regenerateImage(tmp.newFile("nosuffix")));
		assertFalse(FileHelper.regenerateImage(tmp.newFile("empty.png")));
	}
}
