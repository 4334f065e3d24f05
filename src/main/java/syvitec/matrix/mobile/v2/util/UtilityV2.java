/*
 * Passes each call on to Utility, so both servlet versions share one logger, one demo flag and one
 * licence loop; only the source of the licence texts differs.
 */
package syvitec.matrix.mobile.v2.util;

import syvitec.matrix.mobile.exception.PostControllerException;
import syvitec.matrix.mobile.util.Utility;
import syvitec.matrix.mobile.v2.reader.MatrixMobileFileReaderV2;

import java.util.Vector;

/**
 * the v2 classes' Utility: the licence texts come from MatrixMobileFileReaderV2.
 */
public class UtilityV2 {

	public static void initLogger() {
		Utility.initLogger();
	}

	public static String toPlatform(String path) {
		return Utility.toPlatform(path);
	}

	public static String getErrorMessage(PostControllerException pe) {
		return Utility.getErrorMessage(pe);
	}

	public static void checkMatrixMobileLicense(Vector<String> appIDList) throws PostControllerException {
		// Licence texts come from the V2 reader, then go through Utility's loop.
		Utility.checkMatrixMobileLicense(MatrixMobileFileReaderV2.readLicenseFileList(), appIDList);
	}

	public static boolean getIsDemoLicense() {
		return Utility.getIsDemoLicense();
	}
}
