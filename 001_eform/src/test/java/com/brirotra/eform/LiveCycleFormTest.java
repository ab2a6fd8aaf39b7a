/*
 * Checks FormConverter, the extractors and the EForm model against the LiveCycle form order.xdp
 * from the test resources. The helpers walk a converted document down xdp:xdp, xfa:datasets and
 * xfa:data to reach the form's own data, and each step takes the first entry with that key. The
 * tests cover repeated elements, a form that arrives in chunks, elements reused at different
 * paths, filling values back into the form, schema inference, choosing an extractor by file name
 * and refusing names that climb out of the eForm folder.
 */
package com.brirotra.eform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.brirotra.eform.extractor.impl.AdobeLiveCycleExtractor;
import com.brirotra.eform.extractor.impl.InfoPathExtractor;
import com.brirotra.eform.extractor.impl.XMLExtractor;
import com.brirotra.eform.model.EForm;
import com.brirotra.eform.model.EFormFactory;
import com.wm.data.IData;

/**
 * LiveCycle forms (J6, J7, J10, J11): the schema is inferred by trang from the .xdp in the test
 * resources folder livecycle/.
 */
public class LiveCycleFormTest {

	/**
	 * toURI then File works only while the resource is a plain file on the class path.
	 */
	static File xdpFile() throws Exception {
		return new File(LiveCycleFormTest.class.getResource("/livecycle/order.xdp").toURI());
	}

	/**
	 * When a level is missing, get returns null and the next get fails with a
	 * NullPointerException.
	 */
	static IData xfaData(IData root) {
		IData datasets = (IData) XmlFormTest.get(root, "xdp:xdp");
		IData data = (IData) XmlFormTest.get(datasets, "xfa:datasets");
		return (IData) XmlFormTest.get(data, "xfa:data");
	}

	static IData data(IData root) {
		return (IData) XmlFormTest.get(xfaData(root), "order");
	}

