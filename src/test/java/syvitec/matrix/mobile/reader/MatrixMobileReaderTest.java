/*
 * Runs MatrixMobileServlet with a MATRIX_MOBILE_HOME that points into a jar and a reader class
 * named by the MATRIX_MOBILE_READER system property. Setup builds the jar with an app yaml, log
 * properties and a licence text, and serves its entries through a class loader set on the context.
 * The tests check that the config and the log come through the reader, and that the jar's licence
 * is refused by the v1 servlet and by UtilityV2.
 */
package syvitec.matrix.mobile.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.exception.PostControllerException;
import syvitec.matrix.mobile.servlet.MatrixMobileServlet;
import syvitec.matrix.mobile.system.MatrixMobileAbstractResource;
import syvitec.matrix.mobile.v2.servlet.MatrixMobileServletV2;
import syvitec.matrix.mobile.v2.util.UtilityV2;

/**
 * MATRIX_MOBILE_HOME inside a jar: configs and log properties from the MATRIX_MOBILE_READER class, the licence from the jar.
 */
class MatrixMobileReaderTest {

	@TempDir
	static Path dir;
	static String jarHome;
	/**
	 * Static so JarReader, which the servlet makes from its class name, can read through it.
	 */
	static ClassLoader jarLoader;
	static URI uri;

	/**
	 * the reader a deployment names in MATRIX_MOBILE_READER: the yaml through MatrixMobileFileReader, the log properties
	 * straight from the class loader (readConfigFile logs, and WLogger2 is still being made when it asks for them)
	 */
	public static class JarReader extends MatrixMobileAbstractResource {
		@Override
		public String[] getResource(ResourceType resourceType) throws Exception {
			if (resourceType == ResourceType.LOG_PROPERTIES) {
				return new String[] { new String(jarLoader.getResourceAsStream("home/config/matrixLog.properties").readAllBytes()) };
			}
			// Reads the yaml files under home/config of whatever home the servlet holds, here the
			// jar URL.
			return new String[] { new String(MatrixMobileFileReader.readConfigFile(MatrixMobileServlet.matrixMobileHome + "/config", ".yaml").readAllBytes()) };
		}
	}

	@BeforeAll
	static void startServlet() throws Exception {
		Path jar = dir.resolve("home.jar");
		// One app yaml, log properties that send the logs to dir/logs, and a licence text that
		// doesn't decode.
		Map<String, String> entries = Map.of(
				"home/config/app.yaml", "appID: jarApp\nmatrixMobile: {refreshUpdatePolicy: 'false', frameworkType: hybrid, title: fromJar}\n",
				"home/config/matrixLog.properties", "matrix.logger.path=" + dir.resolve("logs") + "\n",
				"home/license/license", "not a licence");
		try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				jos.putNextEntry(new ZipEntry(entry.getKey()));
				jos.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Home in jar URL form, "jar:<jar path>!/home".
		jarHome = "jar:" + jar + "!/home";
		// The test's own loader is the parent, so the servlet and JarReader classes still load
		// while the jar's entries become resources.
		jarLoader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, MatrixMobileReaderTest.class.getClassLoader());
		// Set before any request reaches the servlet, which finds the reader through this
		// property.
		System.setProperty(Constant.MATRIX_MOBILE_READER, JarReader.class.getName());

		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setClassLoader(jarLoader);
		context.setBaseResourceAsPath(dir);
		context.addServlet(MatrixMobileServlet.class, "/matrix-mobile").setInitParameter("MATRIX_MOBILE_HOME", jarHome);
		server.setHandler(context);
		server.start();
		uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/matrix-mobile");
	}

	private static String post(String json) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void configAndLogPropertiesFromTheReader() throws Exception {
		String config = post("{\"method\":\"matrix-mobile-config\",\"appID\":\"jarApp\"}");
		assertEquals("fromJar", new JSONArray(config).getJSONObject(0).getJSONObject("matrixMobile").getString("title"));
		// Only the jar's log properties send logs to dir/logs, so a log file there naming the
		// appID shows they were read.
		try (var logs = Files.list(dir.resolve("logs"))) {
			assertTrue(Files.readString(logs.findFirst().orElseThrow()).contains("appID = jarApp"));
		}
	}

	@Test
	void licenceInTheJarRefusedByBothServlets() throws Exception {
		// The v1 servlet answers the refusal as the plain response text.
		assertEquals("Invalid Matrix Mobile license.", post("{\"method\":\"license\",\"realAppID\":\"jarApp\"}"));

		// The V2 check is called directly, not through a server, so the test sets the V2 servlet's
		// static home and the thread's context class loader to the jar's first.
		MatrixMobileServletV2.matrixMobileHome = jarHome;
		Thread.currentThread().setContextClassLoader(jarLoader);
		PostControllerException refused = assertThrows(PostControllerException.class, () -> UtilityV2.checkMatrixMobileLicense(new java.util.Vector<String>()));
		assertEquals("Invalid Matrix Mobile license.", refused.getMessage());
	}
}
