/*
 * Carries a numeric response code, an optional message and an optional type, and renders them as
 * one JSON string.
 */
package syvitec.matrix.mobile.model;

import org.json.JSONObject;

public class MatrixMobileResponse {
    int mCode;
    String mType;
    String mMessage;
    
    /**
     * Leaves the type null, so toString omits the type key.
     */
    public MatrixMobileResponse(int code, String message) {
        this.mCode = code;
        this.mMessage = message;        
    }
    
    public MatrixMobileResponse(int code, String message, String type) {
        this.mCode = code;
        this.mMessage = message;
        this.mType = type;
    }
    
    @Override
    public String toString() {
        // Null type or message keys are skipped, but responseCode is always written because it is
        // an int; code 200 with message "ok" gives responseCode 200 plus errorMessage "ok".
        JSONObject responseJson = new JSONObject();
        if(this.mType != null) {
            responseJson.put("type", this.mType);
        }
        if(this.mMessage != null) {
            responseJson.put("errorMessage", this.mMessage);
        }
        responseJson.put("responseCode", this.mCode); 
        
        return responseJson.toString();
    }
}
