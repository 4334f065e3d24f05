/*
 * Declares the OS name, CPU count, process CPU usage and process ID queries that platform classes
 * implement.
 */
package syvitec.matrix.mobile.util.systeminfo;

public interface SystemInfoIF{
	public static final String version = "1.00";
	public static final String buildDate = "2006-02-08";
	public String getOsName();
	public int getCPUNumber();
	public double getProcessCPUUsage();
	public int getProcessID();
};
