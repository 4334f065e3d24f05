/*
 * Declares a lookup that returns string results for a resource path and content type.
 */
package syvitec.matrix.mobile.system;

public abstract class AbstractResource {

	public abstract String[] getResource(String resourcePath, String contentType) throws Exception;

}
