/*
 * A java.util.logging handler that appends formatted records to one file through a buffered writer
 * and flushes after every record. WLogger2 creates one per daily file and closes it before
 * switching to the next.
 */
package syvitec.matrix.mobile.logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class WLoggerHandler extends Handler {

    private BufferedWriter logWriter = null;

    /**
     *
     * @param fileEncoding String
     * @param logPath Path
     * @throws IOException IOException
     * @throws SecurityException SecurityException
     */
    public WLoggerHandler(String fileEncoding, Path logPath) throws IOException, SecurityException {

        super();

        // CREATE with APPEND makes a missing file and keeps any existing content, so reopening the
        // same day's file adds to it.
        this.logWriter = Files.newBufferedWriter(logPath, Charset.forName(fileEncoding), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
    }

    @Override
    public void publish(LogRecord logRecord) {

        try {
            // A formatter must be set before the first publish, and WLogger2 sets it right after
            // construction. Flushing after each record puts every line on disk at once.
            this.logWriter.write(this.getFormatter().format(logRecord));
            this.logWriter.flush();
        } catch (UnmappableCharacterException uce) {
            System.err.println(">> publish exception: " + uce.getMessage());
            uce.printStackTrace();
            System.err.println("unsupported charset encoding. please change to system encoding.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void flush() {

        try {
            this.logWriter.flush();
        } catch (IOException e) { }
    }

    @Override
    public void close() throws SecurityException {

        try {
            this.logWriter.close();
        } catch (IOException e) { }
    }

}
