package syvitec.matrix.mobile.reader;

/**
 * resources that a MATRIX_MOBILE_READER class hands out.
 */
public enum ResourceType {
	/** the yaml texts of the applications */
	CONFIG,
	/** the text of matrixLog.properties */
	LOG_PROPERTIES
}
