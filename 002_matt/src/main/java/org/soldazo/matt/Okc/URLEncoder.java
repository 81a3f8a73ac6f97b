/*
 * Percent-encodes a string for form posts. Letters, digits and . - * _ / ~ pass through, a space
 * becomes '+', and every other char is turned into a percent escape by encodeChar.
 */
package org.soldazo.matt.Okc;

public class URLEncoder {

	public URLEncoder(){}
	
	/**
	 * Return url encoded form of given String
	 */
	public static String encode(String str){
		String ret = "";
		int len = str.length();
		for(int i = 0; i<len; i++){
			char c = str.charAt(i);
			if(	(c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || 
					c == '.' || c == '-' || c == '*' || c == '_' || c == '/' || c == '~')
				ret += c;
			else if(c == ' ')
				ret += '+';
			else
				ret += encodeChar(c);
		}
		return ret;
	}
	
	public static String encodeChar(char ch){
		String str = "";
		// Only the low eight bits of ch are used, as two upper-case hex digits; for example '&'
		// (38) gives 38/16=2 and 38%16=6, so "%26".
		str  = "%"+Integer.toHexString((ch/16)%16).toUpperCase();
		str += Integer.toHexString(ch%16).toUpperCase();
		return str;
	}
}
