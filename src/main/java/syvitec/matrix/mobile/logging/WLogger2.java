/*
 * Routes the program's log messages either to a daily log file through java.util.logging or, when
 * the configured mode is not DEFAULT, straight to standard output or error. The single instance is
 * built lazily by getInstance. Its constructor reads the settings through WLoggerManager from
 * matrixMobileHome, so that static field must be set before the first call. In file mode,
 * initialize attaches a WLoggerHandler for a file named after today's date. Every logging call
 * then first runs checkValidDate, which rebuilds the handler when the day changes or the file is
 * gone, and a shared background job removes log files older than the retention window.
 */
package syvitec.matrix.mobile.logging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger component <br>
 * default settings
 */
public class WLogger2 {

    /**
     * Named logger obtained through Logger.getLogger; initialize turns off parent handlers so
     * records reach only the file handler attached here.
     */
    Logger logger = Logger.getLogger("matrix.mobile.logger");

    /** matrix mobile home directory */
    public static String matrixMobileHome;

    private static WLogger2 instance = null;
    private static WLoggerHandler logHandler;
    /**
     * Holds the yyyyMMdd stamp from getCurrentDate for the file now open; checkValidDate compares
     * it with today's stamp to decide when to roll over to a new file.
     */
    private static String savedDate = "";

    private final WLoggerManager loggerManager = new WLoggerManager();

    private WLoggerConfig loggerConfig;
    private File logFile;

    public WLogger2() {

        // Settings are resolved once here, so a later change to matrixMobileHome or to the
        // properties file does not affect this instance.
        Properties logProperty = loggerManager.getLogProperties(matrixMobileHome);
        loggerConfig = loggerManager.getLoggerConfig(logProperty, matrixMobileHome);

        System.out.println("[Matrix Mobile] loggerConfig = " + loggerConfig.toString());

        // Only file mode opens a handler and starts the cleanup job; in console mode no directory
        // or log file is created.
        if (useLogger()) {
            initialize();
            registerScheduleJob();
        }
    }

    /**
     * get WLogger2 instance
     *
     * @return WLogger2
     */
    public static synchronized WLogger2 getInstance() {

        // Synchronized lazy creation, so concurrent first callers share one instance and one
        // handler.
        if (instance == null) {
            instance = new WLogger2();
        }

        return instance;
    }

    private void initialize() {

        // The stamp is taken before the file name is built, so the name and savedDate agree.
        savedDate = loggerManager.getCurrentDate();

        try {
            // Flush, close and detach the previous handler before opening a new one, so buffered
            // records reach the old day's file and the logger is not left holding a closed writer.
            if (logHandler != null) {
                logHandler.flush();
                logHandler.close();
                logger.removeHandler(logHandler);
                logHandler = null;
            }

            if (logFile != null) {
                logFile = null;
            }

            loggerManager.makeLogDirectory(loggerConfig.getLogPath());

            // Example: with log path /opt/mm/logs the file becomes
            // /opt/mm/logs/matrix_mobile.<yyyyMMdd>.log, one file per calendar day.
            String logFileAbsolutePath = loggerConfig.getLogPath() + File.separator + String.format(WLoggerConstants.LOG_FILE_NAME, savedDate);

            logFile = new File(logFileAbsolutePath);

            // The handler opens the file in append mode, so re-initializing on the same day
            // continues the existing file rather than truncating it.
            logHandler = new WLoggerHandler(loggerConfig.getEncoding(), logFile.toPath());
            logHandler.setEncoding(loggerConfig.getEncoding());
            logHandler.setFormatter(new WLoggerFormatter(loggerConfig.getFormat()));
            logHandler.setLevel(loggerConfig.getLevel());

            // Both the logger and the handler get the configured level, so a record must pass both
            // to be written.
            logger.setUseParentHandlers(false);
            logger.setLevel(loggerConfig.getLevel());
            logger.addHandler(logHandler);
        } catch (UnsupportedEncodingException uee) {
            System.err.println("---- unsupported encoding type (" + loggerConfig.getEncoding() + ").");
            uee.printStackTrace();
        } catch (IOException ie) {
            System.err.println("---- make properties directory or " + WLoggerConstants.PROPERTY_FILE_NAME + " file in matrix_mobile_home.");
            ie.printStackTrace();
        }
    }

    /**
     * Each level method follows the same pattern: in file mode it checks for rollover and then
     * logs, with an optional tag prefixed as [tag]; otherwise it prints the same text to stdout.
     */
    public void finest(String tag, String message) {

        if (useLogger()) {
            checkValidDate();

            logger.finest("[" + tag + "]" + message);
        } else {
            systemOutLog("[" + tag + "]" + message);
        }
    }

