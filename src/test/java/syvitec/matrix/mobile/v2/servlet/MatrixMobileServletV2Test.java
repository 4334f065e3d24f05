/*
 * Runs the shared servlet tests against MatrixMobileServletV2 in an embedded Jetty ee10 server.
 */
package syvitec.matrix.mobile.v2.servlet;

import java.nio.file.Path;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import syvitec.matrix.mobile.MatrixMobileServletTestBase;

/** MatrixMobileServletV2 (jakarta.servlet) in Jetty ee10. */
class MatrixMobileServletV2Test extends MatrixMobileServletTestBase {

	@Override
	protected int start(String matrixMobileHome, Path webRoot) throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setBaseResourceAsPath(webRoot);
		ServletHolder holder = context.addServlet(MatrixMobileServletV2.class, "/matrix-mobile");
		holder.setInitParameter("MATRIX_MOBILE_HOME", matrixMobileHome);
		// With a positive init order Jetty makes the servlet at server start, so the home
		// parameter is taken before any request.
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		// Server(0) binds a free port, which the connector reports back here.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
