package com.brirotra.eform.livecycle;

import com.brirotra.eform.EFormException;
import com.brirotra.eform.Utils;
import com.brirotra.eform.model.EForm;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Models a LiveCycle form.
 *
 */
public class LiveCycleEForm implements EForm {

	/**
	 * The fields below uuid stay null until getEFormXSDFile has generated or located a schema and
	 * read it.
	 */
	private String uuid = null;
	private String name = null;
	private File xdpFile = null;
	private String origTargetNSName = null;
	private String rootNode = null;
	private String namespace = null;
	private File xsdFile = null;
	
	
	public LiveCycleEForm(String uuid, String name, File xdpfile) {
		this.uuid = uuid;
		this.name = name;
		this.xdpFile = xdpfile;
	}
	
	@Override
	public File getEFormXSDFile(File dir) {
		// The schema is built only once per instance. Later calls reuse xsdFile but still re-read
		// the namespace and root node from it.
		if(xsdFile==null) {
			String origFilename = xdpFile.getAbsolutePath();
			File origFile = new File(origFilename);
			// While the conversion runs, the form file is moved to a fixed name in dir and then
			// moved back. Its own path is empty during that time.
			File tempFile = new File(dir.getAbsolutePath()+ File.separator + "tempxdp.xml");
			try {
				// A move, unlike renameTo, also works across volumes and replaces a leftover temp file.
				Files.move(xdpFile.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String xsdFileName = Utils.runTrang(dir.getCanonicalPath(), name +".xsd",tempFile.getAbsolutePath());
				// runTrang gives null when the translation fails.
				xsdFile = xsdFileName == null ? null : new File(xsdFileName);
				if(xsdFile == null || !xsdFile.exists()) {
					// an XSD could not be generated, so make null.
					xsdFile = null;
				} else {
					// Converted correctly, all attributes and elements becomes optional
					File[] files = dir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".xsd");
						}
					});
					
					// Every .xsd file in dir is processed, not only the one named after the form.
					for(File file : files) {
						Utils.setAttrsAndElementsToOptional(file);
					}
				}
				
				// An xdp.xsd in dir takes precedence over the schema named after the form, even
				// when that one was generated.
				File xdpSchemaFile = new File(dir, "xdp.xsd");
				if(xdpSchemaFile.exists()) {
					xsdFile = xdpSchemaFile;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This also runs after an IOException, so the form file returns to its original path;
			// when it was never moved, the original is there and is kept.
			try {
				Files.move(tempFile.toPath(), origFile.toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// extract some info from the xsd (Mainly the root node)
		try {
			// Failures here are printed, not thrown. The namespace and root node fields then keep
			// their earlier values.
			getMainXsdFileInfo(xsdFile);
		} catch (EFormException e) {
			e.printStackTrace();
		}
		
		return xsdFile;
	}

	private void getMainXsdFileInfo(File xsdFile) throws EFormException {
	
		try {
			// Get the Target namespace value
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities are turned off before anything is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xsdFile);
			Element schemaElement = doc.getDocumentElement();
			schemaElement.normalize();
	
			// Find the first element to use as the root node (Should be name="xdp")
			NodeList elementList = doc.getElementsByTagName("xs:element");			
			if(elementList != null && elementList.getLength() > 0) {
				Node elementNode = elementList.item(0);
				NamedNodeMap elementAttributes = elementNode.getAttributes();
				Node attributeNode = elementAttributes.getNamedItem("name");
				if(attributeNode != null) {
					rootNode = attributeNode.getNodeValue();
				}
			}
			// a final attempt to set a root node if null.
			if(rootNode == null) {
				// This is used when the first xs:element has no name attribute, or when there is
				// none at all.
				rootNode = "xdp";
			}
	
			// Find the target Namespace
			String targetNS = schemaElement.getAttribute("targetNamespace");
			namespace = targetNS; 
			
			// Find the orig namespace name
			NamedNodeMap schemaAttributes = schemaElement.getAttributes();
			// This keeps the prefix of the first namespace declaration whose URI equals the target
			// namespace. For xmlns:my="urn:a" with targetNamespace="urn:a", it gives "my". The
			// loop stops once a prefix is found.
			for(int i = 0; i < schemaAttributes.getLength() && origTargetNSName == null; i++){
				Node attr = schemaAttributes.item(i);
				String value = attr.getNodeValue();
				if(targetNS.equals(value)) {
					String name = attr.getNodeName();
					if(!"targetNamespace".equals(name)) {
						origTargetNSName = name.substring(name.lastIndexOf(":")+1);
					}
				}
			}	
		} catch(Exception e) {
			e.printStackTrace();
			throw new EFormException(e);
		}
	}

	
	@Override
	public String getEFormUUID() {
		return uuid;
	}

	@Override
	public String getEFormName() {
		return name;
	}

	@Override
	public EFormType getEFormType() {
		return EFormType.LIVECYCLE;
	}

	@Override
	public File getEFormFile() {
		return xdpFile;
	}

	@Override
	public String getEFormNamespace() {
		return namespace;
	}

	@Override
	public String getEFormRootNode() {
		return rootNode;
	}

	@Override
	public String getEFormOriginalTargetNamespaceName() {
		return origTargetNSName;
	}

}
