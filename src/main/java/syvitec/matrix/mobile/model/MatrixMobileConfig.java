/*
 * Plain bean that carries a parsed JSON configuration together with its version, app id, file name
 * and cache period. Every getter returns null until its setter has run, and no value is validated
 * or defaulted.
 */
package syvitec.matrix.mobile.model;

import org.json.JSONObject;

public class MatrixMobileConfig {
    private JSONObject matrixMobileConfig;
    private String matrixMobileVersion;    
    private String appID;
    private String fileName;
    /**
     * Kept as text, and nothing here parses or range-checks it.
     */
    private String cachePeriod;

    public JSONObject getMatrixMobileConfig() {
        return matrixMobileConfig;
    }

    /**
     * Stores the caller's reference, so later changes to that JSONObject show through the getter.
     */
    public void setMatrixMobileConfig(JSONObject matrixMobileConfig) {
        this.matrixMobileConfig = matrixMobileConfig;
    }
    
    public String getMatrixMobileVersion() {
        return this.matrixMobileVersion;
    }
    
    public void setMatrixMobileVersion(String version) {
        this.matrixMobileVersion = version;
    }
    
    public void setAppID(String appID) {
        this.appID = appID;
    }
    
    public String getAppID() {
        return this.appID;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getFileName() {
        return this.fileName;
    }
    
    public void setCachePeriod(String period) {
        this.cachePeriod = period;
    }
    
    public String getCachePeriod() {
        return this.cachePeriod;
    }
}
