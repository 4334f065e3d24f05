package syvitec.matrix.mobile.constant;

/**
 * Shared string constants; each value is compared as literal text, so changing a value changes the
 * text that must match it.
 */
public class Constant {
	/** matrix mobile version, "1.3.7.0" */
	public static final String MATRIX_MOBILE_VERSION = "1.3.7.0";
    /** matrix mobile home directory */
    public static final String MATRIX_MOBILE_HOME = "MATRIX_MOBILE_HOME";
    /** matrix mobile config reader */
    public static final String MATRIX_MOBILE_READER = "MATRIX_MOBILE_READER";

    /**
     * response key <br>
     * responseCode: refresh response code
     * errorMessage: refresh error message
     */
    public static final String RESPONSE_KEY_EROR_CODE = "responseCode";
    public static final String RESPONSE_KEY_EROR_MESSAGE = "errorMessage";

    /**
     * license type key and values <br>
     * demo <br>
     * real
     */
    public static final String LICENSE_KEY_TYPE = "type";
    /**
     * Values for the LICENSE_KEY_TYPE entry.
     */
    public static final String LICENSE_TYPE_DEMO = "demo";
    public static final String LICENSE_TYPE_REAL = "real";
}
