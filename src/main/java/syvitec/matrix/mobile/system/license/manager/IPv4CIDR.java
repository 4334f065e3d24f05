package syvitec.matrix.mobile.system.license.manager;

public class IPv4CIDR {
	
	public static int calcIPtoInt(String ip) {
		String[] octArr = ip.split("\\.", 4);
		int ip32Bit = 0;
		
		for ( int i = 0; i < octArr.length; i ++ )
		{
			int oct = Integer.parseInt(octArr[i]);
			ip32Bit = ip32Bit << 8;
			ip32Bit |= oct;
		}
		return ip32Bit;
	}
	
	/**
	* Converts a 32-bit integer to dotted IPv4 notation.
	*/
	public static String getIPv4ByInt(int in) {
		String retIp = "";
		
		// The shift is arithmetic, so a first octet of 128 or more comes out negative; the next
		// mask brings it back to 0..255.
		int oct1 = (in & ((int)0xff << 24)) >> 24;
		oct1 = oct1 & 0xff;
		
		int oct2 = (in & ((int)0xff << 16)) >> 16;
		int oct3 = (in & ((int)0xff << 8)) >> 8;
		int oct4 = in & (int)0xff;
	
		retIp = oct1 + "." + oct2 + "." + oct3 + "." + oct4;
		
		return retIp;
	}
	
}
