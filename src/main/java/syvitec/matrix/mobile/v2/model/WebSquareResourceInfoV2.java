/*
 * Works out, by reflection, the version of the WebSquare engine on the classpath, and uses it with
 * the zip files found in an engine resource directory to report engine packages. getFileListJson
 * scans the directory once and caches the file sizes in fileList. getEnginePath then picks the
 * Android and iOS package paths from that cache and caches its own answer, so if it runs before
 * getFileListJson has found any zips it settles on default names for good.
 */
package syvitec.matrix.mobile.v2.model;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WebSquareResourceInfoV2 {
	private static String enginePath = "/hybridEngine";
	/**
	 * Maps each zip file name to its size in bytes as a decimal string; both public methods read
	 * it, and only getFileListJson fills it.
	 */
	private static HashMap fileList = new HashMap();
	private static String WEBSQUARE_SERVER_VERSION = "";
	private static JSONObject enginePathJSON = null;

	public static JSONObject webSquare = null;

	static {
		// Any failure here, including a missing class, is swallowed and leaves the version as the
		// empty string.
		try {
			String serverClassName = "websquare.WebSquareObject";
			Class c = null;
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				c = Class.forName(serverClassName);
			} else {
				try {
					c = cl.loadClass(serverClassName);
				} catch (ClassNotFoundException notFound) {
					c = Class.forName(serverClassName);
				}
			}
			if (c != null) {
				WEBSQUARE_SERVER_VERSION = (String)c.getMethod("getEngineVersion").invoke(null);
			}
		} catch (Exception e) {}
		// Second attempt, made only when the static lookup gave nothing: it instantiates
		// WebSquareEngine and calls its instance getEngineVersion.
		if (WEBSQUARE_SERVER_VERSION.equals(""))
			try {
				String engineClassName = "websquare.WebSquareEngine";
				Class c = null;
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl == null) {
					c = Class.forName(engineClassName);
				} else {
					try {
						c = cl.loadClass(engineClassName);
					} catch (ClassNotFoundException notFound) {
						c = Class.forName(engineClassName);
					}
				}
				if (c != null) {
					Object o = c.newInstance();
					Method method = o.getClass().getMethod("getEngineVersion");
					WEBSQUARE_SERVER_VERSION = (String)method.invoke(o);
				}
			} catch (Exception e1) {}
	}

	public static JSONObject getFileListJson(String contextPath) {
		// The directory is scanned only while the cache is empty, so a directory with no zip files
		// is rescanned on every call.
		if (fileList.isEmpty()) {
			// A configured engineResourceLocation replaces enginePath for this call and for later
			// getEnginePath calls.
			if (webSquare.has("engineResourceLocation"))
				enginePath = webSquare.getString("engineResourceLocation");
			File engineDir = new File(contextPath + enginePath);
			if (engineDir.exists()) {
				File[] listOfFiles = engineDir.listFiles();
				for (File file : listOfFiles) {
					String strFileName = file.getName();
					int pos = strFileName.lastIndexOf(".");
					// The text after the last dot is lowercased, so "a.ZIP" counts; a name with no
					// dot gives pos -1, and the whole name becomes ext.
					String ext = strFileName.substring(pos + 1);
					ext = ext.toLowerCase();
					if (file.isFile() && ext.equals("zip"))
						fileList.put(strFileName, Long.toString(file.length()));
				}
			}
		}
		JSONObject json = new JSONObject();
		Iterator iterator = fileList.keySet().iterator();
		while (iterator.hasNext()) {
			Object key = iterator.next();
			json.put(key.toString(), fileList.get(key));
		}
		return json;
	}

	public static String getWebSquareServerVersion() {
		return WEBSQUARE_SERVER_VERSION;
	}

	public static JSONObject getEnginePath() {
		if (enginePathJSON == null) {
			enginePathJSON = new JSONObject();
			String commonPath = "";
			// Backslashes become forward slashes, so the paths built below always use "/".
			enginePath = enginePath.replaceAll("\\\\", "/");
			String KEY_ANDROID = "Android";
			String KEY_IOS = "iOS";
			String POST_FIX_ANDROID = "_hybrid_android";
			String POST_FIX_IOS = "_hybrid_iphone";
			String FILE_EXT = ".zip";
			// With no cached zips the names are built from the version: for enginePath
			// "/hybridEngine" and version V, Android gets
			// "/hybridEngine/V_1.5_hybrid_android.zip".
			if (fileList.isEmpty()) {
				String IMMUTABLE_JDK_VERSION = "_1.5";
				commonPath = enginePath + "/" + WEBSQUARE_SERVER_VERSION + IMMUTABLE_JDK_VERSION;
				enginePathJSON.put(KEY_ANDROID, commonPath + POST_FIX_ANDROID + FILE_EXT);
				enginePathJSON.put(KEY_IOS, commonPath + POST_FIX_IOS + FILE_EXT);
			} else {
				Iterator iterator = fileList.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					String fileName = key.toString();
					// A name must hold both the server version and the platform marker; when
					// several names match, the last one iterated wins.
					if (fileName.contains(WEBSQUARE_SERVER_VERSION) && fileName.contains("_hybrid_android")) {
						enginePathJSON.put(KEY_ANDROID, enginePath + "/" + fileName);
						continue;
					}
					if (fileName.contains(WEBSQUARE_SERVER_VERSION) && fileName.contains("_hybrid_iphone"))
						enginePathJSON.put(KEY_IOS, enginePath + "/" + fileName);
				}
				// Defaults are used only when neither platform matched; if just one matched, the
				// other key stays absent.
				if (enginePathJSON.length() == 0) {
					String IMMUTABLE_JDK_VERSION = "_1.5";
					commonPath = enginePath + "/" + WEBSQUARE_SERVER_VERSION + IMMUTABLE_JDK_VERSION;
					enginePathJSON.put(KEY_ANDROID, commonPath + POST_FIX_ANDROID + FILE_EXT);
					enginePathJSON.put(KEY_IOS, commonPath + POST_FIX_IOS + FILE_EXT);
				}
			}
		}
		return enginePathJSON;
	}
}
