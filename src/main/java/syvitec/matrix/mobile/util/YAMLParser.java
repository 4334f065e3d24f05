/*
 * Loads the mobile app configurations when the singleton is first built. They come either from
 * strings supplied by a reader class named in the MATRIX_MOBILE_READER system property, or from
 * the .yaml files in the config folder under the home directory. Each YAML document becomes a
 * JSONObject. When enabled, its refreshUpdate section becomes a RefreshUpdateConfig in
 * RefreshUpdate.refreshUpdateConfigs; its websquare section is enriched or dropped. What remains
 * is stored as a MatrixMobileConfig in a static vector. After parsing, the constructor clears and
 * rebuilds RefreshUpdate's cache, and releaseInstance lets the next getInstance redo all of this.
 */
package syvitec.matrix.mobile.util;

import syvitec.matrix.mobile.RefreshUpdate;
import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.model.MatrixMobileConfig;
import syvitec.matrix.mobile.model.RefreshUpdateConfig;
import syvitec.matrix.mobile.model.WebSquareResourceInfo;
import syvitec.matrix.mobile.reader.MatrixMobileFileReader;
import syvitec.matrix.mobile.reader.ResourceType;
import syvitec.matrix.mobile.servlet.MatrixMobileServlet;
import syvitec.matrix.mobile.system.MatrixMobileAbstractResource;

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

public class YAMLParser {
	private static WLogger2 logger = WLogger2.getInstance();
	/**
	 * Reader object created by getConfigReader when the system property names a resource class.
	 */
	private static MatrixMobileAbstractResource resImpl;
	private static Vector<File> configFiles;
	private static Vector<String> configVcStr;
	private static Vector<MatrixMobileConfig> matrixMobileConfigs;
	private static int yamlHash = -1;
	/**
	 * Passed to WebSquareResourceInfo.getFileListJson while configs are parsed, so it only takes
	 * effect if set before the instance is built.
	 */
	public static String contextPath = "";
	
	@SuppressWarnings("unused")
	private static YAMLParser instance;
	
	/**
	 * The static vectors are not cleared here; they are replaced by fresh ones when the next
	 * getInstance rebuilds the parser.
	 */
	public static void releaseInstance()
	{
		instance = null;
	}
	
	/**
	 * Returns the singleton instance
	 * 
	 */
	public static synchronized YAMLParser getInstance(){
		if(instance == null){
			instance = new YAMLParser();
		}
		
		return instance;
	}
	
