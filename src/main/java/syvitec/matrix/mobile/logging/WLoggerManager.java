/*
 * Turns the logger settings file into a WLoggerConfig and supplies the file system and date
 * helpers that WLogger2 needs. getLogProperties reads <home>/config/matrixLog.properties. If that
 * fails, it asks a resource class named by the MATRIX_MOBILE_READER system property for the text.
 * getLoggerConfig then fills each setting from those properties or from the WLoggerConstants
 * default, normalizing path, level and retention unit. The remaining methods create the log
 * directory, supply the date stamp for daily files and convert the retention unit to milliseconds.
 */
package syvitec.matrix.mobile.logging;

import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.reader.ResourceType;
import syvitec.matrix.mobile.system.MatrixMobileAbstractResource;
import syvitec.matrix.mobile.util.ClassUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class WLoggerManager {

    /**
     * read log properties file from matrix mobile home
     *
     * @param matrixMobileHome String
     * @return Properties
     */
    protected Properties getLogProperties(String matrixMobileHome) {
        
        FileInputStream fis = null;
        // Returned even when both sources fail, in which case it is empty and getLoggerConfig
        // falls back to every default.
        Properties logProperty = new Properties();

        try {

            String logPath = matrixMobileHome + WLoggerConstants.PROPERTY_PATH;

            fis = new FileInputStream(logPath + File.separator + WLoggerConstants.PROPERTY_FILE_NAME);
            logProperty.load(fis);

        } catch (IOException ie) {
        	
        	// fall back to the reader class named by the MATRIX_MOBILE_READER system property
        	String reader = System.getProperty(Constant.MATRIX_MOBILE_READER);
        	// Without a reader class, the original IOException is reported and the properties stay
        	// empty.
        	if (reader == null || reader.equals("")) {
                System.err.println("---- make properties directory or " + WLoggerConstants.PROPERTY_FILE_NAME + " file in matrix_mobile_home.");
                ie.printStackTrace();
            } else {
            	try {
            		try (ByteArrayInputStream bis = getResourceFromClassPath(reader)) {
            			logProperty.load(bis);
            		}
            	} catch (Exception e) {
            		System.err.println("---- failed to read " + WLoggerConstants.PROPERTY_FILE_NAME + " file. (" + e.getMessage() + ")");
            		e.printStackTrace();
            	}
            }
            
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ie) { }
        }

        return logProperty;
    }
    
    /**
     * read log properties content from the given reader class.
     *
     * @param reader String
     * @return ByteArrayInputStream
     * @throws Exception Exception
     */
	private ByteArrayInputStream getResourceFromClassPath(String reader) throws Exception {

		// The class is instantiated through its no-argument constructor and must extend
		// MatrixMobileAbstractResource; otherwise the cast fails and getLogProperties reports the
		// exception.
		Class c = ClassUtil.get(reader);
		MatrixMobileAbstractResource resImpl = (MatrixMobileAbstractResource) c.newInstance();

		// Only the first array element is read. Its bytes come from the platform default charset,
		// and Properties.load(InputStream) reads them as ISO-8859-1.
		String logProperties = resImpl.getResource(ResourceType.LOG_PROPERTIES)[0];
		return new ByteArrayInputStream(logProperties.getBytes());
	}

    /**
     * make WLoggerConfig contains matrix mobile logger properties.
	 * @param property    Properties
     * @param matrixMobileHome String
     * @return WLoggerConfig
     */
    protected WLoggerConfig getLoggerConfig(Properties property, String matrixMobileHome) {

        WLoggerConfig config = new WLoggerConfig();

        // The path goes through getRealLogPath, so a leading %h and a trailing separator are
        // handled before any file is opened.
        config.setLogPath(getRealLogPath(property.getProperty(WLoggerConstants.LOG_PATH_KEY, WLoggerConstants.DEFAULT_LOG_PATH), matrixMobileHome));
        config.setMode(property.getProperty(WLoggerConstants.MODE_KEY, WLoggerConstants.DEFAULT_MODE));
        config.setFormat(property.getProperty(WLoggerConstants.FORMAT_KEY, WLoggerConstants.DEFAULT_FORMAT));
        config.setRetentionType(getRetentionType(property.getProperty(WLoggerConstants.RETENTION_TYPE_KEY, WLoggerConstants.DEFAULT_RETENTION_TYPE)));
        // A present but non-numeric period makes Long.parseLong throw NumberFormatException, and
        // that exception propagates into the WLogger2 constructor.
        config.setRetentionPeriod(Long.parseLong(property.getProperty(WLoggerConstants.RETENTION_PERIOD_KEY, WLoggerConstants.DEFAULT_RETENTION_PERIOD)));
        config.setEncoding(property.getProperty(WLoggerConstants.ENCODING_KEY, WLoggerConstants.DEFAULT_ENCODING));
        config.setLevel(getLogLevel(property.getProperty(WLoggerConstants.LEVEL_KEY, WLoggerConstants.DEFAULT_LEVEL)));

        return config;
    }

	private Level getLogLevel(String level) {

		Level loggingLevel;

		// Matching ignores case; any unrecognized name selects ALL rather than failing.
		switch (level.toLowerCase()) {
			case "all":
				loggingLevel = Level.ALL;
				break;
			case "fine":
				loggingLevel = Level.FINE;
				break;
			case "finer":
				loggingLevel = Level.FINER;
				break;
			case "finest":
				loggingLevel = Level.FINEST;
				break;
			case "config":
				loggingLevel = Level.CONFIG;
				break;
			case "info":
				loggingLevel = Level.INFO;
				break;
			case "warning":
				loggingLevel = Level.WARNING;
				break;
			case "severe":
				loggingLevel = Level.SEVERE;
				break;
			case "off":
				loggingLevel = Level.OFF;
				break;
			default:
				loggingLevel = Level.ALL;
				break;
		}

		return loggingLevel;
	}

    /**
     * calculate retention period.
     *
     * @param config WLoggerConfig
     * @return long type milliseconds
     */
    protected long getRetentionPeriod(WLoggerConfig config) {

        long period;

        // Returns the milliseconds in one unit, not the whole window, and the caller multiplies by
        // the configured period: HOURS gives 3,600,000, MINUTES 60,000, and DAYS or anything else
        // 86,400,000.
        if (TimeUnit.HOURS == config.getRetentionType()) {
            period = 1000 * 60 * 60;
        } else if (TimeUnit.MINUTES == config.getRetentionType()) {
            period = 1000 * 60;
        } else {
            period = 1000 * 60 * 60 * 24;
        }

        return period;
    }

    /**
     * replace '%h' magic word to matrixMobileHome path
     *
     * @param propertyLogPath String
     * @param matrixMobileHome String
     * @return log file path
     */
    private String getRealLogPath(String propertyLogPath, String matrixMobileHome) {

        String realLogPath;
        String magic = "%h";

        // Only a leading %h is replaced. Example: with home /opt/mm, %h/logs/ becomes
        // /opt/mm/logs/, and then /opt/mm/logs once the single trailing separator is cut.
        if (propertyLogPath.startsWith(magic)) {
            int position = propertyLogPath.indexOf(magic) + 2;
            realLogPath = matrixMobileHome + propertyLogPath.substring(position);
        } else {
            realLogPath = propertyLogPath;
        }

        if (realLogPath.endsWith(File.separator)) {
            realLogPath = realLogPath.substring(0, realLogPath.length() - 1);
        }

        return realLogPath;
    }

    /**
     * get TimeUnit about retention type (days | hours | minutes). default is days
     *
     * @param type String
     * @return TimeUnit
     */
    private TimeUnit getRetentionType(String type) {

        TimeUnit unit;

        // Unknown values fall back to DAYS, which matches the else branch of getRetentionPeriod.
        switch (type.toLowerCase()) {
            case "days":
                unit = TimeUnit.DAYS;
                break;
            case "hours":
                unit = TimeUnit.HOURS;
                break;
            case "minutes":
                unit = TimeUnit.MINUTES;
                break;
            default:
                unit = TimeUnit.DAYS;
                break;
        }

        return unit;
    }

    /**
     * make log directory.
     *
     * @param logPath String
     */
    protected void makeLogDirectory(String logPath) {

        File dir = new File(logPath);

        // mkdirs also creates missing parents; if it cannot create the directory, the error shows
        // up when initialize opens the log file.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * make current date (format = yyyyMMdd)
     * @return current date
     */
    protected String getCurrentDate() {

        // A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
        // between log calls and the scheduler thread; the default time zone decides when the stamp
        // changes.
        Date date = new Date();
        String format = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(date);
    }
}