    public void finest(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.finest(message);
        } else {
            systemOutLog(message);
        }
    }

    public void finer(String tag, String message) {

        if (useLogger()) {
            checkValidDate();

            logger.finer("[" + tag + "]" + message);
        } else {
            systemOutLog("[" + tag + "]" + message);
        }
    }

    public void finer(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.finer(message);
        } else {
            systemOutLog(message);
        }
    }

    public void fine(String tag, String message) {

        if (useLogger()) {
            checkValidDate();

            logger.fine("[" + tag + "]" + message);
        } else {
            systemOutLog("[" + tag + "]" + message);
        }
    }

    public void fine(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.fine(message);
        } else {
            systemOutLog(message);
        }
    }

    public void config(String tag, String message) {

        if (useLogger()) {
            checkValidDate();

            logger.config("[" + tag + "]" + message);
        } else {
            systemOutLog("[" + tag + "]" + message);
        }
    }

    public void config(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.config(message);
        } else {
            systemOutLog(message);
        }
    }

    public void info(String tag, String message) {

        if (useLogger()) {
            checkValidDate();

            logger.log(Level.INFO, "[" + tag + "]" + message);
        } else {
            systemOutLog("[" + tag + "]" + message);
        }
    }

    public void info(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.log(Level.INFO, message);
        } else {
            systemOutLog(message);
        }
    }

    public void warning(String tag, String message) {

        if (useLogger()) {
            checkValidDate();

            logger.warning("[" + tag + "]" + message);
        } else {
            systemOutLog("[" + tag + "]" + message);
        }
    }

    public void warning(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.warning(message);
        } else {
            systemOutLog(message);
        }
    }

    public void severe(String message, Throwable t) {

        if (useLogger()) {
            checkValidDate();

            logger.log(Level.SEVERE, message, t);
        } else {
            // In console mode the untagged variant sends the message to stderr, and
            // printStackTrace writes the trace there too.
            systemErrLog(message);
            t.printStackTrace();
        }
    }

    public void severe(String tag, String message, Throwable t) {

        if (useLogger()) {
            checkValidDate();

            logger.log(Level.SEVERE, "[" + tag + "]" + message, t);
        } else {
            // In console mode the tagged variants print the message to stdout, while
            // printStackTrace writes the trace to stderr.
            systemOutLog("[" + tag + "]" + message);
            t.printStackTrace();
        }
    }

	public void severe(String tag, String message) {

		if (useLogger()) {
			checkValidDate();

			logger.log(Level.SEVERE, "[" + tag + "]" + message);
		} else {
			systemOutLog("[" + tag + "]" + message);
		}
	}

    public void severe(String message) {

        if (useLogger()) {
            checkValidDate();

            logger.log(Level.SEVERE, message);
        } else {
            systemErrLog(message);
        }
    }

    /**
     * License messages go to stderr in both modes; in file mode they are also logged at SEVERE
     * with a fixed prefix.
     */
    public void license(String message) {

        if (useLogger()) {
            checkValidDate();
            // severe runs checkValidDate again; that second check finds the date current and the
            // file present, so it does nothing more.
            severe("[Matrix Mobile License] " + message);
        }

        System.err.println(message);
    }

    /**
     * Unlike the one-argument form, no prefix is added, and the trace is printed to stderr even in
     * file mode.
     */
    public void license(String message, Throwable t) {

        if (useLogger()) {
            checkValidDate();
            severe(message, t);
        }

        System.err.println(message);
        t.printStackTrace();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Matrix Mobile Log scheduler
    // -----------------------------------------------------------------------------------------------------------------

    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);

    /**
     * delete old log files, run 10 seconds after and executed every 30 seconds.
     */
    private void registerScheduleJob() {

        // The job starts after 10 seconds and repeats every 30 seconds on the shared single-thread
        // scheduler; each file-mode instance that is constructed adds its own job.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                deleteOldLogFiles();
            }
        }, 10, 30, TimeUnit.SECONDS);
    }

    public void unregisterScheduleJob() {

        // The scheduler is static, so shutting it down stops cleanup for every instance, and it
        // accepts no new jobs afterwards.
        this.scheduler.shutdownNow();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // inner methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * if current date and log file created date difference, make new log file and handler.
     */
    private synchronized void checkValidDate() {

        // Synchronized so that concurrent log calls at midnight rebuild the handler once: the
        // first caller updates savedDate and later callers then see a matching date.
        if (!savedDate.equals(loggerManager.getCurrentDate())) {
            initialize();
            logger.info("---- Matrix Mobile logger initialize complete. (" + savedDate + ")");
        }

        // Also rebuilds when the current file was deleted outside the logger; the new handler
        // recreates it because it opens with CREATE.
        if (!logFile.exists()) {
            initialize();
            logger.info("---- Matrix Mobile logger make new logFile. (" + logFile.getName() + ")");
        }
    }

    /**
     * use logger?
     *
     * @return boolean
     */
    private boolean useLogger() {

        // The mode comparison ignores case, so default and DEFAULT both select file logging; any
        // other value means console output.
        return loggerConfig.getMode().equalsIgnoreCase("DEFAULT");
    }

    /**
     * use System.out.println() to print log message
     *
     * @param msg String
     */
    private void systemOutLog(String msg) {

        System.out.println(msg);
    }

    /**
     * use System.err.println() to print message
     *
     * @param msg String
     */
    private void systemErrLog(String msg) {

        System.err.println(msg);
    }

    /**
     * delete old log files from log path.
     */
    private void deleteOldLogFiles() {

        // Every regular file in the log directory is a candidate, not only files that follow the
        // log name pattern; subdirectories are skipped, and a missing directory yields null and no
        // work.
        File dir = new File(loggerConfig.getLogPath());
        File[] files = dir.listFiles();

        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                        Date creationTime = new Date(attrs.creationTime().toMillis());
                        // The cutoff is now minus the period times the unit length. With the
                        // defaults, 90 × 86,400,000 ms = 7,776,000,000 ms back.
                        Date cutoffDate = new Date(System.currentTimeMillis() - (loggerConfig.getRetentionPeriod() * loggerManager.getRetentionPeriod(loggerConfig)));

                        // Age is judged by file creation time, not by last modification.
                        if (creationTime.before(cutoffDate)) {
                            file.delete();
                            // Logs through the singleton, which runs checkValidDate on the
                            // scheduler thread.
                            instance.info("---- deleted old log files..");
                        }
                    } catch (IOException ie) {
                        instance.severe("---- deleted failed (reason: " + ie.getMessage() + ")", ie);
                    }
                }
            }
        }
    }

}
