/*
 * Mutable holder pairing a key with a hash string, modification time and status flag that starts
 * false.
 */
package syvitec.matrix.mobile.model;

public class CacheObj {
	public boolean status = false;
	public String key;
	public String hashStr;
	public long lastModified;
}
