package syvitec.matrix.mobile.constant;

public class MatrixMobileServletMethod {

	/**
	 * Names passed in the METHOD parameter to pick a servlet operation.
	 */
	public static final String METHOD_MATRIX_MOBILE_CONFIG					= "matrix-mobile-config";
	public static final String METHOD_MATRIX_MOBILE_CONFIG_UPDATE			= "matrix-mobile-config-update";
	public static final String METHOD_LICENSE								= "license";
	public static final String METHOD_REFRESH_UPDATE							= "refreshupdate";
	public static final String METHOD_REFRESH_ZIP_STREAM						= "refreshzipstream";

	/** server application id for check all */
	public static final String REAL_APPID											= "realAppID";
	/** server application id for check all */
	public static final String APPID											= "appID";
	/** matrix mobile servlet invoke method name for check all */
	public static final String METHOD											= "method";
	/** server application content hash value, check all */
	public static final String ZIPHASH											= "ziphash";
	/** matrix mobile servlet invoke check all method */
	public static final String METHOD_MATRIX_MOBILE_CHECK_ALL				= "matrix-mobile-check-all";

}
