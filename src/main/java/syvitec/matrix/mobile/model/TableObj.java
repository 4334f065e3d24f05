/*
 * Mutable record for one resource entry: target-file flag, filter, link, type, location.
 */
package syvitec.matrix.mobile.model;

public class TableObj {
	public boolean isTargetFile;
	public String filter;
	public String link;
	public String type;
	public String location;
}
