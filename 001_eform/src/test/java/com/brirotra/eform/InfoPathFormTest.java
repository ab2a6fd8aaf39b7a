/*
 * Builds one InfoPath cabinet from the infopath test resources with the external gcab tool, then
 * checks FormConverter, InfoPathExtractor and the EForm model against it. makeXsn must run before
 * any test, because the static xsn file it sets is what every helper opens. Each helper opens a
 * fresh FileInputStream, so no conversion reads a stream another call has already used up. read
 * turns form XML into an IData through the cabinet, and fill writes an IData back into the
 * cabinet's template. The stream, get and doc helpers come from XmlFormTest.
 */
package com.brirotra.eform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brirotra.eform.extractor.impl.InfoPathExtractor;
import com.brirotra.eform.model.EForm;
import com.brirotra.eform.model.EFormFactory;
import com.wm.data.IData;

/**
 * InfoPath forms (J3, J4, J5, J8, J9): the .xsn is made with gcab from the files in the test
 * resources folder infopath/.
 */
public class InfoPathFormTest {

	static File xsn;

	/**
	 * Two my:item and two my:note elements, so the tests can check that repeated elements come
	 * back as arrays; the status attribute checks the "@" keys.
	 */
	static final String FORM = "<?xml version=\"1.0\"?><my:order xmlns:my=\"http://example.com/order\" status=\"open\">"
			+ "<my:customer>Ann</my:customer>"
			+ "<my:item><my:sku>A1</my:sku><my:qty>2</my:qty></my:item>"
			+ "<my:item><my:sku>B2</my:sku><my:qty>1</my:qty></my:item>"
			+ "<my:note>first</my:note><my:note>second</my:note></my:order>";

	/**
	 * The folder holding manifest.xsf, myschema.xsd and template.xml;
	 * extractsTemplateLargerThanPipe copies files from here.
	 */
	static File dir;

	@BeforeClass
	public static void makeXsn() throws Exception {
		// File(URI) accepts only file URLs, so the resources must sit on the class path as plain
		// files, not inside a jar.
		dir = new File(InfoPathFormTest.class.getResource("/infopath/manifest.xsf").toURI()).getParentFile();
		xsn = gcab(dir, "order.xsn");
	}

	/** Makes a cabinet of the three files of dir, beside dir. */
	static File gcab(File dir, String name) throws Exception {
		// The cabinet is written in dir's parent, outside the folder being packed.
		File cab = new File(dir.getParentFile(), name);
		// dir is the working directory, so the three names are stored without a folder path;
		// inheritIO sends gcab's output to the test console.
		Process gcab = new ProcessBuilder("gcab", "-c", cab.getPath(), "manifest.xsf", "myschema.xsd", "template.xml")
				.directory(dir).inheritIO().start();
		// A non-zero exit status fails the setup or test before the cabinet is used.
		assertEquals(0, gcab.waitFor());
		return cab;
	}

	static FileInputStream xsn() throws Exception {
		return new FileInputStream(xsn);
	}

	static IData read(String form) throws Exception {
		// No list map is passed, so the arrays seen in readsWithSchemaFromXsn come from the
		// cabinet given as the third argument.
		return FormConverter.eFormToDocument(XmlFormTest.stream(form), null, xsn(), "order.xsn");
	}

	static String fill(IData data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FormConverter.documentToEForm(data, xsn(), out, "order.xsn");
		return out.toString("UTF-8");
	}

	@Test
	public void readsWithSchemaFromXsn() throws Exception {
		IData order = (IData) XmlFormTest.get(read(FORM), "my:order");

		assertEquals("open", XmlFormTest.get(order, "@status"));
		IData[] items = (IData[]) XmlFormTest.get(order, "my:item");
		assertEquals(2, items.length);
		assertEquals("B2", XmlFormTest.get(items[1], "my:sku"));
		// Repeated text-only elements come back as a String[], repeated complex ones as an
		// IData[].
		assertEquals("[first, second]", java.util.Arrays.toString((String[]) XmlFormTest.get(order, "my:note")));

		// A stream that is not a cabinet yields an empty document rather than an exception: a new
		// cursor has no first entry.
		IData none = FormConverter.eFormToDocument(XmlFormTest.stream(FORM), null, XmlFormTest.stream("no cabinet"),
				"order.xsn");
		assertFalse(none.getCursor().next());
	}

