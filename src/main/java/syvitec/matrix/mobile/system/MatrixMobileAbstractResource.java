/*
 * Declares a lookup that returns string results for a given ResourceType.
 */
package syvitec.matrix.mobile.system;

import syvitec.matrix.mobile.reader.ResourceType;

public abstract class MatrixMobileAbstractResource {
	public abstract String[] getResource(ResourceType resourceType) throws Exception;
}
