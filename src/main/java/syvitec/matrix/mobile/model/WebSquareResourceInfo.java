/*
 * Finds the WebSquare engine version by reflection when the class loads, caches the zip files
 * found in the engine directory, and builds the Android and iOS engine archive paths.
 * getFileListJson fills the shared fileList and may replace enginePath from webSquare, so calling
 * it before getEnginePath changes what getEnginePath returns. getEnginePath builds its JSON once
 * and returns that same object on every later call. webSquare must be assigned before the first
 * getFileListJson call that finds fileList empty.
 */
package syvitec.matrix.mobile.model;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class WebSquareResourceInfo {
    
    /**
     * Stays empty if both reflective lookups fail, and the guessed paths then carry no version
     * text.
     */
    static private String WEBSQUARE_SERVER_VERSION = "";
    /**
     * Engine directory relative to the context path; getFileListJson may replace it with
     * webSquare's engineResourceLocation.
     */
    static private String enginePath = "/hybridEngine";
    static private JSONObject enginePathJSON = null;
    /**
     * Maps each zip file name to its byte length as a decimal string; filled at most once, by the
     * first call that finds it empty.
     */
    static private HashMap fileList = new HashMap();
    static public JSONObject webSquare = null;

    static {
        // First attempt: static getEngineVersion on WebSquareObject; any failure, including a
        // missing class, is swallowed.
        try {
            String clazz = "websquare.WebSquareObject";
            Class c = null;
            // Prefers the thread's context loader and falls back to Class.forName when there is
            // none or it cannot find the class.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                c = Class.forName(clazz);
            } else {
                try {
                c = cl.loadClass(clazz);
                } catch (ClassNotFoundException notFound) {
                    c = Class.forName(clazz);
                }
            }
            if (c != null){
                WEBSQUARE_SERVER_VERSION = (String)c.getMethod("getEngineVersion").invoke(null);
            }
        } catch (Exception e) {
        }

        // Second attempt: create a WebSquareEngine instance and call its instance
        // getEngineVersion.
        if(WEBSQUARE_SERVER_VERSION.equals("")){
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
                if (c != null){
                    Object o = c.newInstance();
                    Method method = o.getClass().getMethod("getEngineVersion");
                    WEBSQUARE_SERVER_VERSION = (String) method.invoke(o);
                }
            } catch (Exception e) {
            }
        }
    }

    static public JSONObject getFileListJson(String contextPath){
        // The disk is scanned only while the map is empty; later calls rebuild the JSON from the
        // cached map.
        if(fileList.isEmpty()){

            //전략이 필요하다.
            if(webSquare.has("engineResourceLocation")){
                enginePath = webSquare.getString("engineResourceLocation");
            }
            
            // Plain string concatenation, so "/app" plus "/hybridEngine" gives /app/hybridEngine.
            File engineDir = new File(contextPath + enginePath);
            if(engineDir.exists()){
                //파일 리스트를 얻는다.
                File [] files = engineDir.listFiles();
                for(File file : files)
                {
                    String strFileName 	= file.getName();
                    // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name;
                    // "engine.ZIP" yields "zip" after lowercasing.
                    int pos 					= strFileName.lastIndexOf(".");
                    String ext 				= strFileName.substring(pos +1);
                    ext = ext.toLowerCase();
    
                        // Directories are skipped, so only regular files with a zip extension are
                        // recorded.
                        if(file.isFile())
                        {
                        if(ext.equals("zip")){
                            String len = Long.toString(file.length());
                            fileList.put(strFileName,  len);
                        }
                    }
                }
            }
        }
        
        // A fresh JSONObject is built on each call from the current map.
        JSONObject json = new JSONObject();
        for(Object key : fileList.keySet()){
			json.put(key.toString(), fileList.get(key));
		}
		
		return json;
    }

    static public String getWebSquareServerVersion(){
        return WEBSQUARE_SERVER_VERSION;
    }

    static public JSONObject getEnginePath(){
        if(enginePathJSON == null){
            enginePathJSON = new JSONObject();

            // Turns each backslash into a forward slash, so \hybridEngine becomes /hybridEngine.
            enginePath = enginePath.replaceAll("\\\\","\\/");
            String KEY_ANDROID = "Android";
            String KEY_IOS = "iOS";
            String POST_FIX_ANDROID = "_hybrid_android";
            String POST_FIX_IOS = "_hybrid_iphone";
            String commonPath;

            // With no scanned zips the names are guessed: version "X" gives
            // enginePath/X_1.5_hybrid_android.zip and enginePath/X_1.5_hybrid_iphone.zip.
            if(fileList.isEmpty()){
                final String IMMUTABLE_JDK_VERSION = "_1.5";
                commonPath = enginePath + "/" + WEBSQUARE_SERVER_VERSION + IMMUTABLE_JDK_VERSION;                
                enginePathJSON.put(KEY_ANDROID, commonPath + POST_FIX_ANDROID + ".zip");
                enginePathJSON.put(KEY_IOS, commonPath + POST_FIX_IOS + ".zip");
            } else {
                for(Object key : fileList.keySet()){
                    String fileName = key.toString();
                    // A name must contain both the server version and the platform marker; if
                    // several match, the last one in HashMap iteration order wins.
                    if(fileName.contains(WEBSQUARE_SERVER_VERSION) && fileName.contains("_hybrid_android")){
                        enginePathJSON.put(KEY_ANDROID, enginePath + "/" + fileName);
                    } else if(fileName.contains(WEBSQUARE_SERVER_VERSION) && fileName.contains("_hybrid_iphone")){
                        enginePathJSON.put(KEY_IOS , enginePath + "/" + fileName);
                    }
                }

                //찾지 못하면 Immutable JDK Version 기본 경로를 사용한다.
                if(enginePathJSON.length() == 0){
                    final String IMMUTABLE_JDK_VERSION = "_1.5";
                    commonPath = enginePath + "/" + WEBSQUARE_SERVER_VERSION + IMMUTABLE_JDK_VERSION;                
                    enginePathJSON.put(KEY_ANDROID, commonPath + POST_FIX_ANDROID + ".zip");
                    enginePathJSON.put(KEY_IOS, commonPath + POST_FIX_IOS + ".zip");
                }
            }
        }
        return enginePathJSON;
    }

}