	/**
	 * SequenceInputStream reads from one stream per call, so for a form longer than 100 bytes the
	 * reader receives the form in at least two chunks, split at byte 100.
	 */
	static InputStream inParts(byte[] bytes) {
		return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 100),
				new ByteArrayInputStream(bytes, 100, bytes.length - 100));
	}

	@Test
	public void readsRepeatingItemsAsList() throws Exception {
		// No list map and no template: the structure comes from the form alone.
		IData order = data(FormConverter.eFormToDocument(new FileInputStream(xdpFile()), null, null, "order.xdp"));

		assertEquals("Ann", XmlFormTest.get(order, "customer"));
		IData[] items = (IData[]) XmlFormTest.get(order, "item");
		assertEquals(2, items.length);
		assertEquals("A1", XmlFormTest.get(items[0], "sku"));
		assertEquals("B2", XmlFormTest.get(items[1], "sku"));
		// The conversion must leave neither eForm/order.xml nor an eForm/order folder under the
		// working directory.
		assertFalse(new File(System.getProperty("user.dir"), "eForm/order.xml").exists());
		assertFalse(new File(System.getProperty("user.dir"), "eForm/order").exists());
	}

	@Test
	public void readsFormArrivingInParts() throws Exception {
		byte[] xdp = Files.readAllBytes(xdpFile().toPath());
		assertEquals(2, ((IData[]) XmlFormTest.get(data(FormConverter.eFormToDocument(inParts(xdp), null, null,
				"order.xdp")), "item")).length);

		// The whole form as the first argument and the chunked copy as the third, so chunked input
		// is also checked on the third stream.
		assertEquals(2, ((IData[]) XmlFormTest.get(data(FormConverter.eFormToDocument(new ByteArrayInputStream(xdp),
				null, inParts(xdp), "order.xdp")), "item")).length);
	}

	/** Reads the form data wrapped in an xdp and returns its xfa:data. */
	static IData read(String data) {
		// Wraps the given data in xdp:xdp, xfa:datasets and xfa:data with their namespaces;
		// paths.xdp is the name passed on.
		String form = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
				+ "<xfa:data>" + data + "</xfa:data></xfa:datasets></xdp:xdp>";
		return xfaData(FormConverter.eFormToDocument(XmlFormTest.stream(form), null, null, "paths.xdp"));
	}

	@Test
	public void listMapFollowsReusedAndRecursiveElements() throws Exception {
		// contact, address and phone appear under both billing and shipping; the phones under
		// shipping must still come back as a String[].
		IData order = (IData) XmlFormTest.get(read("<order><billing><contact><address><street>a</street></address>"
				+ "<phone>call a</phone><phone>call b</phone></contact></billing><shipping><contact><address><street>b"
				+ "</street></address><phone>call c</phone><phone>call d</phone></contact></shipping></order>"), "order");
		IData contact = (IData) XmlFormTest.get((IData) XmlFormTest.get(order, "shipping"), "contact");
		assertEquals("[call c, call d]", Arrays.toString((String[]) XmlFormTest.get(contact, "phone")));

		// section nests inside part inside section; part occurs once here, yet it comes back as an
		// IData[], and remark as a String[].
		IData section = (IData) XmlFormTest.get(read("<section><title>t</title><part><section><title>x</title></section>"
				+ "<remark>r a</remark><remark>r b</remark></part></section>"), "section");
		IData[] parts = (IData[]) XmlFormTest.get(section, "part");
		assertEquals("[r a, r b]", Arrays.toString((String[]) XmlFormTest.get(parts[0], "remark")));

		// A list map holding only "_NS_" = "b" makes b the prefix of every key, including the
		// unprefixed config and present elements of the default namespace:
		// {b:xdp={b:config={b:present=pdf}}}.
		Map listMap = new HashMap();
		listMap.put("_NS_", "b");
		assertEquals("{b:xdp={b:config={b:present=pdf}}}", FormConverter.eFormToDocument(XmlFormTest.stream(
				"<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><config xmlns=\"http://ns.adobe.com/xdp/\"><present>pdf"
						+ "</present></config></xdp:xdp>"), listMap, null, "prefix.xdp").toString());
	}

	@Test
	public void fillsValuesAndItemsInOrder() throws Exception {
		// root is filled back after the edits, so the changes are made in its nested IData
		// objects.
		IData root = FormConverter.eFormToDocument(new FileInputStream(xdpFile()), null, null, "order.xdp");
		IData order = data(root);
		IData[] items = (IData[]) XmlFormTest.get(order, "item");
		XmlFormTest.set(order, "customer", "Bob");
		XmlFormTest.set(items[0], "sku", "S0");
		// Keeps the two items read and adds a third document with only sku.
		XmlFormTest.set(order, "item", new IData[] { items[0], items[1], XmlFormTest.doc("sku", "S2") });
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		FormConverter.documentToEForm(root, new FileInputStream(xdpFile()), out, "order.xdp");

		String xml = out.toString("UTF-8").replaceAll(">\\s+<", "><");
		// comment was never set and stays empty; the items appear in array order.
		assertTrue(xml, xml.contains("<order><customer>Bob</customer><item><sku>S0</sku></item><item><sku>B2</sku></item>"
				+ "<item><sku>S2</sku></item><comment/></order>"));
	}

	@Test
	public void modelGivesTrangSchema() throws Exception {
		File dir = Files.createTempDirectory("xdp").toFile();
		// The form is copied next to dir, named after it, so the source lies outside the target
		// folder.
		File form = new File(dir.getParentFile(), dir.getName() + ".xdp");
		Files.copy(xdpFile().toPath(), form.toPath());
		EForm eform = EFormFactory.createEForm("u2", "order", EForm.EFormType.LIVECYCLE, form);

		File xsd = eform.getEFormXSDFile(dir);

		// Canonical files, so symbolic links in the temp path do not break the comparison.
		assertEquals(new File(dir, "order.xsd").getCanonicalFile(), xsd.getCanonicalFile());
		assertTrue(xsd.exists());
		// The root node, namespace and prefix come from the xdp root element, not from the data
		// element order.
		assertEquals("xdp", eform.getEFormRootNode());
		assertEquals("http://ns.adobe.com/xdp/", eform.getEFormNamespace());
		assertEquals("xdp", eform.getEFormOriginalTargetNamespaceName());
		assertTrue(form.exists());

		// Puts a form under /dev/shm, usually a different file system from the temp folder, so
		// extraction must work across file systems and leave the source in place; creating the
		// folder fails where /dev/shm does not exist.
		File shm = new File(Files.createTempDirectory(new File("/dev/shm").toPath(), "xdp").toFile(), "order.xdp");
		Files.copy(xdpFile().toPath(), shm.toPath());
		File other = Files.createTempDirectory("volume").toFile();
		assertTrue(EFormFactory.createEForm("u3", "order", EForm.EFormType.LIVECYCLE, shm).getEFormXSDFile(other).exists());
		assertTrue(shm.exists());
		shm.delete();
		shm.getParentFile().delete();

		File bad = new File(other, "bad.xdp");
		// An unbound prefix and an unclosed root make the file unparsable, so getEFormXSDFile
		// returns null and the file stays.
		Files.write(bad.toPath(), "<xdp:xdp>".getBytes("UTF-8"));
		assertNull(EFormFactory.createEForm("u4", "bad", EForm.EFormType.LIVECYCLE, bad)
				.getEFormXSDFile(Files.createTempDirectory("bad").toFile()));
		assertTrue(bad.exists());
	}

	@Test
	public void extractorFollowsNameAndStaysInEFormFolder() throws Exception {
		// The extractor is chosen by extension, ignoring case as "a.XDP" shows; .pdf also goes to
		// LiveCycle.
		assertTrue(FormConverter.getEFormExtractor("a.xsn") instanceof InfoPathExtractor);
		assertTrue(FormConverter.getEFormExtractor("a.pdf") instanceof AdobeLiveCycleExtractor);
		assertTrue(FormConverter.getEFormExtractor("a.XDP") instanceof AdobeLiveCycleExtractor);
		assertTrue(FormConverter.getEFormExtractor("a.xml") instanceof XMLExtractor);

		AdobeLiveCycleExtractor extractor = new AdobeLiveCycleExtractor();
		// A name that climbs out of the eForm folder gets "" as its temporary directory.
		assertEquals("", extractor.getTmpDirectory("../x.xdp"));
		try {
			// extractXSD throws EFormException with the rejected name and writes no x.xml in the
			// working directory.
			extractor.extractXSD(new FileInputStream(xdpFile()), "../x.xdp");
			fail("a name outside the eForm folder was accepted");
		} catch (EFormException e) {
			assertEquals("Invalid template name: ../x.xdp", e.getMessage());
		}
		assertFalse(new File(System.getProperty("user.dir"), "x.xml").exists());
	}
}
