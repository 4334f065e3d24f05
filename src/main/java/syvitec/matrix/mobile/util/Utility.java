/*
 * Static helpers for the servlet code: path separator conversion, hex digests of files and texts,
 * a patch zip built from two parallel tables, and the licence check. The check fills a caller's
 * list with appIDs and keeps a static demo flag, which getIsDemoLicense reports until the next
 * check. initLogger must run before a licence is refused, since the logger field is set only
 * there.
 */
package syvitec.matrix.mobile.util;

import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.exception.PostControllerException;
import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.reader.MatrixMobileFileReader;
import syvitec.matrix.mobile.system.license.manager.InvalidLicenseException;
import syvitec.matrix.mobile.system.license.manager.LicenseDecoder;
import syvitec.matrix.mobile.system.license.manager.WebSquareLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utility {
	private static final String TAG = Utility.class.getSimpleName();
	private static WLogger2 logger;
	private static boolean isDemoLicense = false;

	public static void initLogger() {
		logger = WLogger2.getInstance();
	}

	/**
	 * '/' and '\' to the platform's separator, null to "".
	 */
	public static String toPlatform(String path) {
		if (path == null) {
			return "";
		}
		// On Unix "a\b/c" becomes "a/b/c"; on Windows both separators become backslashes.
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static String toUnixFileSystem(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * MD5 hex digest of the file's bytes.
	 */
	public static String makeHash(File file) {
		try {
			// MD5 is required on every Java platform, so the NoSuchAlgorithmException branch only
			// rewraps it; a read failure leaves as UncheckedIOException.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * hex digest of the text with the given MessageDigest algorithm.
	 */
	public static String makeHash(String text, String algorithm) throws NoSuchAlgorithmException {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * writes the patch zip: line i of zipTable ("locationKey,lastModified") is the file under resourceDir,
	 * line i of hashTable ("path,hash") is its entry name.
	 */
	public static void makePatchZip(String zipPath, File resourceDir, String hashTable, String zipTable) throws IOException {
		String[] hashLines = hashTable.split("\n");
		String[] zipLines = zipTable.split("\n");
		File tempFile = new File(zipPath + ".tmp");
		// Line i of both tables must describe the same file: the entry name comes from the hash
		// table, the bytes from the zip table's location. For "app/a.js,12" in both,
		// resourceDir/app/a.js is stored as entry app/a.js. Only the last comma splits off the
		// second field.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tempFile))) {
			for (int i = 0; i < zipLines.length; i++) {
				zos.putNextEntry(new ZipEntry(hashLines[i].substring(0, hashLines[i].lastIndexOf(','))));
				Files.copy(new File(resourceDir, zipLines[i].substring(0, zipLines[i].lastIndexOf(','))).toPath(), zos);
				zos.closeEntry();
			}
		}
		// The zip is written under a .tmp name and moved in one step, so a reader of zipPath never
		// sees a half-written file.
		Files.move(tempFile.toPath(), new File(zipPath).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	public static String getErrorMessage(PostControllerException pe) {
		return pe.getMessage();
	}

	public static void checkMatrixMobileLicense(Vector<String> appIDList) throws PostControllerException {
		checkMatrixMobileLicense(MatrixMobileFileReader.readLicenseFileList(), appIDList);
	}

	/**
	 * decodes each licence text, fills appIDList with the licensed appIDs and sets the demo flag.
	 */
	public static void checkMatrixMobileLicense(Vector licenseTextList, Vector<String> appIDList) throws PostControllerException {
		// List and flag are reset first, so they reflect only this call; an empty licence list
		// leaves the list empty and the flag false. The first invalid text throws, with earlier
		// licences' appIDs already added.
		appIDList.clear();
		isDemoLicense = false;
		for (Object licenseText : licenseTextList) {
			try {
				WebSquareLicense license = LicenseDecoder.decode((String) licenseText);
				appIDList.addAll(Arrays.asList(license.getAppIDs()));
				isDemoLicense |= Constant.LICENSE_TYPE_DEMO.equals(license.getIsDemo());
			} catch (InvalidLicenseException e) {
				logger.license("Invalid Matrix Mobile license. (" + e.getMessage() + ")");
				throw new PostControllerException(TAG, "Invalid Matrix Mobile license.");
			}
		}
	}

	public static boolean getIsDemoLicense() {
		return isDemoLicense;
	}
}
