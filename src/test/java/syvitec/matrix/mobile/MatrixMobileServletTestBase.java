/*
 * Shared HTTP tests for both servlet versions. Once per class it writes a home folder with log
 * properties, three app yaml files and their resource files, has the subclass start the servlet on
 * that home, and then each test posts JSON requests and checks the answers. All tests share that
 * home and the running servlet, and one of them rewrites app2's yaml.
 */
package syvitec.matrix.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import syvitec.matrix.mobile.logging.WLogger2;

/**
 * The jobs of a Matrix Mobile servlet, driven over HTTP in the container that the subclass starts.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class MatrixMobileServletTestBase {

	/**
	 * File name placed under webroot/engine, which the websquare section of the config answer
	 * reports by name.
	 */
	static final String ENGINE_ZIP = "5.0_stand-in_1.5_hybrid_android.zip";

	@TempDir
	protected static Path dir;
	protected Path home;
	private URI uri;
	private final HttpClient client = HttpClient.newHttpClient();

	/** starts the servlet at /matrix-mobile with the MATRIX_MOBILE_HOME init parameter and webRoot as the context's base; returns the port */
	protected abstract int start(String matrixMobileHome, Path webRoot) throws Exception;

	@BeforeAll
	void startServlet() throws Exception {
		home = dir.resolve("home");
		Path res1 = dir.resolve("res1");
		// matrix.logger.path %h/logs puts the log folder under home, as logFileWrittenUnderHome
		// checks.
		write(home.resolve("config/matrixLog.properties"), "matrix.logger.path=%h/logs\nmatrix.logger.level=INFO\n");
		// app1 accepts app, rejects app/skip and maps its src folder to web with its own txt
		// filter; with app2 (hybrid) and app3 the tests get a websquare app, a hybrid app and an
		// app whose zip digest can't be made.
		write(home.resolve("config/app1.yaml"), "appID: app1\n"
				+ "matrixMobile: {refreshUpdatePolicy: 'true', frameworkType: websquare, title: first}\n"
				+ refreshSection(res1, "zip1")
				+ "    - {type: accept, location: app}\n"
				+ "    - {type: reject, location: app/skip}\n"
				+ "    - {type: accept, location: web, link: src, filter: txt}\n"
				+ "websquare: {engineResourceLocation: /engine}\n");
		writeApp2("second");
		// MD6 is no MessageDigest algorithm, so no digest can be made for app3's zip, while its
		// table still lists the files of res2, which it shares with app2.
		write(home.resolve("config/app3.yaml"), "appID: app3\nmatrixMobile: {refreshUpdatePolicy: 'true', frameworkType: hybrid}\n"
				+ refreshSection(dir.resolve("res2"), "zip3").replace("SHA-256", "MD6") + "    - {type: accept, location: app}\n");
		write(res1.resolve("app/a.js"), "a");
		write(res1.resolve("app/n.html"), "n");
		write(res1.resolve("app/skip/s.js"), "s");
		write(res1.resolve("src/lib/l.js"), "l");
		write(res1.resolve("src/lib/t.txt"), "t");
		write(dir.resolve("res2/app/b.js"), "b2");
		write(dir.resolve("webroot/engine/" + ENGINE_ZIP), "zip!");
		// The servlet answers under /matrix-mobile on whatever port the subclass's server took.
		uri = URI.create("http://localhost:" + start(home.toString(), dir.resolve("webroot")) + "/matrix-mobile");
	}

	/**
	 * Builds the refreshUpdate block with cachePeriod 0, a zip folder under home per app, and the
	 * rule lines appended after resourceRuleTable.
	 */
	private String refreshSection(Path resources, String zipFolder) {
		return "refreshUpdate:\n  cachePeriod: '0'\n  resourcePath: " + resources + "/\n  zipResourcePath: " + home.resolve(zipFolder)
				+ "\n  listFilter: js\n  fileCheckAlgorithm: SHA-256\n  resourceRuleTable:\n";
	}

	/**
	 * Kept separate so configUpdateRereadsChangedYaml can write app2 again with another title.
	 */
	private void writeApp2(String title) throws IOException {
		write(home.resolve("config/app2.yaml"), "appID: app2\n"
				+ "matrixMobile: {refreshUpdatePolicy: 'true', frameworkType: hybrid, title: " + title + "}\n"
				+ refreshSection(dir.resolve("res2"), "zip2") + "    - {type: accept, location: app}\n"
				+ "websquare: {engineResourceLocation: /engine}\n");
	}

	@Test
	void configOfKnownAndUnknownApp() throws Exception {
		// Rereads the yaml first, so the config answers follow the files as they are now.
		post("{\"method\":\"matrix-mobile-config-update\"}");
		JSONObject config = new JSONArray(body(post(configRequest("app1")))).getJSONObject(0);
		assertEquals("first", config.getJSONObject("matrixMobile").getString("title"));
		assertEquals("1.3.7.0", config.getString("matrixMobileVersion"));
		assertFalse(config.has("refreshUpdate"));
		JSONObject websquare = config.getJSONObject("websquare");
		assertEquals("5.0_stand-in", websquare.getString("serverVersion"));
		// "4" is the byte length of the engine zip's text "zip!".
		assertEquals("4", websquare.getJSONObject("resourceSize").getString(ENGINE_ZIP));
		assertEquals("/engine/" + ENGINE_ZIP, websquare.getJSONObject("enginePath").getString("Android"));
		// a framework other than websquare loses the section
		assertFalse(new JSONArray(body(post(configRequest("app2")))).getJSONObject(0).has("websquare"));
		// An appID with no yaml gets a JSON object with responseCode 1003 instead of an array.
		assertEquals(1003, new JSONObject(body(post(configRequest("unknown")))).getInt("responseCode"));
	}

	@Test
	void refreshUpdateListsAcceptedFilesAndZipsEachAppsOwnFiles() throws Exception {
		// app3's zip can't be made (no MD6 digest): the generator goes on with the other apps' zips
		assertEquals("app/b.js," + md5("b2"), refreshTable("app3"));
		// One "path,md5" line per listed file: t.txt appears under web through the link, and
		// n.html is left out by both filters.
		String table = refreshTable("app1");
		// the link rule's own filter (txt) applies under its link, the app's (js) elsewhere; app/skip is rejected
		assertEquals("app/a.js," + md5("a") + "\nweb/lib/t.txt," + md5("t"), table);
		// Entry names are the table's paths while the bytes come from the resource folder, so
		// web/lib/t.txt holds the text of src/lib/t.txt.
		assertEquals(Map.of("app/a.js", "a", "web/lib/t.txt", "t"), patchZip("app1", table));
		assertEquals(Map.of("app/b.js", "b2"), patchZip("app2", refreshTable("app2")));
		// A ziphash that reaches into app1's zip folder from app2 gets status 501.
		assertEquals(501, post("{\"method\":\"refreshzipstream\",\"appID\":\"app2\",\"ziphash\":\"../zip1/x\"}").statusCode());
	}

	@Test
	void configUpdateRereadsChangedYaml() throws Exception {
		assertEquals("second", title("app2"));
		writeApp2("changed");
		// The cached title stays until a config update request rereads the yaml.
		assertEquals("second", title("app2"));
		assertEquals("config update successfully.", body(post("{\"method\":\"matrix-mobile-config-update\"}")));
		assertEquals("changed", title("app2"));
	}

	@Test
	void licenceRefusedOutsideAJar() throws Exception {
		assertEquals("Error read to Matrix Mobile license file.", body(post("{\"method\":\"license\",\"realAppID\":\"app1\"}")));
		assertEquals("Error read to Matrix Mobile license file.", body(post("{\"method\":\"matrix-mobile-check-all\",\"appID\":\"app1\"}")));
	}

	@Test
	void unknownMethodBadBodyAndOptions() throws Exception {
		// An unknown method answers responseCode -2; a body that isn't JSON gives status 500 with
		// responseCode -1.
		assertEquals(-2, new JSONObject(body(post("{\"method\":\"nothing\"}"))).getInt("responseCode"));
		HttpResponse<byte[]> bad = post("not json");
		assertEquals(500, bad.statusCode());
		assertEquals(-1, new JSONObject(body(bad)).getInt("responseCode"));
		// OPTIONS is answered with CORS headers allowing any origin and the methods GET and POST.
		HttpResponse<byte[]> options = client.send(HttpRequest.newBuilder(uri).method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, options.statusCode());
		assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("GET,POST", options.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
	}

	@Test
	void logFileWrittenUnderHome() throws Exception {
		post(configRequest("app1"));
		Path logFile;
		// The log file's name starts with matrix_mobile. and the request's method is logged in it.
		try (Stream<Path> logs = Files.list(home.resolve("logs"))) {
			logFile = logs.filter(p -> p.getFileName().toString().startsWith("matrix_mobile.")).findFirst().orElseThrow();
		}
		assertTrue(Files.readString(logFile).contains("method = matrix-mobile-config"));
		// a log file that is gone is made again, and the old logs' cleanup stays one scheduled job
		Files.delete(logFile);
		post(configRequest("app1"));
		assertTrue(Files.readString(logFile).contains("method = matrix-mobile-config"));
		// scheduler is private and static in WLogger2, so reflection reads its queue.
		Field scheduler = WLogger2.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		assertEquals(1, ((ScheduledThreadPoolExecutor) scheduler.get(null)).getQueue().size());
	}

	private String title(String appID) throws Exception {
		return new JSONArray(body(post(configRequest(appID)))).getJSONObject(0).getJSONObject("matrixMobile").getString("title");
	}

	private String refreshTable(String appID) throws Exception {
		String response = body(post("{\"method\":\"refreshupdate\",\"appID\":\"" + appID + "\"}"));
		return new JSONArray(response).getJSONObject(0).getString("refreshUpdateHashTable");
	}

	/** the patch zip for the table's hash, as a client asks for it, once the generator has written it */
	private Map<String, String> patchZip(String appID, String table) throws Exception {
		// A client names the zip by the SHA-256 of the table text, matching the fileCheckAlgorithm
		// in the yaml.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(table.getBytes(StandardCharsets.UTF_8)));
		HttpResponse<byte[]> response = null;
		// Polls every 100 ms, at most 100 times (about ten seconds), until status 200; the last
		// response is asserted, so a timeout fails there.
		for (int i = 0; i < 100 && (response == null || response.statusCode() != 200); i++) {
			Thread.sleep(100);
			response = post("{\"method\":\"refreshzipstream\",\"appID\":\"" + appID + "\",\"ziphash\":\"" + hash + "\"}");
		}
		assertEquals(200, response.statusCode());
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			// Each entry's bytes are read as UTF-8 text and keyed by entry name.
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	private static String configRequest(String appID) {
		return "{\"method\":\"matrix-mobile-config\",\"appID\":\"" + appID + "\"}";
	}

	/**
	 * Same lowercase hex MD5 form as Utility.makeHash, used to build the expected table lines.
	 */
	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	protected HttpResponse<byte[]> post(String json) throws Exception {
		return client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	protected static String body(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	protected static void write(Path file, String text) throws IOException {
		// Parent folders are made first, so any nested path can be written directly.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
