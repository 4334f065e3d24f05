/*
 * Holds the logger settings that WLoggerManager.getLoggerConfig fills from properties and
 * defaults, and that WLogger2 reads when it opens files, filters levels and prunes old logs.
 */
package syvitec.matrix.mobile.logging;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class WLoggerConfig implements Serializable {

    private static final long serialVersionUID = -3871444731951449064L;

    private String logPath;
    /**
     * Only the value DEFAULT, compared ignoring case, makes WLogger2 write to files.
     */
    private String mode;
    private String format;
    private TimeUnit retentionType;
    /**
     * Counts units of retentionType; WLoggerManager.getRetentionPeriod turns the unit into
     * milliseconds, so DAYS with 90 means 90 × 86,400,000 ms.
     */
    private long retentionPeriod;
    private Level level;
    private String encoding;

    // getter/setter ---
    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public TimeUnit getRetentionType() {
        return retentionType;
    }

    public void setRetentionType(TimeUnit retentionType) {
        this.retentionType = retentionType;
    }

    public long getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(long retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String toString() {

        // Dereferences retentionType and level, so both must be set before toString is called;
        // WLogger2 prints this during construction.
        return String.format("logPath=$%s, mode=%s, format=%s, retentionType=%s, retentionPeriod=%s, Level=%s, encoding=%s", this.logPath, this.mode, this.format, this.retentionType.toString(), this.retentionPeriod, this.level.toString(), this.encoding);
    }
}
