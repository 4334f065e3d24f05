/*
 * Tests WLoggerHandler on its own: a record written in the encoding given to the constructor, and
 * a log path that can't be opened.
 */
package syvitec.matrix.mobile.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WLoggerHandlerTest {

	@TempDir
	Path dir;

	@Test
	void writesInTheConfiguredEncoding() throws Exception {
		Path log = dir.resolve("matrix_mobile.log");
		WLoggerHandler handler = new WLoggerHandler("UTF-16BE", log);
		handler.setFormatter(new WLoggerFormatter("%5$s%n"));
		handler.publish(new LogRecord(Level.INFO, "appID = 앱"));
		handler.close();
		// With "%5$s%n" only the message and a line separator are written; the Korean character
		// shows the bytes are UTF-16BE, not the default encoding.
		assertEquals("appID = 앱" + System.lineSeparator(), Files.readString(log, StandardCharsets.UTF_16BE));
	}

	@Test
	void logFileThatCannotBeOpenedIsReported() throws Exception {
		// A plain file where the log's folder should be makes the constructor throw IOException.
		Files.writeString(dir.resolve("notADirectory"), "");
		assertThrows(IOException.class, () -> new WLoggerHandler("UTF-8", dir.resolve("notADirectory/matrix_mobile.log")));
	}
}
