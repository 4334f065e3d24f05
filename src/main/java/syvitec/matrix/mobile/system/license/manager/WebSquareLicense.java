/*
 * Read-only view of license data: expiry, CPU, host, IP and process limits, customer details,
 * licensed software names, app IDs and a validity check.
 */
package syvitec.matrix.mobile.system.license.manager;

import java.util.Date;

public interface WebSquareLicense {
	
	public Date getExpiredDate();

	public int getCpuNumber();

	public String getHostName();

	public String getIP();

	public int getProcessNumber();
	
	public String[] getSoftwareNames();
	
	public int getLicenseID();
	
	public String getIsDemo();
	
	public int getCustomerID();
	
	public String getCustomerName();
	
	public boolean isValid();
	
	public String[] getAppIDs();
}
