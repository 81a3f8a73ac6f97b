package org.soldazo.matt.util;

/**
 * Converts between plain text and a small HTML subset; neither direction is the exact inverse of
 * the other.
 */
public class Convert {
	public static String Text2HTML(String text) {
		int index;
		// '&' is not escaped here, so an input "&lt;" comes back as '<' after HTML2Text.
		StringBuffer buf = new StringBuffer(text);
		// convert '>' to '&gt;' and '<' to '&lt;'
		while((index = buf.indexOf(">")) >= 0) {
			buf.replace(index, index+1, "&gt;");
		}
		while(( index = buf.indexOf("<")) >= 0) {
			buf.replace(index, index+1, "&lt;");
		}
		// convert newlines to <br>
		while(( index = buf.indexOf("\n")) >= 0) {
			buf.replace(index, index+1, "<br>");
		}
		
		return buf.toString();
	}
	
	public static String HTML2Text(String text) {
		int index, index2, index3;
		StringBuffer buf = new StringBuffer(text);
		// convert <br>, <p> and </ul> tags to newlines and <li> tags to a
		// newline followed by a tab; delete all other tags.
		index2 = index3 = 0;
		// A '<' with no later '>' ends tag removal, leaving that '<' and the rest of the text as
		// they are.
		while( ((index = buf.indexOf("<")) >= 0) &&
				(( index2 = buf.indexOf(">", index) + 1) > 0) ) {
			// Attributes or uppercase names fail these matches, so "<BR>" is deleted rather than
			// made a newline.
			if(buf.substring(index+1,index2-1).trim().equals("br"))
				buf.replace(index, index2, "\n");
			else if(buf.substring(index+1,index2-1).trim().equals("p"))
				buf.replace(index, index2, "\n");
			else if(buf.substring(index+1,index2-1).trim().equals("li"))
				buf.replace(index, index2, "\n\t");
			else if(buf.substring(index+1,index2-1).trim().equals("/ul"))
				buf.replace(index, index2, "\n");
			else
				buf.delete(index, index2);
		}
		// change all &gt;, &lt;, and &amp; to '>', '<', and '&';
		// any other entity becomes "??"
		// this needs to be last
		index3 = 0;
		while(( index = buf.indexOf("&", index3)) >= 0) {
			// An '&' with no later ';' stops decoding of everything after it.
			if(( index2 = buf.indexOf(";", index) + 1) > 0) {
				String min;
				if( (min = buf.substring(index+1, index2-1)).equals("gt") ) {
					buf.replace(index, index2, ">");
				} else if( min.equals("lt") ) {
					buf.replace(index, index2, "<");
				} else if( min.equals("amp") ) {
					buf.replace(index, index2, "&");
				} else {
					buf.replace(index,index2, "??");
				}
				// continue after the replacement so a decoded '&' is not decoded again
				index3 = index + 1;
			} else
				break;
		}
		return buf.toString();
	}
}
