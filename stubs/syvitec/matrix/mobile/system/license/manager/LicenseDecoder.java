/*
 * Stand-in for the maker's licence decoder, which can't be had here.
 * It decodes nothing: every licence text is refused, so the licence check stays in force.
 */
package syvitec.matrix.mobile.system.license.manager;

public class LicenseDecoder {

	public static WebSquareLicense decode(String licenseText) throws InvalidLicenseException {
		throw new InvalidLicenseException("no licence decoder in this build, licence refused.");
	}
}
