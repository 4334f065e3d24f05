/*
 * Turns one log record into text by passing six values to String.format with the pattern given at
 * construction. The record's source, level text, message and any stack trace are worked out first.
 */
package syvitec.matrix.mobile.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * formats a log record with matrix.logger.format, the arguments in SimpleFormatter's order:
 * 1 date, 2 source, 3 logger name, 4 level, 5 message, 6 thrown with its stack trace.
 */
public class WLoggerFormatter extends Formatter {

    private final String format;

    public WLoggerFormatter(String format) {
        this.format = format;
    }

    @Override
    public String format(LogRecord record) {

        ZonedDateTime date = ZonedDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault());
        String source = record.getLoggerName();
        // Source is the logger name unless the record names a class; then it is the class, plus
        // the method after a space when known, e.g. "a.B run".
        if (record.getSourceClassName() != null) {
            source = record.getSourceClassName();
            if (record.getSourceMethodName() != null) {
                source += " " + record.getSourceMethodName();
            }
        }
        String thrown = "";
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The leading line break puts the stack trace under the message; with no throwable,
            // argument 6 is empty.
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            thrown = sw.toString();
        }

        return String.format(format, date, source, record.getLoggerName(), record.getLevel().getLocalizedName(), formatMessage(record), thrown);
    }
}
