/*
 * Checks three Utils helpers on temporary files: the schema rewrite that makes attributes and
 * elements optional or nillable, cabinet expansion of a file that is not a cabinet, and the trang
 * call with unparsable and well-formed XML.
 */
package com.brirotra.eform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The schema rules of Utils (J12).
 */
public class UtilsTest {

	@Test
	public void makesSchemaLenient() throws Exception {
		// The lines are fragments, not a well-formed schema, so the rewrite must not depend on
		// parsing the file.
		File xsd = File.createTempFile("lenient", ".xsd");
		Files.write(xsd.toPath(), ("<xs:attribute name=\"a\" use=\"required\"/>\n"
				+ "<xs:element ref=\"my:b\"/>\n"
				+ "<xs:element ref=\"my:c\" minOccurs=\"0\"/>\n"
				+ "<xsd:element name=\"Process_IDs\" type=\"xsd:string\">\n"
				+ "<xs:element name=\"Process_IDs\" form=\"unqualified\" type=\"xs:integer\"/>\n"
				+ "<xs:element name=\"Tasks_IDs\" nillable=\"true\"/>\n").getBytes("UTF-8"));

		assertTrue(Utils.setAttrsAndElementsToOptional(xsd));

		// The rewritten file ends each line with the platform line separator.
		String lf = System.getProperty("line.separator");
		// use="required" becomes optional; a ref without minOccurs gains minOccurs="0", one that
		// has it is unchanged; each Process_IDs element gains nillable="true" before its > or />;
		// Tasks_IDs already has it and is unchanged.
		assertEquals("<xs:attribute name=\"a\" use=\"optional\"/>" + lf
				+ "<xs:element ref=\"my:b\" minOccurs=\"0\"/>" + lf
				+ "<xs:element ref=\"my:c\" minOccurs=\"0\"/>" + lf
				+ "<xsd:element name=\"Process_IDs\" type=\"xsd:string\" nillable=\"true\">" + lf
				+ "<xs:element name=\"Process_IDs\" form=\"unqualified\" type=\"xs:integer\" nillable=\"true\"/>" + lf
				+ "<xs:element name=\"Tasks_IDs\" nillable=\"true\"/>" + lf,
				new String(Files.readAllBytes(xsd.toPath()), "UTF-8"));
	}

	@Test
	public void expandReportsFailedExtraction() throws Exception {
		File dir = Files.createTempDirectory("expand").toFile();
		File notCab = new File(dir, "form.xsn");
		Files.write(notCab.toPath(), "no cabinet".getBytes("UTF-8"));
		try {
			// A file that does not unpack must raise FileNotFoundException.
			Utils.expand(notCab.toURI(), dir);
			fail("a file that is no cabinet was expanded");
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void trangFailureGivesNull() throws Exception {
		File dir = Files.createTempDirectory("trang").toFile();
		File bad = new File(dir, "bad.xml");
		Files.write(bad.toPath(), "<a><b></a>".getBytes("UTF-8"));

		// Unparsable input gives null; success returns the folder path, the separator and the
		// schema name joined.
		assertNull(Utils.runTrang(dir.getPath(), "bad.xsd", bad.getPath()));
		File good = new File(dir, "good.xml");
		Files.write(good.toPath(), "<a><b/></a>".getBytes("UTF-8"));
		assertEquals(dir.getPath() + File.separator + "good.xsd", Utils.runTrang(dir.getPath(), "good.xsd", good.getPath()));
		assertTrue(new File(dir, "good.xsd").exists());
	}
}
