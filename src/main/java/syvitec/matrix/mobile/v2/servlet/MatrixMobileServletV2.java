/*
 * Serves a JSON-over-POST endpoint for Matrix Mobile clients. init resolves the home path and sets
 * up logging. doPost reads the whole body as one JSON object and dispatches on its "method" field
 * to refresh-update data, config lookup, config release, license checks or a raw zip download.
 * License and config work is handed to UtilityV2, YAMLParserV2, ConfigManagerV2 and
 * RefreshUpdateV2, while the static matrixMobileHome is read by MatrixMobileFileReaderV2 to locate
 * the license directory. Text replies go through response, which closes the writer and so ends the
 * reply.
 */
package syvitec.matrix.mobile.v2.servlet;

import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.exception.PostControllerException;
import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.model.MatrixMobileResponse;
import syvitec.matrix.mobile.v2.ConfigManagerV2;
import syvitec.matrix.mobile.v2.RefreshUpdateV2;
import syvitec.matrix.mobile.v2.util.UtilityV2;
import syvitec.matrix.mobile.v2.util.YAMLParserV2;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatrixMobileServletV2 extends HttpServlet {
    private final String TAG = MatrixMobileServletV2.class.getSimpleName();

    /**
     * Shared by all instances and requests; it is handed to UtilityV2.checkMatrixMobileLicense and
     * then searched for the client's realAppID.
     */
    private static final Vector<String> appIDList = new Vector<String>();

    /**
     * Set in init and read statically elsewhere, e.g. by MatrixMobileFileReaderV2 to build the
     * license jar path.
     */
    public static String matrixMobileHome;

    private WLogger2 logger;

    public void init(ServletConfig config) {
        // Lookup order: the MATRIX_MOBILE_HOME init parameter, then the system property, then the
        // environment variable, and finally osgi.install.area.
        matrixMobileHome = config.getInitParameter("MATRIX_MOBILE_HOME");
        if (matrixMobileHome == null || matrixMobileHome.equals("")) {
            matrixMobileHome = getMatrixMobileHome();
        }
        System.out.println("++++ MatrixMobileServletV2 init config location = " + matrixMobileHome);

        if (matrixMobileHome.isEmpty()) {
            System.err.println("++++ matrix_mobile_home path is not set. please set the matrix home path.");
        }
        // Runs only after the home path is known, because that path is passed to WLogger2 before
        // the instance is fetched.
        setupLogger();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        String responseMessage = "";

        setAccessControlHeaders(resp);

        StringBuilder body = new StringBuilder();

        try {
            BufferedReader reader = req.getReader();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }

            // Malformed JSON, a missing or non-string "method" and other unchecked errors all fall
            // to the last catch, which answers 500 with code -1.
            JSONObject jsonObject = new JSONObject(body.toString());
            // Config-update calls are deliberately left out of this log line.
            if (!"matrix-mobile-config-update".equals(jsonObject.getString("method"))) {
                logger.info("method = " + jsonObject.getString("method"));
            }

            // Only refreshupdate and refreshzipstream are compared case-insensitively; every other
            // method name must match exactly.
            if (jsonObject.getString("method").equalsIgnoreCase("refreshupdate")) {
                logger.info("appID = " + jsonObject.getString("appID"));
                JSONArray jsonArr = new JSONArray();
                JSONObject refreshObj = new JSONObject();
                // Both values from the refresh map are wrapped together in a one-element JSON
                // array.
                ConcurrentHashMap refreshHashMap = RefreshUpdateV2.checkRefreshUpdate(jsonObject.getString("appID"), matrixMobileHome);
                refreshObj.put("refreshUpdateHashTable", refreshHashMap.get("refreshUpdateHashTable"));
                refreshObj.put("refreshUpdateZipResourcePath", refreshHashMap.get("refreshUpdateZipResourcePath"));
                jsonArr.put(refreshObj);
                response(req, resp, jsonArr.toString());
            } else if (jsonObject.getString("method").equals("matrix-mobile-config")) { // get Infomation
                response(req, resp, responseMatrixMobileConfig(jsonObject, req));
            } else if (jsonObject.getString("method").equals("matrix-mobile-config-update")) { //update config

                try {
                    // Releases the YAMLParserV2 and RefreshUpdateV2 instances; a failure answers
                    // 500 with the exception message appended.
                    YAMLParserV2.releaseInstance();
                    RefreshUpdateV2.releaseInstance();
                    response(req, resp, "config update successfully.");
                } catch (Exception e) {
                    resp.setStatus(500);
                    response(req, resp, "config update failed." + e.getMessage());
                }
            } else if (jsonObject.getString("method").equals("license")) {
                response(req, resp, checkLicense(jsonObject));
            }
            else if (jsonObject.getString("method").equalsIgnoreCase("refreshzipstream")) {
                String appID = jsonObject.getString("appID");
                String zipHash = jsonObject.getString("ziphash");
                try {
                    // A null stream or an IOException gives 501 with an empty body; otherwise the
                    // bytes go out as a zip attachment named after the requested hash.
                    byte[] zipStream = RefreshUpdateV2.getRefreshUpdateZipStream(appID, zipHash);
                    if (zipStream != null) {
                        ServletOutputStream sos = resp.getOutputStream();
                        resp.setContentType("application/zip");
                        resp.setHeader("Content-Disposition", "attachment; filename= " + zipHash + ".zip");
                        sos.write(zipStream);
                        sos.flush();
                    } else {
                        resp.setStatus(501);
                    }
                } catch (IOException e) {
                    resp.setStatus(501);
                }
            } else if (jsonObject.getString("method").equals("matrix-mobile-check-all")) {
                // A license failure throws before the config is read, so the client gets only the
                // license error and not the combined object.
                String licenseResponse = checkLicense(jsonObject);
                String matrixMobileConfigResponse = responseMatrixMobileConfig(jsonObject, req);

                // Both parts are embedded as JSON strings, not as nested objects.
                responseMessage = new JSONObject().put("matrixMobile", matrixMobileConfigResponse).put("license", licenseResponse).toString();
                response(req, resp, responseMessage);
            } else {
                String method = jsonObject.getString("method");
                // Unknown methods get code -2 with the normal status.
                responseMessage = new MatrixMobileResponse(-2, "'" + method + "' is not valid.").toString();
                response(req, resp, responseMessage);
            }
        } catch (PostControllerException pce) {
            // License errors carry their ready-made message in the exception and are sent with the
            // default status.
            response(req, resp, UtilityV2.getErrorMessage(pce));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(500);

            responseMessage = new MatrixMobileResponse(-1, null).toString();
            PrintWriter out = resp.getWriter();
            out.print(responseMessage);
            out.close();
        }
    }

    /**
     * Outcomes: a demo license gives code 1000 "demo" whatever realAppID holds. Otherwise, a
     * missing realAppID throws with 1001, a realAppID found in appIDList gives 1000 "real", and
     * any other value throws with 1002.
     */
    private String checkLicense(JSONObject jsonObject) throws PostControllerException {
        String response;
        String realAppID = null;
        try {
            // realAppID is optional in the request; its absence matters only for a non-demo
            // license.
            realAppID = jsonObject.getString("realAppID");
        } catch (JSONException e) {
        }
        UtilityV2.checkMatrixMobileLicense(appIDList);
        if (UtilityV2.getIsDemoLicense()) {
            // license file is demo mode.
            return new MatrixMobileResponse(1000, null, "demo").toString();
        } else if (realAppID == null) {
            response = new MatrixMobileResponse(1001, responseErrorMessage("Real AppID from client is empty though server license type is real."), "real").toString();
            throw new PostControllerException(TAG, response);
        }

        if (appIDList.contains(realAppID)) {
            // license file is real mode.
            return new MatrixMobileResponse(1000, null, "real").toString();
        } else {
            logger.info(TAG, "Real AppID does not match to license file. please reissue license.");
            response = new MatrixMobileResponse(1002, responseErrorMessage("Real AppID from client does not match with license."), "real").toString();
            throw new PostControllerException(TAG, response);
        }
    }

    private String responseMatrixMobileConfig(JSONObject jsonObject, HttpServletRequest req) {
        // A missing appID throws here and ends as the generic 500 reply; only an empty appID gets
        // code 1003.
        String appID = jsonObject.getString("appID");
        logger.info(TAG, "[matrixConfigV2] Version = " + Constant.MATRIX_MOBILE_VERSION + ", appID = " + appID);
        if (appID.equals("")) { // appID가 없으면 에러처리함
            return new MatrixMobileResponse(1003, "No Application ID").toString();
        }
        // The servlet's real root path is stored in the static YAMLParserV2.contextPath on every
        // config request, so it holds the value from the latest request.
        YAMLParserV2.contextPath = req.getSession().getServletContext().getRealPath("/");
        return ConfigManagerV2.checkMatrixMobileConfig(jsonObject.getString("appID"));
    }

    private String getMatrixMobileHome() {
        // Each source passes through UtilityV2.toPlatform before the empty check.
        String path = UtilityV2.toPlatform(System.getProperty("MATRIX_MOBILE_HOME"));
        if (path == null || path.equals("")) {
            path = UtilityV2.toPlatform(System.getenv("MATRIX_MOBILE_HOME"));
        }
        if (path == null || path.equals("")) {
            path = UtilityV2.toPlatform(System.getProperty("osgi.install.area"));
        }
        return path;
    }

    /**
     * Preflight requests get the same CORS headers and a 200 status with no body.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) {
        setAccessControlHeaders(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    private void setAccessControlHeaders(HttpServletResponse resp) {
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Access-Control-Allow-Methods", "GET,POST");
        resp.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
    }

    private void setupLogger() {
        WLogger2.matrixMobileHome = matrixMobileHome;
        logger = WLogger2.getInstance();
        UtilityV2.initLogger();
    }

    private String responseErrorMessage(String str) {
        return "[" + TAG + "] " + str;
    }

    /**
     * Closing the writer commits the response, so nothing more can be written after this call.
     */
    private void response(HttpServletRequest req, HttpServletResponse resp, String responseMessage) throws IOException {
        PrintWriter out = resp.getWriter();
        out.print(responseMessage);
        out.close();
    }
}