	@Test
	public void fillsTemplateFromXsn() throws Exception {
		// Three items and three notes, more than FORM has, so the fill must write one element per
		// array entry.
		IData[] items = { XmlFormTest.doc("my:sku", "S0", "my:qty", "1"), XmlFormTest.doc("my:sku", "S1", "my:qty", "2"),
				XmlFormTest.doc("my:sku", "S2", "my:qty", "3") };
		IData data = XmlFormTest.doc("my:order",
				XmlFormTest.doc("@status", "new", "my:customer", "Bob", "my:item", items, "my:note",
						new String[] { "n1", "n2", "n3" }));

		// Collapses whitespace between tags so the checks do not depend on indentation.
		String xml = fill(data).replaceAll(">\\s+<", "><");

		assertTrue(xml, xml.contains("<?mso-application progid=\"InfoPath.Document\"?>"));
		assertTrue(xml, xml.contains("status=\"new\""));
		// Expects customer first, then all items, then all notes, each kept in array order.
		assertTrue(xml, xml.contains("<my:customer>Bob</my:customer><my:item><my:sku>S0</my:sku><my:qty>1</my:qty></my:item>"
				+ "<my:item><my:sku>S1</my:sku><my:qty>2</my:qty></my:item>"
				+ "<my:item><my:sku>S2</my:sku><my:qty>3</my:qty></my:item>"
				+ "<my:note>n1</my:note><my:note>n2</my:note><my:note>n3</my:note></my:order>"));
	}

	/**
	 * Fails the test after 60 seconds if the extraction blocks instead of ending.
	 */
	@Test(timeout = 60000)
	public void extractsTemplateLargerThanPipe() throws Exception {
		File big = new File(Files.createTempDirectory("big").toFile(), "infopath");
		big.mkdirs();
		Files.copy(new File(dir, "manifest.xsf").toPath(), new File(big, "manifest.xsf").toPath());
		Files.copy(new File(dir, "myschema.xsd").toPath(), new File(big, "myschema.xsd").toPath());
		// new char[200000] is all '\0'; replacing it with 'n' gives 200,000 ASCII characters, so
		// the template grows by at least 200,000 bytes.
		String notes = new String(new char[200000]).replace('\0', 'n');
		// The note is filled only where template.xml contains an empty <my:note></my:note>.
		byte[] template = new String(Files.readAllBytes(new File(dir, "template.xml").toPath()), "UTF-8")
				.replace("<my:note></my:note>", "<my:note>" + notes + "</my:note>").getBytes("UTF-8");
		Files.write(new File(big, "template.xml").toPath(), template);

		InputStream extracted = new InfoPathExtractor().extractTemplate(new FileInputStream(gcab(big, "big.xsn")),
				"big.xsn");

		// Byte-for-byte comparison: nothing may be cut off or re-encoded.
		assertArrayEquals(template, extracted.readAllBytes());
	}

	@Test
	public void keepsSignature() throws Exception {
		String signature = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo>"
				+ "<CanonicalizationMethod Algorithm=\"c14n\"/><Reference URI=\"\"><DigestValue>d1</DigestValue></Reference>"
				+ "</SignedInfo><SignatureValue>v1</SignatureValue></Signature>";

		// A full round trip: the signature must pass through read and then fill unchanged.
		String xml = fill(read(FORM.replace("</my:order>", signature + "</my:order>")));

		assertTrue(xml, xml.contains(signature));
	}

	@Test
	public void listMapNamesPathsAndDifferences() throws Exception {
		// Keys are slash paths of qualified names; each value's type records the shape found
		// there: an array for repeats, an IData for a single complex element.
		Map map = FormConverter.testListMap(xsn(), XmlFormTest.stream(FORM), "order.xsn", false);
		assertTrue(map.get("/my:order/my:item") instanceof IData[]);
		assertTrue(map.get("/my:order/my:note") instanceof String[]);
		assertTrue(map.get("/my:order") instanceof IData);

		Map original = new HashMap(map);
		original.remove("/my:order/my:note");
		Map missing = FormConverter.compareListMap(original, map);
		// The path present only in the second map is reported with this message, so the first
		// argument is treated as the original.
		assertEquals("{/my:order/my:note=Exists on created map but not on original Map}", missing.toString());

		// With the map given and no cabinet, the map alone still makes my:item an array.
		IData order = (IData) XmlFormTest.get(FormConverter.eFormToDocument(XmlFormTest.stream(FORM), map, null,
				"order.xsn"), "my:order");
		assertTrue(XmlFormTest.get(order, "my:item") instanceof IData[]);
	}

	@Test
	public void modelGivesMainSchema() throws Exception {
		File dir = Files.createTempDirectory("xsn").toFile();
		EForm eform = EFormFactory.createEForm("u1", "order", EForm.EFormType.INFOPATH, xsn);

		File xsd = eform.getEFormXSDFile(dir);

		// getEFormXSDFile unpacks the cabinet into dir and returns its main schema, myschema.xsd
		// here.
		assertEquals(new File(dir, "myschema.xsd"), xsd);
		assertEquals("order", eform.getEFormRootNode());
		assertEquals("http://example.com/order", eform.getEFormNamespace());
		assertEquals("my", eform.getEFormOriginalTargetNamespaceName());
		String schema = new String(Files.readAllBytes(xsd.toPath()), "UTF-8");
		assertTrue(schema, schema.contains("<xsd:attribute name=\"status\" type=\"xsd:string\" use=\"optional\"/>"));
		assertTrue(new File(dir, "template.xml").exists());
	}
}
