/*
 * Runs the shared servlet tests against MatrixMobileServlet in an embedded Jetty server.
 */
package syvitec.matrix.mobile.servlet;

import java.nio.file.Path;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import syvitec.matrix.mobile.MatrixMobileServletTestBase;

/** MatrixMobileServlet (javax.servlet) in Jetty ee8. */
class MatrixMobileServletTest extends MatrixMobileServletTestBase {

	@Override
	protected int start(String matrixMobileHome, Path webRoot) throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setBaseResourceAsPath(webRoot);
		ServletHolder holder = context.addServlet(MatrixMobileServlet.class, "/matrix-mobile");
		holder.setInitParameter("MATRIX_MOBILE_HOME", matrixMobileHome);
		// A positive init order makes Jetty create the servlet when the server starts, so
		// MATRIX_MOBILE_HOME is read before the first request.
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		// Port 0 lets the system pick a free port, read back here from the connector.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
