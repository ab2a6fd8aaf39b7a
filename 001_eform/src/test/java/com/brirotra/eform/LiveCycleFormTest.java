package com.brirotra.eform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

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

	static File xdpFile() throws Exception {
		return new File(LiveCycleFormTest.class.getResource("/livecycle/order.xdp").toURI());
	}

	static IData data(IData root) {
		IData datasets = (IData) XmlFormTest.get(root, "xdp:xdp");
		IData data = (IData) XmlFormTest.get(datasets, "xfa:datasets");
		return (IData) XmlFormTest.get((IData) XmlFormTest.get(data, "xfa:data"), "order");
	}

	@Test
	public void readsRepeatingItemsAsList() throws Exception {
		IData order = data(FormConverter.eFormToDocument(new FileInputStream(xdpFile()), null, null, "order.xdp"));

		assertEquals("Ann", XmlFormTest.get(order, "customer"));
		IData[] items = (IData[]) XmlFormTest.get(order, "item");
		assertEquals(2, items.length);
		assertEquals("A1", XmlFormTest.get(items[0], "sku"));
		assertEquals("B2", XmlFormTest.get(items[1], "sku"));
		assertFalse(new File(System.getProperty("user.dir"), "eForm/order.xml").exists());
		assertFalse(new File(System.getProperty("user.dir"), "eForm/order").exists());
	}

	@Test
	public void fillsValuesAndItemsInOrder() throws Exception {
		IData root = FormConverter.eFormToDocument(new FileInputStream(xdpFile()), null, null, "order.xdp");
		IData order = data(root);
		IData[] items = (IData[]) XmlFormTest.get(order, "item");
		XmlFormTest.set(order, "customer", "Bob");
		XmlFormTest.set(items[0], "sku", "S0");
		XmlFormTest.set(order, "item", new IData[] { items[0], items[1], XmlFormTest.doc("sku", "S2") });
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		FormConverter.documentToEForm(root, new FileInputStream(xdpFile()), out, "order.xdp");

		String xml = out.toString("UTF-8").replaceAll(">\\s+<", "><");
		assertTrue(xml, xml.contains("<order><customer>Bob</customer><item><sku>S0</sku></item><item><sku>B2</sku></item>"
				+ "<item><sku>S2</sku></item><comment/></order>"));
	}

	@Test
	public void modelGivesTrangSchema() throws Exception {
		File dir = Files.createTempDirectory("xdp").toFile();
		File form = new File(dir.getParentFile(), dir.getName() + ".xdp");
		Files.copy(xdpFile().toPath(), form.toPath());
		EForm eform = EFormFactory.createEForm("u2", "order", EForm.EFormType.LIVECYCLE, form);

		File xsd = eform.getEFormXSDFile(dir);

		assertEquals(new File(dir, "order.xsd").getCanonicalFile(), xsd.getCanonicalFile());
		assertTrue(xsd.exists());
		assertEquals("xdp", eform.getEFormRootNode());
		assertEquals("http://ns.adobe.com/xdp/", eform.getEFormNamespace());
		assertEquals("xdp", eform.getEFormOriginalTargetNamespaceName());
		assertTrue(form.exists());
	}

	@Test
	public void extractorFollowsNameAndStaysInEFormFolder() throws Exception {
		assertTrue(FormConverter.getEFormExtractor("a.xsn") instanceof InfoPathExtractor);
		assertTrue(FormConverter.getEFormExtractor("a.pdf") instanceof AdobeLiveCycleExtractor);
		assertTrue(FormConverter.getEFormExtractor("a.XDP") instanceof AdobeLiveCycleExtractor);
		assertTrue(FormConverter.getEFormExtractor("a.xml") instanceof XMLExtractor);

		AdobeLiveCycleExtractor extractor = new AdobeLiveCycleExtractor();
		assertEquals("", extractor.getTmpDirectory("../x.xdp"));
		try {
			extractor.extractXSD(new FileInputStream(xdpFile()), "../x.xdp");
			fail("a name outside the eForm folder was accepted");
		} catch (EFormException e) {
			assertEquals("Invalid template name: ../x.xdp", e.getMessage());
		}
		assertFalse(new File(System.getProperty("user.dir"), "x.xml").exists());
	}
}
