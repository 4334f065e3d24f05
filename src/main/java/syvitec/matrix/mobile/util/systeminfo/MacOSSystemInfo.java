/*
 * Reports macOS system information. The CPU count comes from running sysctl for physical CPUs and
 * keeping only the digits of its output; CPU usage and process ID return fixed values.
 */
package syvitec.matrix.mobile.util.systeminfo;

import syvitec.matrix.mobile.system.Execute;

public class MacOSSystemInfo implements SystemInfoIF{
	public static String version = "1.00";
	public static String buildDate = "2023-05-11";
	private String osName;
	public MacOSSystemInfo(String osName) {
		this.osName = osName;
	}
	@Override
	public String getOsName() {
		return osName;
	}

    public int getCPUNumber(){
        try{
            String result[] = new Execute().execArray("sysctl hw.physicalcpu");
			String out = result[1].trim();
			// Strips every non-digit, so "hw.physicalcpu: 8" becomes "8"; if nothing remains,
			// parsing fails and -1 is returned.
			out = out.replaceAll("[^0-9]", "");
			int number = -1;
			try{
				number = Integer.parseInt(out);
			}catch(Exception e){
				e.printStackTrace();
			}
            return number;    
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return -1;
    }
	@Override
	public double getProcessCPUUsage() {
		return 0;
	}
    public int getProcessID(){
		return -1;
    }

};
