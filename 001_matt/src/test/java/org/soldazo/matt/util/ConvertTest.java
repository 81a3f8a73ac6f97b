/*
 * Checks Convert both ways: HTML2Text turns br, p and li tags into line breaks and tabs and
 * decodes entities only once, and Text2HTML escapes angle brackets and turns newlines into <br>.
 */
package org.soldazo.matt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTest
{
	@Test
	public void html2TextTurnsTagsAndEntitiesIntoText()
	{
		assertEquals("a\nb\nc\n\td\n", Convert.HTML2Text("a<br>b<p>c<ul><li>d</ul>"));
		assertEquals("bold <x> & ??", Convert.HTML2Text("<b>bold</b> &lt;x&gt; &amp; &quot;"));
		// a decoded '&' is not decoded again; a '<' with no '>' is kept
		assertEquals("&lt; 1 < 2", Convert.HTML2Text("&amp;lt; 1 < 2"));
	}

	@Test
	public void text2HtmlEscapesAngleBracketsAndBreaksLines()
	{
		assertEquals("&lt;a&gt; & b<br>c", Convert.Text2HTML("<a> & b\nc"));
	}
}
