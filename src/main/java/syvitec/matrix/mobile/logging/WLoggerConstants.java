/*
 * Names the properties file and its keys, and gives the fallback values used when a key is absent.
 */
package syvitec.matrix.mobile.logging;

import java.io.File;

public class WLoggerConstants {

    protected static final String PROPERTY_FILE_NAME = "matrixLog.properties";
    /**
     * Appended to the home path, so the file is read from <home>/config/matrixLog.properties.
     */
    protected static final String PROPERTY_PATH = File.separator + "config";
    /**
     * The %s is filled with the yyyyMMdd stamp, which gives one file per day.
     */
    protected static final String LOG_FILE_NAME = "matrix_mobile.%s.log";

    protected static final String LOG_PATH_KEY = "matrix.logger.path";
    protected static final String MODE_KEY = "matrix.logger.mode";
    protected static final String FORMAT_KEY = "matrix.logger.format";
    protected static final String RETENTION_TYPE_KEY = "matrix.logger.retention.type";
    protected static final String RETENTION_PERIOD_KEY = "matrix.logger.retention.period";
    protected static final String LEVEL_KEY = "matrix.logger.level";
    protected static final String ENCODING_KEY = "matrix.logger.encoding";

    /**
     * Does not start with %h, so getRealLogPath leaves it unchanged and the default is a
     * root-level logs directory rather than one under the home.
     */
    protected static final String DEFAULT_LOG_PATH = File.separator + "logs";
    protected static final String DEFAULT_MODE = "DEFAULT";
    protected static final String DEFAULT_FORMAT = "[%1$tF %1$tT] [%3$s] %5$s%6$s%n";
    protected static final String DEFAULT_RETENTION_TYPE = "DAYS";
    protected static final String DEFAULT_RETENTION_PERIOD = "90";
    protected static final String DEFAULT_ENCODING = "UTF-8";
    protected static final String DEFAULT_LEVEL = "ALL";

}
