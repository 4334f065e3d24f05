/*
 * String helpers: one prepends a prefix, and one replaces text only when the target occurs,
 * otherwise returning the input.
 */
package syvitec.matrix.mobile.util;

public class StringUtils {
	public static String addPrefix(String str, CharSequence prefix){
		return prefix + str;
	}
	
	public static String replace(String str, String target, String replacement){
		if(str.contains(target)){
			return str.replace(target, replacement);
		}
		else{
			return str;
		}
	}
}