	@SuppressWarnings("rawtypes")
	private YAMLParser() {
		// Configs are parsed first, then the zip hash map is cleared and the cache rebuilt, in
		// that order.
		setConfig();
		
		RefreshUpdate.zipHash.clear();
		RefreshUpdate.setCache();
		logger.info("YAMLParser new Instance!!!");
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setConfig()
	{
		// Fresh vectors each time, so a rebuilt instance replaces rather than appends to earlier
		// results, both here and in RefreshUpdate.
		matrixMobileConfigs = new Vector<MatrixMobileConfig>();
		RefreshUpdate.refreshUpdateConfigs = new Vector<RefreshUpdateConfig>();
		String readerImpl = System.getProperty("MATRIX_MOBILE_READER");
		
		// A non-empty property selects the reader branch; if that reader fails to load, the vector
		// is empty and no configs result.
		if(readerImpl != null && !(readerImpl.equals("")) )
		{
			configVcStr = getConfigReader(readerImpl);
			for(String configStr : configVcStr)
			{
				logger.info("==============================");
				logger.info("         Setting Config        ");
				logger.info("==============================");
				
				MatrixMobileConfig matrixMobileConfig = new MatrixMobileConfig();
					
				try {
					// getBytes uses the platform default charset to encode the supplied YAML text.
					Map<String, Object> yamlMaps = (Map<String, Object>) new Yaml().load(new ByteArrayInputStream(configStr.getBytes()));
					JSONObject matrixMobileConfigYAMLObj = new JSONObject(yamlMaps);
					setMatrixMobileConfig(matrixMobileConfigYAMLObj, matrixMobileConfig);
				} catch (Exception e) {
					// A config that fails is logged and skipped; the others are still processed.
					logger.severe("[YAMLParser] config of " + readerImpl + " is not read.", e);
				}
			}
		}
		else
		{
			configFiles = getConfigs();
			for(File configFile : configFiles)
			{
				logger.info("#########################################");
				
				MatrixMobileConfig matrixMobileConfig = new MatrixMobileConfig();
					
				// try-with-resources closes the file reader whether or not parsing succeeds.
				try (FileReader configFileReader = new FileReader(configFile)) {
					Map<String, Object> yamlMaps = (Map<String, Object>) new Yaml().load(configFileReader);
					JSONObject matrixMobileConfigYAMLObj = new JSONObject(yamlMaps);
					setMatrixMobileConfig(matrixMobileConfigYAMLObj, matrixMobileConfig);
					// setMatrixMobileConfig has already stored this same object with the reader's
					// file name; this overwrites it with the actual file name.
					matrixMobileConfig.setFileName(configFile.getName());
				} catch (Exception e) {
					logger.severe("[YAMLParser] config file " + configFile.getName() + " is not read.", e);
				}
			}
		}
	}
	
	/**
	 * Requires appID plus a matrixMobile object holding refreshUpdatePolicy and frameworkType. A
	 * missing key throws JSONException, which the caller logs, and no MatrixMobileConfig is added.
	 */
	private static void setMatrixMobileConfig(JSONObject matrixMobileConfigYAMLObj, MatrixMobileConfig matrixMobileConfig)
	{
		String appID = matrixMobileConfigYAMLObj.getString("appID");
		logger.info("appID = " + appID);
		JSONObject matrixMobileConfigObj = null;
		
		try{
			matrixMobileConfigObj = matrixMobileConfigYAMLObj.getJSONObject("matrixMobile");
		}
		catch(JSONException je)
		{
			// retry after rebuilding the object from its JSON text
			String temp = matrixMobileConfigYAMLObj.toString();
			matrixMobileConfigYAMLObj = new JSONObject(temp);
			matrixMobileConfigObj = matrixMobileConfigYAMLObj.getJSONObject("matrixMobile");
		}
		 
		// A refresh config is built only when the policy is true and the section exists. The
		// section is removed either way, so it never appears in the stored config.
		if(matrixMobileConfigObj.getBoolean("refreshUpdatePolicy"))
		{
			if(matrixMobileConfigYAMLObj.has("refreshUpdate"))
			{
				JSONObject refreshConfigObj = matrixMobileConfigYAMLObj.getJSONObject("refreshUpdate");
				setRefreshConfig(refreshConfigObj, appID);
			}
		}
		matrixMobileConfigYAMLObj.remove("refreshUpdate");

		String frameworkType = (String) matrixMobileConfigObj.get("frameworkType");
		// The comparison is case-insensitive, so "WebSquare" matches. Any other framework has its
		// websquare section stripped from the stored config.
		if(frameworkType.toLowerCase().equals("websquare") && matrixMobileConfigYAMLObj.has("websquare"))
		{
			JSONObject websquareConfigObj = matrixMobileConfigYAMLObj.getJSONObject("websquare");
			// This is a static field, so with several configs it holds the last websquare section
			// processed.
			WebSquareResourceInfo.webSquare = websquareConfigObj;
			// getJSONObject returns the nested object itself, so keys added by setWebSquareConfig
			// show up inside the stored config.
			setWebSquareConfig(matrixMobileConfigYAMLObj);
		}
		else
		{
			matrixMobileConfigYAMLObj.remove("websquare");
		}		
		matrixMobileConfig.setAppID(appID);
		matrixMobileConfig.setMatrixMobileVersion(Constant.MATRIX_MOBILE_VERSION);
		matrixMobileConfig.setFileName(MatrixMobileFileReader.configFileName);
		matrixMobileConfig.setMatrixMobileConfig(matrixMobileConfigYAMLObj);
		matrixMobileConfigs.add(matrixMobileConfig);
	}
	
	/**
	 * Adds server version, resource file list and engine path to the websquare section; it does
	 * nothing if either object is null.
	 */
	private static void setWebSquareConfig(JSONObject targetObject) {
		if(targetObject == null || WebSquareResourceInfo.webSquare == null){return;}
	    
		JSONObject json = targetObject.getJSONObject("websquare");
	    String version = WebSquareResourceInfo.getWebSquareServerVersion();
	    json.put("serverVersion", version);
	    // set resource file list info
	    json.put("resourceSize", WebSquareResourceInfo.getFileListJson(contextPath));
	    // set enginePath for websquare engine file path 
	    json.put("enginePath", WebSquareResourceInfo.getEnginePath());
	}
	
	@SuppressWarnings("rawtypes")
	private static void setRefreshConfig(JSONObject refreshConfigObj, String appID)
	{
		try
		{
			Vector<Hashtable> resourceRuleTableVector = new Vector<Hashtable>();
			JSONArray resourceRuleTableArr = refreshConfigObj.getJSONArray("resourceRuleTable");
			String cachePeriod = refreshConfigObj.getString("cachePeriod");
			String resourcePath = refreshConfigObj.getString("resourcePath");
			String zipResourcePath = refreshConfigObj.getString("zipResourcePath");
			String listFilter = refreshConfigObj.getString("listFilter");
			String fileCheckAlgorithm = refreshConfigObj.getString("fileCheckAlgorithm");
			
			// Ensures a trailing comma, for example "js,css" becomes "js,css,", while "js,css," is
			// left as is.
			if(!(listFilter.endsWith(",")))
			{
				listFilter = listFilter + ",";
			}
	
			getRuleTable(resourceRuleTableVector, resourceRuleTableArr);
			logger.info("[RefreshUpdate] zipResourcePath : " + zipResourcePath);
			logger.info("[RefreshUpdate] listFilter : " + listFilter);
			logger.info("[RefreshUpdate] fileCheckAlgorithm : " + fileCheckAlgorithm);
		
			for(int k = 0; k < resourceRuleTableVector.size(); k++)
			{
				logger.info("[RefreshUpdate] resourceRuleTableVector[" + k + "] = " + resourceRuleTableVector.get(k));
			}
			
			RefreshUpdateConfig refreshUpdateConfig = new RefreshUpdateConfig(appID, cachePeriod, resourcePath, zipResourcePath, resourceRuleTableVector, listFilter, fileCheckAlgorithm, "3");
			RefreshUpdate.refreshUpdateConfigs.add(refreshUpdateConfig);
		}	
		catch(Exception e)
		{
			logger.severe("[RefreshUpdate] RefreshUpdate config is not read. AppID = " + appID + " (" + e.getMessage() + ")");
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void getRuleTable(Vector<Hashtable> resourceRuleTableVector,	JSONArray resourceRuleTableArr) {
		  
	    for(int j = 0; j < resourceRuleTableArr.length(); j++)	    
	    {
	      JSONObject resourceRuleObj = resourceRuleTableArr.getJSONObject(j);
	      String type = "";
	      if(resourceRuleObj.has("type"))
	      {
	    	  type = resourceRuleObj.getString("type");
	      }
	      String location = "";
	      if(resourceRuleObj.has("location"))
	      {
	    	  location = resourceRuleObj.getString("location");
	      }  
	      String link = "";
	      if(resourceRuleObj.has("link"))
	      {
	    	  link = resourceRuleObj.getString("link");
	      }
	      String filter = "";
	      if(resourceRuleObj.has("filter"))
	      {
	    	  filter = resourceRuleObj.getString("filter");
	      } 
	      Hashtable<String, String> table = new Hashtable<String, String>();
	      if(!(type.equals("")))
	      {
	    	  table.put("type", type);	  
	      }
	      if(!(location.equals("")))
	      {
	    	  if(!(location.endsWith(String.valueOf(File.separatorChar))))
	    	  {
	    		  location = location.concat(String.valueOf(File.separatorChar));
	    	  }
	    	  table.put("location", location);	  
	      }
	      if(!(link.equals("")))
	      {
	    	  if(!(link.endsWith(String.valueOf(File.separatorChar))))
	    	  {
	    		  link = link.concat(String.valueOf(File.separatorChar));
	    	  }
	    	  table.put("link", link);	  
	      }
	      if(!(filter.equals("")))
	      {
	    	  table.put("filter", filter);	  
	      }
	      resourceRuleTableVector.add(table);
	    }
	}
	
	/**
	 * Returns the live static vector, which a rebuilt instance replaces.
	 */
	public Vector<MatrixMobileConfig> getMatrixMobileConfig() { return matrixMobileConfigs; }
	
	private static String getPath()
	{
		String path = RefreshUpdate.getHome();
		
		if(path == null)
		{
			path = Utility.toPlatform(System.getProperty("MATRIX_MOBILE_HOME"));
			
			if("".equals(path)){
				path = Utility.toPlatform(System.getenv("MATRIX_MOBILE_HOME"));
			}
			if("".equals(path)){
				path = Utility.toPlatform(System.getProperty("osgi.install.area")); 
			}
		}		
		
		logger.info("::  MATRIX_MOBILE_HOME = " + path);
		return path;
	}
	
	@SuppressWarnings("rawtypes")
	private static Vector getConfigReader(String reader) {
		Vector retVal = new Vector();
        Class c;
        try{
        	c = ClassUtil.get( reader );
        	resImpl = (MatrixMobileAbstractResource) c.newInstance();
        	String[] configArr = resImpl.getResource( ResourceType.CONFIG );
        	retVal.addAll(Arrays.asList(configArr));
        }
        catch( Exception e ){
        	logger.severe( "MatrixMobileAbstractResource Init Error. ["+ reader + "] (Config)" );
        }
		return retVal;  
	}
	
	/**
	 * The first non-empty value wins, checked in this order: RefreshUpdate.getHome, the servlet
	 * field, the system property, the environment variable, then osgi.install.area. For example,
	 * "/opt/mm" and "/opt/mm/" both lead to "/opt/mm/config/".
	 */
	private static Vector<File> getConfigs()
	{
		String path = RefreshUpdate.getHome();
		if(path == null) {
			path = MatrixMobileServlet.matrixMobileHome;
			if(path == null || path.equals("")) {
			    path = Utility.toPlatform(System.getProperty("MATRIX_MOBILE_HOME"));
			}
			if(path == null || path.equals("")) {
			    path = Utility.toPlatform(System.getenv("MATRIX_MOBILE_HOME"));
			}
			if(path == null || path.equals("")) {
				path = Utility.toPlatform(System.getProperty("osgi.install.area")); 
			}
		}
		
		logger.info("::  MATRIX_MOBILE_HOME = " + path);
		String postFix;
		
		if(path.endsWith(File.separator)){
			postFix = "config" + File.separator;
		}else{
			postFix = File.separator + "config" + File.separator;
		}
		
		Vector<File> fileList = new Vector<File>();
		File configdir = new File(path.trim() + postFix.trim());
		
		logger.info("::  MATRIX_MOBILE_HOME Config Path = " + configdir.getAbsolutePath());
		
		// Only names ending in lowercase ".yaml" are taken, so ".yml" and ".YAML" files are
		// ignored, and subfolders are not searched.
		File configFiles[] = configdir.listFiles(new FilenameFilter() {	
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".yaml");
			}
		});
		// listFiles returns null when the folder is missing or unreadable, giving an empty list.
		// Its order is not specified, so config order may vary.
		if(configFiles!=null){
			Collections.addAll(fileList, configFiles);
		}
			
		return fileList;
	}
		
}
