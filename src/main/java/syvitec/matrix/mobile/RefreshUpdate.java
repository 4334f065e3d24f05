/*
 * Produces, per app, a text table of resource files with their hashes that clients can compare
 * against, caches that table for a configured period, and queues generation of a patch zip for it.
 * setCache turns refreshUpdateConfigs into entries in resourceRuleTableMap; without those entries
 * checkRefreshUpdate finds no rules and builds an empty table. checkRefreshUpdate walks accept
 * rules through getRefreshInfoByTable, getRefreshInfo, isTable and addToTable, reusing per-file
 * hashes until lastModified changes. It then pushes a request onto requestQueue for the daemon
 * thread started in the static initializer, which keeps at most a set number of zips.
 * getRefreshUpdateZipStream returns a built zip's bytes.
 */
package syvitec.matrix.mobile;

import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.model.CacheObj;
import syvitec.matrix.mobile.model.MatrixMobileConfig;
import syvitec.matrix.mobile.model.RefreshUpdateConfig;
import syvitec.matrix.mobile.model.TableObj;
import syvitec.matrix.mobile.util.Utility;
import syvitec.matrix.mobile.util.YAMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class RefreshUpdate { 
	
	private static final WLogger2 logger = WLogger2.getInstance();
	
	/**
	 * Per-app settings keyed by appID plus a suffix (_location, _link, _type, _filter,
	 * _defaultFilter, _cache, _cachePeriod, _cacheCreateDate, _resourcePath, _cacheMsg). The four
	 * rule arrays are parallel: index i describes rule i in each.
	 */
	private static Hashtable resourceRuleTableMap = new Hashtable();
	
	/**
	 * Maps the hash of a refresh table to its zip path. Insertion order makes the first key the
	 * oldest zip, which is what eviction removes; the worker holds this map's monitor for its
	 * whole check-evict-build sequence.
	 */
	public static final Map zipHash = Collections.synchronizedMap(new LinkedHashMap());
	
	/**
	 * Pending zip requests, each a String[7]: [0] hash table, [1] resource path, [2] zip
	 * directory, [3] hash algorithm, [4] appID, [5] max zip count, [6] table of path and
	 * lastModified. Its own monitor guards it and the worker waits on it.
	 */
	private static final List<String[]> requestQueue = new ArrayList<String[]>();


	/**
	 * Keys of the map returned by checkRefreshUpdate.
	 */
	public static final String refreshUpdateHashTable = "refreshUpdateHashTable";
	public static final String refreshUpdateZipResourcePath = "refreshUpdateZipResourcePath";
	/**
	 * Loaded configs; releaseInstance sets this to null.
	 */
	public static Vector<RefreshUpdateConfig> refreshUpdateConfigs;
	
	/**
	 * Last home passed to checkRefreshUpdate, returned by getHome.
	 */
	private static String matrixMobileHome;
	
	// Background worker that builds patch zip files for queued refresh requests
	static {
		try {
			
			Runnable r = new Runnable() {
				@Override
				public void run() {					
					String refreshHash = null;
					String refreshHashZip = null;
					String resourcePath = null;
					String zipResourcePath = null;
					String fileCheckAlgorithm = null;
					// Starts at 3 and is replaced by a request's [5] value when non-empty; a later
					// request with an empty [5] keeps whatever value the previous request set.
					int zipCountMax = 3;
					File dir = null;
					while(true) {
						try {
							synchronized (requestQueue) {
								// The loop re-checks after each wakeup; checkRefreshUpdate calls
								// notifyAll after adding.
								while(requestQueue.isEmpty()) {
									logger.info("[RefreshUpdatePatchGenerator] queue wait.");
									requestQueue.wait();
								}
								String[] queueData = requestQueue.remove(0);
								refreshHash = queueData[0];
								refreshHashZip = queueData[6];
								resourcePath = queueData[1];
								zipResourcePath = queueData[2];
								fileCheckAlgorithm = queueData[3];
								// A non-numeric [5] throws NumberFormatException, which the
								// general catch handles, so that request produces no zip.
								zipCountMax = queueData[5].equals("") ? zipCountMax : Integer.parseInt(queueData[5]);
								logger.info("[RefreshUpdatePatchGenerator] queue fetched.");
							}
							
							synchronized (zipHash) {
								if(!zipResourcePath.equals("")) {
									String path = null;
									String zipPath = null;
									String hashKey = null;
									File zipPathFile = new File(zipResourcePath);
									if(!zipPathFile.exists()) {
										zipPathFile.mkdirs();
									}
									// Remove stale zip files left over when nothing is tracked yet
									File[] zipFileList = zipPathFile.listFiles();
									if(zipFileList.length > 0) {
										// Existing .zip files are deleted only while zipHash is
										// empty, as on the first request after startup, since none
										// of them is tracked for eviction.
										if(zipHash.size() == 0) {
											for(File file : zipFileList) {
												if(!file.isDirectory() && file.getName().indexOf(".zip") > 0) {
													file.delete();
												}
											}
										}
									}
									long start = System.currentTimeMillis();
									// The zip is named by the hash of the whole table, so
									// identical tables share one zip; a hashKey of abc gives <zip
									// dir>/abc.zip.
									hashKey = Utility.makeHash(refreshHash, fileCheckAlgorithm);
									path = (String) zipHash.get(hashKey);
									zipResourcePath = Utility.toPlatform(zipResourcePath);
									zipPath = zipResourcePath + File.separator + hashKey + ".zip";
									if(path == null) {
										// Evict the oldest zip once the limit is reached
										if(zipHash.size() >= zipCountMax) {										
											logger.info("[RefreshUpdatePatchGenerator] Check[file count] : " + zipHash.size());
											// With a limit of 3 and three tracked zips, the first
											// one added is removed from the map and deleted from
											// disk before the fourth is built.
											Object key = zipHash.keySet().iterator().next();											
											String fpath = (String) zipHash.get(key);
											zipHash.remove(key);
											File f = new File(fpath);
											if (f.isFile()) {
												if(f.delete()) {
													logger.info("[RefreshUpdatePatchGenerator] Remove[first file] : " + fpath);
												}
											}
										}									
										File zipFile = new File(zipPath);
										// An untracked file that already has this name is reused
										// rather than rebuilt; either way it is recorded below.
										if(!zipFile.exists()) {
											dir = new File(resourcePath);
											// Builds the zip from resourcePath using both the hash
											// table and the path/lastModified table.
											Utility.makePatchZip(zipFile.getAbsolutePath(), dir, refreshHash, refreshHashZip);
											long end = System.currentTimeMillis();
											logger.info("[RefreshUpdatePatchGenerator] Created. file : " + zipPath + ", elapsed time : " + (end - start) + " ms");
										} else {
											logger.info("[RefreshUpdatePatchGenerator] Skip[already generated]. zipFile exists. file : " + zipPath);
										}
										zipHash.put(hashKey, zipPath);
									} else {
										logger.info("[RefreshUpdatePatchGenerator] Skip[already generated]. file : " + zipPath);
									}
								}
							}
							Thread.sleep(100);
						} catch(InterruptedException e) {
							break;
						} catch(Exception e) {
							// a failed request only loses its own zip; the generator goes on with the next
							e.printStackTrace();
						}
					}
				}
			};
			Thread th = new Thread( r, "RefreshUpdatePatchGenerator");
			th.setDaemon(true);
			th.start();
		} catch(Exception ee) {
			logger.severe("Initializer thread failed. " + ee.getMessage());
			ee.printStackTrace();
		}
	}
	
	/**
	 * Turns each RefreshUpdateConfig into per-app entries. Rule arrays are stored only when the
	 * app has rules, but the default filter, an empty file cache, the period and a cacheCreateDate
	 * of 0 are reset every time, so cached hashes are discarded and the next check rebuilds the
	 * table.
	 */
	public static void setCache() {
		try {

			if(refreshUpdateConfigs != null && refreshUpdateConfigs.size() > 0) {
				Enumeration e = refreshUpdateConfigs.elements();
				while( e.hasMoreElements() ) {
					RefreshUpdateConfig item = (RefreshUpdateConfig)e.nextElement();
					
					String appID = item.appID;
					// Falls back to 10000 ms when cachePeriod is missing or not a number.
					long cachePeriod = 10000;
					try {
						cachePeriod = Long.parseLong( item.cachePeriod );
					} catch(Exception ee) {}
							
					String resourcePath = item.resourcePath;
					Vector resourceRuleTableVec = item.resourceRuleTable;
					String filter = item.listFilter;
					
					if (resourceRuleTableVec != null && resourceRuleTableVec.size() > 0) {
						String[] locations = new String[resourceRuleTableVec.size()];
						String[] types = new String[resourceRuleTableVec.size()];
						String[] filters = new String[resourceRuleTableVec.size()];
						String[] links = new String[resourceRuleTableVec.size()];
	
						for(int i = 0; i < resourceRuleTableVec.size(); i++ ) {
							Hashtable resourceRule = (Hashtable) resourceRuleTableVec.elementAt( i );
							// The trailing separator makes prefix checks line up at directory
							// boundaries; on Unix, resourcePath /res and location /www give
							// /res/www/.
							String absoluteLocation = Utility.toPlatform(resourcePath + resourceRule.get("location"));
							if(!absoluteLocation.endsWith(String.valueOf(File.separatorChar)) ) {
								absoluteLocation = absoluteLocation.concat(String.valueOf(File.separatorChar));
							}
							locations[i] = absoluteLocation;
							types[i] = (String) resourceRule.get("type");
							filters[i] = (String) resourceRule.get("filter");
							// A rule without its own filter uses the app's listFilter unchanged. A
							// rule's own filter gets a trailing comma so that getTableObjWithPath
							// can match "ext," tokens, turning "js,css" into "js,css,".
							if (filters[i] == null) filters[i] = filter;
							else {
								filters[i] = filters[i] + ",";
							}
							String link = (String) resourceRule.get("link");
							// A link names where files are actually read from, while the location
							// stays the path reported to clients.
							if( link != null ) {
								String absoluteLinkLocation = Utility.toPlatform(resourcePath + resourceRule.get("link"));
								if(!absoluteLinkLocation.endsWith(String.valueOf(File.separatorChar)) ) {
									absoluteLinkLocation = absoluteLinkLocation.concat(String.valueOf(File.separatorChar));
								}
								links[i] = absoluteLinkLocation;
							} else {
								links[i] = null;
							}
						}
						
						resourceRuleTableMap.put(appID + "_location", locations);
						resourceRuleTableMap.put(appID + "_link", links);
						resourceRuleTableMap.put(appID + "_type", types);
						resourceRuleTableMap.put(appID + "_filter", filters);
					}
										
					resourceRuleTableMap.put(appID + "_defaultFilter", filter);
					resourceRuleTableMap.put(appID + "_cache", new Hashtable());
					resourceRuleTableMap.put(appID + "_cachePeriod", cachePeriod);
					resourceRuleTableMap.put(appID + "_cacheCreateDate", Long.valueOf(0));
					resourceRuleTableMap.put(appID + "_resourcePath", item.resourcePath);
	
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the zip directory relative to resourcePath and either the table text or "No
	 * Application ID" for an unknown app. A table younger than cachePeriod is served from cache;
	 * otherwise it is rebuilt and stored, and a zip request is queued when the table and both
	 * paths are non-empty.
	 */
	public static ConcurrentHashMap checkRefreshUpdate(String appID, String matrixMobileHome) throws Exception {

		long currentTime = System.currentTimeMillis();
		
		long cachePeriod = 0;
		long cacheCreateDate = 0;
		String resourcePath = null;
		
		// Called only while configs are unset; its return value is not used.
		if(refreshUpdateConfigs == null) {
			YAMLParser.getInstance();
		}
		
		RefreshUpdate.matrixMobileHome = matrixMobileHome; 
		ConcurrentHashMap<String, String> ret = new ConcurrentHashMap<String, String>();
		
		RefreshUpdateConfig config = getRefreshUpdateConfig(appID);
		
		if(config != null) { 
			String zipResourcePath = config.zipResourcePath;
			// Removes the resource path from the zip directory, so /res/zip with /res becomes
			// /zip.
			ret.put(RefreshUpdate.refreshUpdateZipResourcePath, zipResourcePath.replace( config.resourcePath, ""));
			try {
				// A missing entry becomes the string "null", which fails to parse and leaves 0; a
				// period of 0 never serves the cache.
				cachePeriod = Long.parseLong( String.valueOf( resourceRuleTableMap.get( appID + "_cachePeriod" ) ) );
			} catch(Exception e) {}
			try {
				cacheCreateDate = Long.parseLong( String.valueOf( resourceRuleTableMap.get( appID + "_cacheCreateDate" ) ) );
			} catch(Exception e) {}
			
			// With a period of 10000 and a table built 4000 ms ago, the cached table is returned.
			// The 0 set by setCache makes the age equal to the full epoch time, which forces a
			// rebuild.
			if(currentTime - cacheCreateDate < cachePeriod ) {
				String cacheRet = (String) resourceRuleTableMap.get( appID + "_cacheMsg" );
				logger.info("Cache Return. cache period : " + cachePeriod + ", cache age : " + (currentTime - cacheCreateDate));
				
				// If no table is stored yet, the code falls through and rebuilds even within the
				// period.
				if (cacheRet != null) {
					ret.put(RefreshUpdate.refreshUpdateHashTable, cacheRet);
					return ret;
				}
			}
			
			StringBuilder sb = new StringBuilder();
			StringBuilder sbZip = new StringBuilder();
			getRefreshInfoByTable(appID, sb, sbZip, config);
			
			String refreshHashStr = sb.toString().trim();
			String refreshHashZipStr = sbZip.toString().trim();
			
			// The time is taken after the walk, so the period counts from when the build finished.
			resourceRuleTableMap.put(appID + "_cacheCreateDate", System.currentTimeMillis());
			ret.put(RefreshUpdate.refreshUpdateHashTable, refreshHashStr);
			resourceRuleTableMap.put(appID + "_cacheMsg", refreshHashStr);
			
			String zipCountMax = config.zipCountMax;
			synchronized (requestQueue) {
				resourcePath = config.resourcePath;
				
				if(!zipResourcePath.equals("")) {
					// An empty table means no accepted files, so no zip is requested.
					if (!refreshHashStr.equals("") && !resourcePath.equals("")) {
						String[] queueData = new String[7];
						queueData[0] = refreshHashStr;
						queueData[1] = resourcePath;
						queueData[2] = zipResourcePath;
						queueData[3] = config.fileCheckAlgorithm;
						queueData[4] = appID;
						queueData[5] = zipCountMax;
						queueData[6] = refreshHashZipStr;
						
						requestQueue.add(queueData);
						requestQueue.notifyAll();
					}
				}
			}
		} else {
		 	ret.put(RefreshUpdate.refreshUpdateHashTable, "No Application ID");
		}

		return ret;
	}

	/**
	 * Visits rules in order. Each accept rule whose path, or link if one is set, exists is walked
	 * recursively when it is a directory, or added directly when it is a file. Reject rules take
	 * effect through isTable during the walk.
	 */
	private static void getRefreshInfoByTable(
    		String appID, StringBuilder sb, StringBuilder sbZip, RefreshUpdateConfig config) throws Exception {
        
    	String[] locations = (String[])resourceRuleTableMap.get( appID + "_location" );
    	String[] links = (String[])resourceRuleTableMap.get( appID + "_link" );    	
        String[] types = (String[])resourceRuleTableMap.get( appID + "_type" );        
        String resourcePath = config.resourcePath;
        
        if(locations != null && links != null) {
	        for(int i = 0; i < locations.length; i++) {
	        	String location = locations[i];
	        	if( links[i] != null ) {
	        		location = links[i];
	        	}
	        	File locationFile = new File(location);
	        	if( types[i].equals( "accept" ) && locationFile.exists() ) {
	        		if( locationFile.isDirectory() ) {
	        			getRefreshInfo( locationFile, appID, sb, sbZip, config );
	        		} else {
	        			addToTable(appID, locationFile, sb, sbZip, resourcePath);
	        		}
	        	}
	        }
        }
    }

    
    @SuppressWarnings("unchecked")
	private static void getRefreshInfo(File dir, String appID, StringBuilder sb, StringBuilder sbZip, RefreshUpdateConfig config) throws Exception {
        
    	String resourcePath = config.resourcePath;
    	
    	File[] list = null;
        if (dir == null) {
        	list = new File(resourcePath).listFiles();
        } else {
        	list = dir.listFiles();
        }
        
        if (list == null) return;
        Arrays.sort(list);
        
        for (int i=0; i<list.length; i++) {
            if (list[i].isDirectory()) {
                if ( isTable( appID, list[i] ) ) {
                	getRefreshInfo( list[i], appID, sb, sbZip, config );
                }
            } else {
        		addToTable(appID, list[i], sb, sbZip, resourcePath);
            }
        }
    }

    @SuppressWarnings("unchecked")
	private static boolean isTable(String appID, File file) {
    	Hashtable cache = (Hashtable)resourceRuleTableMap.get( appID + "_cache" );
    	
    	String key = Utility.toPlatform( file.getAbsolutePath() );
    	CacheObj ret = (CacheObj) cache.get( key );
    	if( ret != null ) {
    		return ret.status;
    	}
    	
    	boolean isTable = true;
    	
    	String[] locations = (String[])resourceRuleTableMap.get( appID + "_location" );
    	String[] links = (String[])resourceRuleTableMap.get( appID + "_link" );    	
        String[] types = (String[])resourceRuleTableMap.get( appID + "_type" );
    	
        if( locations != null && links != null && types != null ) {
	        for(int i = 0; i < locations.length; i++) {
	        	if( types[i].equals( "reject" ) ) {
	            	String location = locations[i];
	            	if( links[i] != null ) {
	            		location = links[i];
	            	}
	            	String compareLocation = location;
	            	String compareKey = key;
	            	if( !compareLocation.endsWith(  File.separator ) ) compareLocation = compareLocation + File.separator;
	            	if( !compareKey.endsWith(  File.separator ) ) compareKey = compareKey + File.separator;
	            	
	            	if( compareKey.equals( compareLocation ) ) {
	            		isTable = false;
	            		break;
	            	}
	        	}
	        }
        }
        
        if( isTable ) {
	        ret = new CacheObj();
			ret.status = true;
			cache.put( key, ret );        	
        } else {
        	cache.put( key, new CacheObj() );
        }
        
		return isTable;
    }
    

    @SuppressWarnings("unchecked")
	private static void addToTable(String appID, File file, StringBuilder sb, StringBuilder sbZip, String resourcePath) {
    	Hashtable cache = (Hashtable)resourceRuleTableMap.get( appID + "_cache" );
    	
    	String filePath = Utility.toPlatform( file.getAbsolutePath() );
    	TableObj tableObj = getTableObjWithPath(appID, file);
    	String locationKey = filePath.substring(filePath.lastIndexOf(Utility.toPlatform( resourcePath ) ) + Utility.toPlatform( resourcePath ).length() );
    	
    	CacheObj ret = (CacheObj) cache.get( locationKey );
    	if( ret != null ) {
    		if( ret.status ) {
    			String path = getLinkPath(resourcePath, filePath, tableObj, locationKey);
                	// The hash is recomputed only when the file's lastModified differs from the
                	// cached value.
                	if( file.lastModified() != ret.lastModified ) {
                		ret.lastModified = file.lastModified();
                		ret.hashStr = Utility.makeHash( file );
                	}                	
					sb.append(Utility.toUnixFileSystem(path)).append(",").append(ret.hashStr).append("\n");
					sbZip.append(locationKey).append(",").append(file.lastModified()).append("\n");
    		}
    	} else {
    		if (tableObj.isTargetFile) {
    	        ret = new CacheObj();
    			ret.status = true;
    	        ret.key = locationKey;
    	        ret.lastModified = file.lastModified();
    	        String path = getLinkPath(resourcePath, filePath, tableObj, locationKey);
	            ret.hashStr = Utility.makeHash( file );
				sb.append(Utility.toUnixFileSystem(path)).append(",").append(ret.hashStr).append("\n");
    			sbZip.append(locationKey).append(",").append(file.lastModified()).append("\n");
    			cache.put( locationKey, ret );
    		} else cache.put( locationKey, new CacheObj() );
    	}
    }
    
    /**
     * For files reached through a link, replaces the link prefix with the rule's location. It
     * assumes resourcePath ends at the same offset in filePath, link and location. With
     * resourcePath /res, location /res/www/, link /res/shared/ and file /res/shared/a.js, linkPath
     * is /shared/, locationPath is /www/ and the result is /www/a.js.
     */
    private static String getLinkPath(String resourcePath, String filePath, TableObj tableObj, String locationKey) {
    	String path = locationKey;
		if(tableObj.link != null) {
			String linkPath = tableObj.link.substring(filePath.lastIndexOf(Utility.toPlatform( resourcePath ) ) + Utility.toPlatform( resourcePath ).length() );
			String locationPath = tableObj.location.substring(filePath.lastIndexOf(Utility.toPlatform( resourcePath ) ) + Utility.toPlatform( resourcePath ).length() );
			path = locationPath + locationKey.substring(locationKey.lastIndexOf(linkPath) + linkPath.length());
        }    		
    	return path;
    }
    
    @SuppressWarnings("unchecked")
	private static TableObj getTableObjWithPath(String appID, File file) {
        String[] locations = (String[])resourceRuleTableMap.get( appID + "_location" );
    	String[] links = (String[])resourceRuleTableMap.get( appID + "_link" );
    	String[] types = (String[])resourceRuleTableMap.get( appID + "_type" );
    	String[] filters = (String[])resourceRuleTableMap.get( appID + "_filter" );
    	String resourcePath = (String)resourceRuleTableMap.get( appID + "_resourcePath" );
    	TableObj tableObj = new TableObj();
    	
	    if(locations != null && links != null) {
	        for(int i = 0; i < locations.length; i++) {
            	String location = locations[i];
            	if( links[i] != null ) {
            		location = links[i];
            	}
		        String fileType = file.getName();
		        if(fileType.lastIndexOf('.') != -1 && fileType.lastIndexOf('.') < fileType.length() - 1) {
		        	fileType = fileType.substring(fileType.lastIndexOf('.') + 1);
		        }
		    	if ( types[i].equals("accept") && file.getAbsolutePath().indexOf(location) == 0 && filters[i].contains(fileType + ",")) {
		    		tableObj.location = locations[i];
		    		tableObj.link = links[i];
		    		tableObj.type = types[i];
		    		tableObj.filter = filters[i];
		    		tableObj.isTargetFile = true;
		    		return tableObj;
		    	}
	        }
	    }		
    	return tableObj;
    }
    
    
    /**
     * Null until checkRefreshUpdate has run.
     */
    public static String getHome() {
    	return matrixMobileHome;
    }

    /**
     * Linear search in which the first exact appID match wins; returns null when none matches.
     */
    private static RefreshUpdateConfig getRefreshUpdateConfig(String appID) {
    	Enumeration e = refreshUpdateConfigs.elements();
		while( e.hasMoreElements() ) {
			RefreshUpdateConfig item = (RefreshUpdateConfig)e.nextElement();
			
			if (item.appID.equals(appID)) {
				return item;
			}
		}
		return null;
    }
    
    /**
     * Reads <zipResourcePath>/<zipHash>.zip fully into memory and returns null for an unknown
     * appID. The zipHash argument is the file-name stem and hides the static map. A name that
     * resolves outside the zip directory, such as ../x, throws FileNotFoundException, as does a
     * missing file.
     */
    public static byte[] getRefreshUpdateZipStream(
    		String appID, String zipHash) throws IOException {
    	
    	RefreshUpdateConfig config = getRefreshUpdateConfig(appID);
    	
    	ByteArrayOutputStream ous = null;
    	InputStream ios = null;
    	byte[] resultArray = null;
    	
        if (config != null) {
        	String zipPath = config.zipResourcePath + File.separator + zipHash + ".zip";
        	if (!isInsideFolder(new File(config.zipResourcePath + File.separator), new File(zipPath))) {
        		throw new FileNotFoundException(zipHash + ".zip");
        	}
        	try {
	            byte[] buffer = new byte[4096];
	            ous = new ByteArrayOutputStream();
	            ios = new FileInputStream( zipPath );
	            int read = 0;
	            while ((read = ios.read(buffer)) != -1) {
	            	ous.write(buffer, 0, read);
	            }
	            resultArray = ous.toByteArray();
        	} finally {
        		// Both streams are closed in finally, so the file handle is released even if
        		// reading fails.
        		if( ous != null ) ous.close();
        		if( ios != null ) ios.close();
        	}
        }
        return resultArray;
    }

    /**
     * Appending a separator to the base keeps a sibling sharing its prefix, such as /zip-old, from
     * counting as inside /zip.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
    	String basePath = base.getCanonicalPath();
    	if (!basePath.endsWith(File.separator)) {
    		basePath = basePath + File.separator;
    	}
    	return file.getCanonicalPath().startsWith(basePath);
    }


    /**
     * Returns the first entry with an exactly equal appID, or null when none matches.
     */
    private static MatrixMobileConfig getHybridConfig(String appID) {
		Vector hybridConfigVec = YAMLParser.getInstance().getMatrixMobileConfig();
		Enumeration e = hybridConfigVec.elements();
		
		while(e.hasMoreElements()) {
			MatrixMobileConfig item = (MatrixMobileConfig)e.nextElement();
			
			
			if (item.getAppID().equals(appID)) {
				return item;						
			}
		}
		return null;
	}
	
	private static Vector<MatrixMobileConfig> getHybridConfigAll() {
		return YAMLParser.getInstance().getMatrixMobileConfig();
	}
	
	/**
	 * The next checkRefreshUpdate calls YAMLParser.getInstance() again. resourceRuleTableMap and
	 * zipHash keep their contents.
	 */
	public static void releaseInstance() {
		refreshUpdateConfigs = null;
	}
    
}
