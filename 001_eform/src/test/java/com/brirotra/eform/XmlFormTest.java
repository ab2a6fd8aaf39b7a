/*
 * Checks plain XML forms and refusal of a DOCTYPE, and holds the helpers the other form tests
 * share. stream makes UTF-8 input, doc builds a document whose entries keep argument order, and
 * get and set act only on the first entry with a key, which matters because keys may repeat.
 * Without a list map or template, repeated elements stay separate entries, as
 * readsNestedElementsAndEmptyOnes shows.
 */
package com.brirotra.eform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Plain XML forms (J1, J2) and the refusal of a DOCTYPE.
 */
public class XmlFormTest {

	static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the value of the first entry with the key, or null. */
	static Object get(IData data, String key) {
		// The finally block ends the cursor on both the return of a value and of null.
		IDataCursor cursor = data.getCursor();
		try {
			while (cursor.next()) {
				if (key.equals(cursor.getKey())) {
					return cursor.getValue();
				}
			}
			return null;
		} finally {
			cursor.destroy();
		}
	}

	/** Sets the value of the first entry with the key. */
	static void set(IData data, String key, Object value) {
		IDataCursor cursor = data.getCursor();
		// When no entry has the key, nothing changes and no error is raised.
		while (cursor.next()) {
			if (key.equals(cursor.getKey())) {
				cursor.setValue(value);
				break;
			}
		}
		cursor.destroy();
	}

	static IData doc(Object... keysAndValues) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException, and a key
		// that is not a String throws ClassCastException. insertAfter moves onto the new entry, so
		// entries keep argument order.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			cursor.insertAfter((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		cursor.destroy();
		return data;
	}

	@Test
	public void readsNestedElementsAndEmptyOnes() {
		String form = "<order><customer><name>Ann</name><city/></customer>"
				+ "<line><sku>A1</sku></line><line><sku>B2</sku></line></order>";
		// Without a list map, the two line elements become two "line" entries, not an array, and
		// the empty city becomes "".
		IData data = FormConverter.eFormToDocument(stream(form), null, null, "x.xml");

		IData order = (IData) get(data, "order");
		IData customer = (IData) get(order, "customer");
		assertEquals("Ann", get(customer, "name"));
		assertEquals("", get(customer, "city"));
		assertEquals("{order={customer={name=Ann, city=}, line={sku=A1}, line={sku=B2}}}", data.toString());
	}

	@Test
	public void fillsTemplateWithRepeatsInOrder() throws Exception {
		// The template has one item; three array entries must give three item elements in its
		// place.
		String template = "<order><name/><item><sku/></item><total/></order>";
		IData[] items = { doc("sku", "S0"), doc("sku", "S1"), doc("sku", "S2") };
		IData data = doc("order", doc("name", "Ann", "item", items, "total", "9"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		FormConverter.documentToEForm(data, stream(template), out, "x.xml");

		String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("<order><name>Ann</name><item><sku>S0</sku></item><item><sku>S1</sku></item>"
				+ "<item><sku>S2</sku></item><total>9</total></order>"));

		out = new ByteArrayOutputStream();
		// "@cur" fills the cur attribute and "*body" the text of the element that carries it.
		FormConverter.documentToEForm(doc("order", doc("total", doc("@cur", "EUR", "*body", "12"))),
				stream("<order><total cur=\"\"/></order>"), out, "x.xml");
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<order><total cur=\"EUR\">12</total></order>"));

		// Every write throws, so the IOException must reach the caller with its message unchanged.
		OutputStream failing = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		try {
			FormConverter.documentToEForm(data, stream(template), failing, "x.xml");
			fail("a failed write was not reported");
		} catch (IOException e) {
			assertEquals("disk full", e.getMessage());
		}
	}

	@Test
	public void refusesDoctype() throws Exception {
		// A DOCTYPE declaring an internal entity that the body uses.
		String doctype = "<?xml version=\"1.0\"?><!DOCTYPE order [<!ENTITY e \"x\">]><order><name>&e;</name></order>";
		try {
			// Filling throws "Error parsing template", while reading yields an empty document.
			FormConverter.documentToEForm(doc("order", doc("name", "Ann")), stream(doctype),
					new ByteArrayOutputStream(), "x.xml");
			fail("template with a DOCTYPE was accepted");
		} catch (Exception e) {
			assertEquals("Error parsing template", e.getMessage());
		}
		IData data = FormConverter.eFormToDocument(stream(doctype), null, null, "x.xml");
		assertFalse(data.getCursor().next());
	}
}
