/*
 * Builds the list of mobile app configurations from YAML, taken either from strings supplied by a
 * resource reader class named in the MATRIX_MOBILE_READER system property or from the *.yaml files
 * in the home directory's config folder. Each document is loaded with SnakeYAML, wrapped in a
 * JSONObject and turned into a MatrixMobileConfig. Along the way it may add a RefreshUpdateConfig
 * to RefreshUpdateV2's shared vector and enrich the websquare section. All state is static and is
 * rebuilt when the singleton is constructed, so releaseInstance followed by getInstance reparses
 * everything.
 */
package syvitec.matrix.mobile.v2.util;

import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.model.MatrixMobileConfig;
import syvitec.matrix.mobile.model.RefreshUpdateConfig;
import syvitec.matrix.mobile.reader.ResourceType;
import syvitec.matrix.mobile.system.MatrixMobileAbstractResource;
import syvitec.matrix.mobile.util.ClassUtil;
import syvitec.matrix.mobile.v2.RefreshUpdateV2;
import syvitec.matrix.mobile.v2.model.WebSquareResourceInfoV2;
import syvitec.matrix.mobile.v2.reader.MatrixMobileFileReaderV2;
import syvitec.matrix.mobile.v2.servlet.MatrixMobileServletV2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class YAMLParserV2
{
	private static WLogger2 logger = WLogger2.getInstance();
	/**
	 * Holds the reader instance created by getConfigReader; it is set only in the reader branch.
	 */
	private static MatrixMobileAbstractResource resImpl;
	
	private static Vector<File> configFiles;
	private static Vector<String> configVcStr;
	/**
	 * Recreated on every setConfig run and filled only by setMatrixMobileConfig, after a document
	 * has been fully processed.
	 */
	private static Vector<MatrixMobileConfig> matrixMobileConfigs;

	private static int yamlHash = -1;
	/**
	 * Passed to getFileListJson while the websquare section is built during construction, so it
	 * must be set before the first getInstance call to take effect.
	 */
	public static String contextPath = "";

	private static YAMLParserV2 instance = null;

	
	/**
	 * Only drops the reference; the static config vectors keep their contents until the next
	 * construction replaces them.
	 */
	public static void releaseInstance() {
		instance = null;
	}

	
	/**
	 * Synchronized so that only one thread runs the constructor, which does all of the parsing.
	 */
	public static synchronized YAMLParserV2 getInstance()
	{
		if (instance == null) {
			instance = new YAMLParserV2();
		}
		return instance;
	}

	/**
	 * Create Parser
	 */
	private YAMLParserV2()
	{
		setConfig();

		// RefreshUpdate Cache
		RefreshUpdateV2.zipHash.clear();
		// The zip hash map is cleared first so that hashes from an earlier instance do not
		// survive; setCache runs only after setConfig has refilled refreshUpdateConfigs.
		RefreshUpdateV2.setCache();

		logger.info("YAMLParserV2 new Instance!!!");
	}

	
	@SuppressWarnings("unchecked")
	private static void setConfig() {
		matrixMobileConfigs = new Vector<MatrixMobileConfig>();
		// Both vectors are replaced rather than cleared, so a reparse never appends to the
		// previous results.
		RefreshUpdateV2.refreshUpdateConfigs = new Vector<RefreshUpdateConfig>();

		// A null or empty value selects the directory scan instead of a reader class.
		String readerImpl = System.getProperty("MATRIX_MOBILE_READER");

		if(readerImpl != null && !readerImpl.equals("")){
			// configs supplied by a resource reader class
			configVcStr = getConfigReader(readerImpl);
						
			for (String configStr : configVcStr) {
				logger.info("==============================");
				logger.info("         Setting Config        ");
				logger.info("==============================");
				
				MatrixMobileConfig matrixMobileConfig = new MatrixMobileConfig();
				
				try {
					// Each string is one YAML document, encoded with the platform default charset;
					// a top-level value that is not a mapping fails the cast, is logged, and that
					// config is skipped.
					Map<String,Object> yamlMaps = (Map<String,Object>) new Yaml().load(new ByteArrayInputStream(configStr.getBytes()));
					JSONObject matrixMobileConfigYAMLObj = new JSONObject(yamlMaps); // Parse into JSONObject
					
					setMatrixMobileConfig(matrixMobileConfigYAMLObj, matrixMobileConfig);
				}catch (Exception e){logger.severe("[YAMLParserV2] config of " + readerImpl + " is not read.", e);}

			}
		}else{
			// configs read from *.yaml files in the config directory
			configFiles = getConfigs();
			
			for (File configFile : configFiles) {
				logger.info("#########################################");
				
				MatrixMobileConfig matrixMobileConfig = new MatrixMobileConfig();

				// The reader is closed by try-with-resources even when parsing fails.
				try (FileReader configFileReader = new FileReader(configFile)) {
					Map<String,Object> yamlMaps = (Map<String,Object>) new Yaml().load(configFileReader);
					JSONObject matrixMobileConfigYAMLObj = new JSONObject(yamlMaps); // Parse into JSONObject
					
					setMatrixMobileConfig(matrixMobileConfigYAMLObj, matrixMobileConfig);
					// setMatrixMobileConfig has already added this same object to the vector, so
					// this overwrites the reader file name with the actual file name.
					// Reader-supplied configs keep configFileName.
					matrixMobileConfig.setFileName(configFile.getName());
				} catch (Exception e) {
					logger.severe("[YAMLParserV2] config file " + configFile.getName() + " is not read.", e);
				}

			}
		}

	}

	
	private static void setMatrixMobileConfig(JSONObject matrixMobileConfigYAMLObj, MatrixMobileConfig matrixMobileConfig) {

		// A missing appID throws JSONException up to setConfig's catch, so the whole document is
		// dropped.
		String appID = matrixMobileConfigYAMLObj.getString("appID"); // appID
		logger.info("appID = " + appID);

		JSONObject matrixMobileConfigObj = null;
		try {
			// If this fails, serializing to text and parsing again yields nested JSONObject
			// instances. A second failure propagates to the caller.
			matrixMobileConfigObj = matrixMobileConfigYAMLObj.getJSONObject("matrixMobile");
		} catch (JSONException je) {
			String temp = matrixMobileConfigYAMLObj.toString();
			matrixMobileConfigYAMLObj = new JSONObject(temp);
			matrixMobileConfigObj = matrixMobileConfigYAMLObj.getJSONObject("matrixMobile");
		}

		// RefreshUpdate
		if (matrixMobileConfigObj.getBoolean("refreshUpdatePolicy")) {

			// The refreshUpdate section is used only when refreshUpdatePolicy is true; getBoolean
			// throws if that key is missing.
			if (matrixMobileConfigYAMLObj.has("refreshUpdate")) {
				JSONObject refreshConfigObj = matrixMobileConfigYAMLObj.getJSONObject("refreshUpdate");
				setRefreshConfig(refreshConfigObj, appID);
			}
		}
		// Removed in every case, so the stored config never carries the refresh section.
		matrixMobileConfigYAMLObj.remove("refreshUpdate");

		// ===================================== Do WebSquare Section =====================================
		String frameworkType = (String) matrixMobileConfigObj.get("frameworkType");
		// The comparison ignores case, for example "WebSquare"; a missing frameworkType makes
		// toLowerCase fail and drops the document.
		if (frameworkType.toLowerCase().equals("websquare") && matrixMobileConfigYAMLObj.has("websquare")) {
			JSONObject websquareConfigObj = matrixMobileConfigYAMLObj.getJSONObject("websquare");
			// A shared static, so when several configs have a websquare section, the last one
			// processed wins.
			WebSquareResourceInfoV2.webSquare = websquareConfigObj;
			// add server version, resource list and engine path to the websquare section
			setWebSquareConfig(matrixMobileConfigYAMLObj);
		} else {
			matrixMobileConfigYAMLObj.remove("websquare");
		}

		matrixMobileConfig.setAppID(appID);
		matrixMobileConfig.setMatrixMobileVersion(Constant.MATRIX_MOBILE_VERSION);
		// This is a default name; the file branch replaces it right after this method returns.
		matrixMobileConfig.setFileName(MatrixMobileFileReaderV2.configFileName);
		matrixMobileConfig.setMatrixMobileConfig(matrixMobileConfigYAMLObj);

		// Reached only if every step above succeeded, though a refresh config may already have
		// been registered.
		matrixMobileConfigs.add(matrixMobileConfig);
	}

	
	private static void setWebSquareConfig(JSONObject targetObject) {

		if (targetObject == null || WebSquareResourceInfoV2.webSquare == null) {
			return;
		}

		// WebSquare Resource
		JSONObject json = targetObject.getJSONObject("websquare");
		// json is the same object that was stored in WebSquareResourceInfoV2.webSquare, so the
		// static also sees these three added keys.
		String version = WebSquareResourceInfoV2.getWebSquareServerVersion();
		json.put("serverVersion", version);
		json.put("resourceSize", WebSquareResourceInfoV2.getFileListJson(contextPath));
		json.put("enginePath", WebSquareResourceInfoV2.getEnginePath());
	}


	
	private static void setRefreshConfig(JSONObject refreshConfigObj, String appID) {
		try {

			Vector<Hashtable> resourceRuleTableVector = new Vector<Hashtable>();

			// Any missing key throws here; the catch below drops only the refresh config, and the
			// app config still continues.
			JSONArray resourceRuleTableArr = refreshConfigObj.getJSONArray("resourceRuleTable");
			String cachePeriod = refreshConfigObj.getString("cachePeriod");
			String resourcePath = refreshConfigObj.getString("resourcePath");
			String zipResourcePath = refreshConfigObj.getString("zipResourcePath");
			String listFilter = refreshConfigObj.getString("listFilter");
			String fileCheckAlgorithm = refreshConfigObj.getString("fileCheckAlgorithm");
			
			// A trailing comma is guaranteed, so "html,js" becomes "html,js,".
			if(!listFilter.endsWith(",")) listFilter+=",";

			// getHashtable
			getRuleTable(resourceRuleTableVector, resourceRuleTableArr);

			// set refreshUpdateConfig 
			logger.info("[RefreshUpdate] zipResourcePath : "+ zipResourcePath);
			logger.info("[RefreshUpdate] listFilter : "+ listFilter);
			logger.info("[RefreshUpdate] fileCheckAlgorithm : "+ fileCheckAlgorithm);

			for(int k=0; k<resourceRuleTableVector.size();k++){
				logger.info("[RefreshUpdate] resourceRuleTableVector["+k+"] = "+resourceRuleTableVector.get(k));
			}

			RefreshUpdateConfig refreshUpdateConfig = new RefreshUpdateConfig(appID, cachePeriod, resourcePath,
			zipResourcePath, resourceRuleTableVector,listFilter,fileCheckAlgorithm,"3");
			
			RefreshUpdateV2.refreshUpdateConfigs.add(refreshUpdateConfig); // add vector

		} catch (Exception e) {
			logger.severe("[RefreshUpdate] RefreshUpdate config is not read. AppID = " + appID + " (" + e.getMessage() + ")");
		}

	}
	

	
	/**
	 * Turns each rule object into a Hashtable, in array order, holding only its non-empty keys. A
	 * non-object element throws and discards the whole refresh config through the caller's catch.
	 */
	private static void getRuleTable(Vector<Hashtable> resourceRuleTableVector, JSONArray resourceRuleTableArr) {
		int size = resourceRuleTableArr.length();
	
		for(int j=0; j<size; j++)
		{
			JSONObject resourceRuleObj = resourceRuleTableArr.getJSONObject(j);

			String type = "";
			if (resourceRuleObj.has("type")) {
				type = resourceRuleObj.getString("type");
			}
			
			String location = "";
			if (resourceRuleObj.has("location")) {
				location = resourceRuleObj.getString("location");
			}
			
			String link = "";
			if (resourceRuleObj.has("link")) {
				link = resourceRuleObj.getString("link");
			}
			
			String filter = "";
			if (resourceRuleObj.has("filter")) {
				filter = resourceRuleObj.getString("filter");
			}

			
			Hashtable<String,String> table = new Hashtable<String,String>();

			if(!type.equals("")){
				table.put("type",type );
			}
		
			if(!location.equals("")){
				// folder
				if(!location.endsWith(String.valueOf(File.separatorChar))) 
					location = location.concat(String.valueOf(File.separatorChar));
				table.put("location", location);
			}	
			
			if(!link.equals("")){
				// folder
				if(!link.endsWith(String.valueOf(File.separatorChar))) 
					link = link.concat(String.valueOf(File.separatorChar));
				table.put("link", link);
			}	
			
			if(!filter.equals("")){
				table.put("filter",filter);
			}			
			
			// Added even when every key was empty, so the vector index matches the array index.
			resourceRuleTableVector.add(table);	

		}
		
	}


	/**
	 * Returns the shared static vector itself, not a copy.
	 */
	public Vector<MatrixMobileConfig> getMatrixMobileConfig() {
		return matrixMobileConfigs;
	}

	
	/*-----------------------------------------------------------------
	getPath처리 방식
	1. argument확인
	2. System Property(MATRIX_MOBILE_HOME)확인
	3. 환경변수(MATRIX_MOBILE_HOME)확인
	4. osgi.install.area에서 찾기
	/ -----------------------------------------------------------------*/	
	private static String getPath()
	{
		// A home passed as an argument takes precedence. Otherwise each later source is tried only
		// when the previous one converted to an empty string.
		String path = RefreshUpdateV2.getHome(); // getHome From arguments

		if (path == null) {

			// 1. MATRIX_MOBILE_HOME System Property
			path = UtilityV2.toPlatform(System.getProperty("MATRIX_MOBILE_HOME"));
			if ("".equals(path)) {
				// 2. MATRIX_MOBILE_HOME Environment Variable
				path = UtilityV2.toPlatform(System.getenv("MATRIX_MOBILE_HOME"));
			}
			if ("".equals(path)) {
				path = UtilityV2.toPlatform(System.getProperty("osgi.install.area"));
			}
		}

		logger.info("::  MATRIX_MOBILE_HOME = " + path);

		return path;
	}
	
	
	/*-----------------------------------------------------------------
	 Config strings from a MatrixMobileAbstractResource implementation
 	/ -----------------------------------------------------------------*/	

	private static Vector getConfigReader(String reader) {
		
		// On any failure an empty vector is returned, so setConfig simply processes no configs.
		Vector retVal = new Vector();
		try {
			Class c = ClassUtil.get(reader);
			// newInstance needs an accessible no-argument constructor.
			resImpl = (MatrixMobileAbstractResource) c.newInstance();

			String[] configArr = resImpl.getResource(ResourceType.CONFIG);
			
			// A null array makes asList throw, which is caught and yields an empty result.
			retVal.addAll(Arrays.asList(configArr));
		} catch (Exception e) {
			logger.severe("MatrixMobileAbstractResource Init Error. [" + reader + "] (Config)");
		}
		return retVal;
	}

	
	
	private static Vector<File> getConfigs()
	{
		String path;

		path = RefreshUpdateV2.getHome(); // From arguments

		// Fallback order: argument, servlet field, system property, environment variable, then
		// osgi.install.area; each is used only if the previous one is null or empty.
		if (path == null) {
			path = MatrixMobileServletV2.matrixMobileHome;
			
			if(path == null || path.equals("")){
				path = UtilityV2.toPlatform(System.getProperty("MATRIX_MOBILE_HOME"));
			}
			
			if(path == null || path.equals("")){
				path = UtilityV2.toPlatform(System.getenv("MATRIX_MOBILE_HOME"));
			}

			if(path == null || path.equals("")){
				path = UtilityV2.toPlatform(System.getProperty("osgi.install.area"));
			}
		}

		logger.info("::  MATRIX_MOBILE_HOME = " + path);

		Vector<File> fileList = new Vector<File>();

		String postFix;
		// Ensures exactly one separator before "config": both "/opt/mm" and "/opt/mm/" give
		// "/opt/mm/config/".
		if(path.endsWith(File.separator)){
			postFix = "config" + File.separator;
		}else{
			postFix = File.separator + "config" + File.separator;
		}
		
		File configDir = new File(path.trim() + postFix.trim());
		
		logger.info("::  MATRIX_MOBILE_HOME Config Path = " + configDir.getAbsolutePath());
		
		// The match is case-sensitive and exact, so ".yml" or ".YAML" files are ignored; listFiles
		// gives no guaranteed order.
		File[] configFiles = configDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".yaml");
			}
		});
		
		// listFiles returns null when the path is not a directory or cannot be read, which yields
		// an empty list.
		if (configFiles != null) {
			Collections.addAll(fileList, configFiles);
		}

		return fileList;
	}
}
