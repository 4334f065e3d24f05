/*
 * Serves a JSON-over-POST endpoint: doPost reads the whole request body, parses it as a JSON
 * object and branches on its "method" string. Depending on that string it returns refresh-update
 * details, app configuration, a config reset, a license verdict, a zip download or a combined
 * license-and-config answer. init must run first, because it fixes the static home path and then
 * sets up the logger that every branch uses. Replies go out through response, which closes the
 * writer. Every reply carries permissive CORS headers, and the same headers answer OPTIONS
 * preflight requests.
 */
package syvitec.matrix.mobile.servlet;

import syvitec.matrix.mobile.ConfigManager;
import syvitec.matrix.mobile.RefreshUpdate;
import syvitec.matrix.mobile.constant.Constant;
import syvitec.matrix.mobile.exception.PostControllerException;
import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.model.MatrixMobileResponse;
import syvitec.matrix.mobile.util.Utility;
import syvitec.matrix.mobile.util.YAMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class MatrixMobileServlet extends HttpServlet {

    private final String TAG = MatrixMobileServlet.class.getSimpleName();
    /**
     * Static, so it is shared by all requests; checkLicense passes it to
     * Utility.checkMatrixMobileLicense and then tests realAppID against it.
     */
    private static final Vector<String> appIDList = new Vector<String>();
    /**
     * Public and static: set once in init, then handed to WLogger2 and to
     * RefreshUpdate.checkRefreshUpdate on each refresh request.
     */
    public static String matrixMobileHome;
    private WLogger2 logger;

    @Override
    public void init(ServletConfig config) {
        // The servlet init parameter takes precedence; getMatrixMobileHome is only the fallback.
        matrixMobileHome = config.getInitParameter("MATRIX_MOBILE_HOME");
        if (matrixMobileHome == null || matrixMobileHome.isEmpty()) {
            matrixMobileHome = this.getMatrixMobileHome();
        }
        System.out.println("++++ MatrixMobileServlet init config location = " + matrixMobileHome);
        // Only a warning is printed; init carries on and still sets up the logger.
        if (matrixMobileHome.isEmpty()) {
            System.err.println("++++ matrix_mobile_home path is not set. please set the matrix home path.");
        }
        // Must follow the home-path lookup, since setupLogger copies matrixMobileHome into
        // WLogger2 before getting the logger instance.
        this.setupLogger();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        setAccessControlHeaders(resp);
        // Lines are joined without their line breaks, which leaves JSON content intact.
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = req.getReader();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            JSONObject jsonObject = new JSONObject(body.toString());
            // Config-update calls are left out of the log; a body without "method" makes getString
            // throw, ending in the generic 500 branch below.
            if (!"matrix-mobile-config-update".equals(jsonObject.getString("method"))) {
                logger.info(TAG, "method = " + jsonObject.getString("method"));
            }
            // Matching differs by branch: refreshupdate ignores case, refreshzipstream is
            // lowercased first, and the other methods must match exactly.
            if (jsonObject.getString("method").equalsIgnoreCase("refreshupdate")) {
                logger.info(TAG, "appID = " + jsonObject.getString("appID"));
                JSONArray jsonArr = new JSONArray();
                JSONObject refreshObj = new JSONObject();
                // Only two keys of the returned map are copied, wrapped as a one-element JSON
                // array.
                ConcurrentHashMap refreshHashMap = RefreshUpdate.checkRefreshUpdate(jsonObject.getString("appID"), matrixMobileHome);
                refreshObj.put("refreshUpdateHashTable", refreshHashMap.get("refreshUpdateHashTable"));
                refreshObj.put("refreshUpdateZipResourcePath", refreshHashMap.get("refreshUpdateZipResourcePath"));
                jsonArr.put(refreshObj);
                response(req, resp, jsonArr.toString());
            } else if (jsonObject.getString("method").equals("matrix-mobile-config")) {
                response(req, resp, responseMatrixMobileConfig(jsonObject,req));
            } else if (jsonObject.getString("method").equals("matrix-mobile-config-update")) {
                try {
                    // A failure here answers 500 with the exception message instead of the generic
                    // error body.
                    YAMLParser.releaseInstance();
                    RefreshUpdate.releaseInstance();
                    response(req, resp, "config update successfully.");
                } catch (Exception e) {
                    resp.setStatus(500);
                    response(req, resp, "config update failed." + e.getMessage());
                }

            } else if (jsonObject.getString("method").equals("license")) {
                //call license check.
                response(req, resp, checkLicense(jsonObject));
            } else if (jsonObject.getString("method").toLowerCase().equals("refreshzipstream")) {

                String appID = jsonObject.getString("appID");
                String zipHash = jsonObject.getString("ziphash");
                try {
                    // A null stream or an IOException gives status 501 with an empty body.
                    byte[] zipStream = RefreshUpdate.getRefreshUpdateZipStream(appID, zipHash);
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
                // If the license check throws, the config lookup is skipped and the client gets
                // only the license error from the PostControllerException handler.
                String licenseResponse = checkLicense(jsonObject);
                String matrixMobileConfigResponse = responseMatrixMobileConfig(jsonObject,req);
                //merge.
                String responseMessage = new JSONObject().put("matrixMobile", matrixMobileConfigResponse).put("license", licenseResponse).toString();
                response(req, resp, responseMessage);
            } else {
                String method = jsonObject.getString("method");
                // Unknown methods get code -2 while the HTTP status stays 200.
                String response = new MatrixMobileResponse(-2, "'" + method + "' is not valid.").toString();
                response(req, resp, response);
            }
        } catch (PostControllerException pe) {
            // License rejections keep status 200 and send the formatted error text.
            response(req, resp, Utility.getErrorMessage(pe));
        } catch (Exception e) {
            // Any other failure, including malformed JSON, answers 500 with a body of code -1.
            logger.severe(e.getMessage(), e);
            resp.setStatus(500);
            String response = new MatrixMobileResponse(-1, null).toString();
            PrintWriter out = resp.getWriter();
            out.print(response);
            out.close();
        }

    }

    /**
     * Outcomes: demo server license gives 1000 "demo". Real license with no realAppID throws 1001,
     * and a realAppID not in appIDList throws 1002. A listed realAppID gives 1000 "real".
     */
    private String checkLicense(JSONObject jsonObject) throws PostControllerException {
        String realAppID = null;
        try {
            realAppID = jsonObject.getString("realAppID");
        } catch (JSONException e) {
        }
        // Runs on every call, before appIDList is consulted.
        Utility.checkMatrixMobileLicense(appIDList);
        //서버측 라이센스 정보.
        boolean isDemo = Utility.getIsDemoLicense();
        // checkDemo

        if (isDemo) {
            return new MatrixMobileResponse(1000, null, "demo").toString();
        } else {
            //		서버 rel 이면
            if (realAppID == null) {
                String response = new MatrixMobileResponse(1001,
                        responseErrorMessage("Real AppID from client is empty though server license type is real."), "real").toString();
                throw new PostControllerException(TAG, response);
            } else { // client에서 온 realAppID가 있는 경우
                if (appIDList.contains(realAppID)) {
                    //client real 이고 appID정상이면 정상
                    return new MatrixMobileResponse(1000, null, "real").toString();
                } else {
                    logger.info(TAG, "Real AppID does not match to license file. please reissue license.");
                    //client real 이고 appID 비정상이면 에러
                    String response = new MatrixMobileResponse(1002,
                            responseErrorMessage("Real AppID from client does not match with license."), "real").toString();
                    throw new PostControllerException(TAG, response);
                }
            }
        }
    }

    /**
     * An empty appID returns code 1003; a missing "appID" key throws JSONException to doPost.
     */
    private String responseMatrixMobileConfig(JSONObject jsonObject, HttpServletRequest req) {
        String appID = jsonObject.getString("appID");
        logger.info(TAG, "[matrixMobileConfig] Version = " + Constant.MATRIX_MOBILE_VERSION + ", appID = " + appID);

        if(appID.equals("")) {
            return new MatrixMobileResponse(1003, "No Application ID").toString();
        }

        // getSession() creates a session if the request has none.
        String contextPath = req.getSession().getServletContext().getRealPath("/");

        // Must be set before ConfigManager runs, since it stores the web root in a static field on
        // YAMLParser.
        YAMLParser.contextPath = contextPath;

        return ConfigManager.checkMatrixMobileConfig(jsonObject.getString("appID"));
    }

    /**
     * Tries the MATRIX_MOBILE_HOME system property, then the environment variable, then
     * osgi.install.area, each passed through Utility.toPlatform.
     */
    private String getMatrixMobileHome() {
        String path = Utility.toPlatform(System.getProperty("MATRIX_MOBILE_HOME"));
        if (path == null || path.equals("")) {
            path = Utility.toPlatform(System.getenv("MATRIX_MOBILE_HOME"));
        }
        if (path == null || path.equals("")) {
            path = Utility.toPlatform(System.getProperty("osgi.install.area"));
        }
        return path;
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) {
        setAccessControlHeaders(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    private void setAccessControlHeaders(HttpServletResponse resp) {
        // Allows any origin to call the endpoint from a browser.
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Access-Control-Allow-Methods", "GET,POST");
        resp.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
    }

    @Override
    public void destroy() {
        logger.info("MatrixMobileServlet", "destroy EXEC");
        super.destroy();
    }

    private void setupLogger() {
        WLogger2.matrixMobileHome = matrixMobileHome;
        logger = WLogger2.getInstance();
        Utility.initLogger();
    }

    private String responseErrorMessage(String message) {
        // For example, "Real AppID ..." becomes "[MatrixMobileServlet] Real AppID ...".
        return "[" + TAG + "] " + message;
    }

    /**
     * Closes the writer, so each request can use it only once.
     */
    private void response(HttpServletRequest req, HttpServletResponse resp, String responseMessage) throws IOException {
        PrintWriter out = resp.getWriter();
		out.print(responseMessage);
		out.close();
    }
}
