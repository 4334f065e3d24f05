/*
 * Builds a JSON array string of app configuration entries taken from the YAML parser's config
 * list. An empty appID returns every entry, and any other appID returns a one-element array for
 * the first entry with that exact appID. When no entry matches, it returns the string form of a
 * 1003 "No Application ID" response instead. Each emitted object is the entry's config JSON with
 * appID and matrixMobileVersion put into it.
 */
package syvitec.matrix.mobile;

import syvitec.matrix.mobile.model.MatrixMobileConfig;
import syvitec.matrix.mobile.model.MatrixMobileResponse;
import syvitec.matrix.mobile.util.YAMLParser;

import java.util.Enumeration;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {

	
	public static String checkMatrixMobileConfig(String appID) {
		JSONArray configArr = new JSONArray();
		// Both the full list and the single-entry lookup are computed before getConfigString
		// chooses between them, so the lookup runs even when appID is empty.
		return getConfigString(appID, configArr, getMatrixMobileConfigAll(), getMatrixMobileConfig(appID));
	}
	
	private static String getConfigString(String appID, JSONArray configArr, Vector<MatrixMobileConfig> matrixMobileConfigAll,
			MatrixMobileConfig matrixMobileConfig) {
		// An empty appID selects every configured entry; an empty config list yields "[]".
		if(appID.equals("")) {
			for(MatrixMobileConfig item : matrixMobileConfigAll) {		
				JSONObject jsonObject = item.getMatrixMobileConfig();
				jsonObject.put("appID", item.getAppID());
				jsonObject.put("matrixMobileVersion", item.getMatrixMobileVersion());
				configArr.put(jsonObject);
			}											
			return configArr.toString();
		}else {
			return getMatrixMobileConfigJsonArr(configArr, matrixMobileConfig);
		}
	}
	
	private static String getMatrixMobileConfigJsonArr(JSONArray configArr, MatrixMobileConfig config) {
		if(config != null) {
			JSONObject jsonObject = config.getMatrixMobileConfig();
			jsonObject.put("appID", config.getAppID());
			jsonObject.put("matrixMobileVersion", config.getMatrixMobileVersion());
			configArr.put(jsonObject);
			return configArr.toString();
		}else {
			// The error is returned as its own string, not inside the array, so callers get a
			// different shape for unknown apps.
			return new MatrixMobileResponse(1003, "No Application ID").toString();
		}	
	}
	
	private static Vector<MatrixMobileConfig> getMatrixMobileConfigAll() {
		return YAMLParser.getInstance().getMatrixMobileConfig();		
	}	
	
	private static MatrixMobileConfig getMatrixMobileConfig(String appID) {
		Vector matrixMobileConfigVector = YAMLParser.getInstance().getMatrixMobileConfig();
		Enumeration e = matrixMobileConfigVector.elements();
		while(e.hasMoreElements()) {
			MatrixMobileConfig item = (MatrixMobileConfig)e.nextElement();									
			// The first entry with an exactly equal appID wins; later duplicates are never
			// reached.
			if(item.getAppID().equals(appID)) {
				return item;
			}
		}		
		return null;
	}	
	
}
