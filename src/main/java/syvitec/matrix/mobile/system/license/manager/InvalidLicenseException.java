/*
 * Checked exception built from either a message or a wrapped cause, with a fixed serialVersionUID
 * for serialization.
 */
package syvitec.matrix.mobile.system.license.manager;

public class InvalidLicenseException extends Exception  {
	private static final long serialVersionUID = -5493973796621070554L;

		public InvalidLicenseException(String message) {
			super(message);
		}
		
		public InvalidLicenseException(Exception ex) {
			super(ex);
		}
}
