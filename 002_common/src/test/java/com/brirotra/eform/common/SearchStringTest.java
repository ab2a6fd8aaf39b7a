/*
 * Checks how SearchString turns an index id, operator, value and join into an XML fragment and a
 * text form, including defaults and escaping.
 */
package com.brirotra.eform.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchStringTest {

	@Test
	public void wildcardEqualsBecomesContainsRegex() {
		// "=" with a "*" wildcard becomes the "~" operator with regex "ab.*", wrapped in an OR
		// element.
		SearchString term = new SearchString(5, "=", "ab*", "OR");
		assertEquals("<OR>\n  <Index id=\"5\" op=\"~\" expr=\"ab.*\" />\n</OR>\n", term.getSearchXML());
		assertEquals("({$5} ~ ab.*) OR", term.toString());
	}

	@Test
	public void emptyOperatorAndValueTakeDefaults() {
		// Empty arguments take "~", "*" and "AND" at once; null ones take "~" and ".*" after
		// checkTerm.
		SearchString joined = new SearchString(1, "", "", "");
		assertEquals("~", joined.getOperator());
		assertEquals("*", joined.getSearchString());
		assertEquals("AND", joined.getJoin());
		SearchString plain = new SearchString(1, null, null);
		plain.checkTerm();
		assertEquals("~", plain.getOperator());
		assertEquals(".*", plain.getSearchString());
		assertEquals("<AND>\n  <Index id=\"1\" op=\"~\" expr=\".*\" />\n</AND>\n", plain.getSearchXML());
	}

	@Test
	public void valuesAreEscaped() {
		// All five XML special characters in the value are escaped.
		SearchString term = new SearchString(2, "!=", "a\"<b>&'", "AND");
		assertEquals("<AND>\n  <Index id=\"2\" op=\"!=\" expr=\"a&quot;&lt;b&gt;&amp;&apos;\" />\n</AND>\n",
				term.getSearchXML());
	}
}
