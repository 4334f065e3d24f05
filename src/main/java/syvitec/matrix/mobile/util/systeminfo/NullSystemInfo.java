/*
 * Implements the system-info interface without querying anything: it keeps the given OS name and
 * returns -1 for CPU count, CPU usage and process ID.
 */
package syvitec.matrix.mobile.util.systeminfo;

public class NullSystemInfo implements SystemInfoIF{
	public static String version = "1.00";
	public static String buildDate = "2006-02-08";
	private String osName;
	public NullSystemInfo(String osName) {
		this.osName = osName;
	}
	@Override
	public String getOsName() {
		return osName;
	}

	@Override
	public int getCPUNumber() {
		return -1;
	}

	@Override
	public double getProcessCPUUsage() {
		return -1;
	}

	@Override
	public int getProcessID() {
		return -1;
	}
	
	
};
