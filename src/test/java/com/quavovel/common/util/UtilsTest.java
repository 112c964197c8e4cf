/*
 * Checks the checksum and file helpers of Utils and Zipper.unzip, working in a JUnit temporary
 * folder that is removed after each test.
 */
package com.quavovel.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksumsAreTheLowercaseHexMd5ThatVersionXmlCarries() throws Exception {
		File f = tmp.newFile("hello.txt");
		Utils.writeFile(f, "hello peer\n");
		// as `md5sum hello.txt` prints it
		assertEquals("8a8ad8daeedf62b2608a5ebe78bdbc71", Utils.getCheckSum(f));
		// The string form must give the same digest as the file holding the same bytes.
		assertEquals("8a8ad8daeedf62b2608a5ebe78bdbc71", Utils.getCheckSum("hello peer\n", "md5"));
		// A missing file gives null rather than an exception.
		assertNull(Utils.getCheckSum(new File(tmp.getRoot(), "missing")));
		// RFC 2617's example H(A1)
		assertEquals("939e7578ed9e3c518a452acee763bce9", Utils.computeMD5("Mufasa:testrealm@host.com:Circle Of Life"));
	}

	@Test
	public void aZipWithoutFolderEntriesUnpacksIntoItsFolders() throws Exception {
		File zip = tmp.newFile("files.zip");
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
		// Only the file entry is written, with no entry for dir/, so unzip has to create the
		// parent folder itself.
		out.putNextEntry(new java.util.zip.ZipEntry("dir/a.txt"));
		out.write("a".getBytes());
		out.close();
		Zipper.unzip(zip, tmp.getRoot(), null);
		assertEquals("a", Utils.readFile(new File(tmp.getRoot(), "dir/a.txt").getPath()));
	}
}
