/*
 * Groups the settings for a refresh or update pass: app id, cache period, plain and zipped
 * resource paths, a list filter, a file check algorithm name and a zip count limit, all as
 * strings, plus a table of resource rules.
 */
package syvitec.matrix.mobile.model;

import java.util.Hashtable;
import java.util.Vector;

public class RefreshUpdateConfig{
    public String appID;
    public String cachePeriod;
    public String resourcePath;
    public String zipResourcePath;
    public String listFilter;
    public String fileCheckAlgorithm;
    public String zipCountMax;
    
    /**
     * Raw Hashtables, so the key and value types of each rule are not fixed here.
     */
    public Vector<Hashtable> resourceRuleTable;
    
    /**
     * The rule table is the fifth parameter, before listFilter, which differs from field order, so
     * positional callers must follow this signature; the Vector is stored by reference.
     */
    public RefreshUpdateConfig(String appID, 
                             String cachePeriod, 
                             String resourcePath,
                             String zipResourcePath,
                             Vector<Hashtable> resourceRuleTable,
                             String listFilter,
                             String fileCheckAlgorithm,
                             String zipCountMax) {
        this.appID = appID;
        this.cachePeriod = cachePeriod;
        this.resourcePath = resourcePath;
        this.zipResourcePath = zipResourcePath;
        this.resourceRuleTable = resourceRuleTable;
        this.listFilter = listFilter;
        this.fileCheckAlgorithm = fileCheckAlgorithm;
        this.zipCountMax = zipCountMax;
    }
}
