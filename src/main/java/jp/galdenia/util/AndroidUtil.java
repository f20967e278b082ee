/*
 * Turns a device name into a string of letters, digits, underscore, dot and hyphen.
 */
package jp.galdenia.util;

public class AndroidUtil {

	static final java.util.regex.Pattern reFixDevice1 = java.util.regex.Pattern.compile("[^A-Za-z0-9_\\.\\-]+");
	static final java.util.regex.Pattern reFixDevice2 = java.util.regex.Pattern.compile("\\A[^A-Za-z0-9]+|[^A-Za-z0-9]+\\Z");
	
	/**
	 * E.g. "Nexus 7 (2013)" becomes "Nexus_7_2013_", then its trailing underscore is stripped to
	 * "Nexus_7_2013".
	 */
	public static String normalizeDeviceName(String s){
		s = reFixDevice1.matcher(s).replaceAll("_");
		return reFixDevice2.matcher(s).replaceAll("");
	}
}
