/*
 * Wraps an InfoPath template file and works out its schema details lazily. The first
 * getEFormXSDFile call expands the .xsn into the given directory and reads the first .xsf manifest
 * there, which sets rootNode, namespace and xsdFile. It then parses that schema to find the prefix
 * bound to its target namespace. Later calls skip extraction because xsdFile is already set, but
 * each call passes every .xsd in the directory to Utils.setAttrsAndElementsToOptional. The root
 * node, namespace and prefix getters return null until that first call.
 */
package com.brirotra.eform.infopath;

import com.brirotra.eform.EFormException;
import com.brirotra.eform.Utils;
import com.brirotra.eform.model.EForm;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Infopath specific encapsulation of an <code>EForm</code>
 */
public class InfoPathEForm implements EForm {
	private String uuid = null;
	private String name = null;
	private File xsnFile = null;
	/**
	 * These four fields are filled only by manifest and schema parsing; each is null until then.
	 */
	private File xsdFile = null;
	private String rootNode = null;
	private String namespace = null;
	/**
	 * The prefix of the namespace declaration whose URI equals the schema's targetNamespace.
	 */
	private String origTargetNSName = null;

	/**
	 * 
	 * @param uuid uuid of the <code>InfoPathEForm</code>.
	 * @param name name of the <code>InfoPathEForm</code>.
	 * @param xsnFile template file of the <code>InfoPathEForm</code>.
	 */
	public InfoPathEForm( String uuid, String name, File xsnFile) {
		this.uuid = uuid;
		this.name = name;
		this.xsnFile = xsnFile;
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
		return EFormType.INFOPATH;
	}

	@Override
	public File getEFormFile() {
		return xsnFile;
	}

	@Override
	public File getEFormXSDFile(File dir) throws EFormException {
		// If the manifest has no rootElement property, xsdFile stays null and parsing it fails,
		// which surfaces as EFormException.
		if (xsdFile == null) {
			extractInfoFromXsn(dir);
			getMainXsdFileInfo(xsdFile);
		}
		
		// listFiles returns null when dir is not a directory, and the loop below then throws
		// NullPointerException.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xsd");
			}
		});
		
		for (File file : files) {
			Utils.setAttrsAndElementsToOptional(file);
		}
		
		return xsdFile;
	}

	@Override
	public String getEFormRootNode() {
		return rootNode;
	}

	@Override
	public String getEFormNamespace() {
		return namespace;
	}

	private void extractInfoFromXsn(File dir) throws EFormException {
		try {
			URI uri = xsnFile.toURI();
			Utils.expand(uri, dir);
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".xsf");
				}
			});
			
			// The first .xsf file listed is used. If there is none, the index error is wrapped in
			// EFormException.
			getManifestFileInfo(files[0]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EFormException(e);
		}
	}

	/**
	 * Reads the same rootElement entry as the extractor does, but stores the root element value,
	 * the schema file and the namespace value instead of returning a name.
	 */
	private void getManifestFileInfo(File manifestFile) throws EFormException {
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(manifestFile);
		    doc.getDocumentElement().normalize();
		    NodeList propertyElements = doc.getElementsByTagName("xsf:property");

		    for (int i = 0; i < propertyElements.getLength(); i++) {
		        Node propertyElement = propertyElements.item(i);
		        NamedNodeMap propertyAttributes = propertyElement.getAttributes();
	            String propertyName = propertyAttributes.getNamedItem("name").getNodeValue();
	            if ("rootElement".equals(propertyName)) {
	            	rootNode = propertyAttributes.getNamedItem("value").getNodeValue();
	                Node fileElement = propertyElement.getParentNode().getParentNode();
	                NamedNodeMap fileAttributes = fileElement.getAttributes();
	                String filename = fileAttributes.getNamedItem("name").getNodeValue();
		            // The schema file is resolved relative to the manifest's own folder.
		            String dir = manifestFile.getParent();
	                filename = dir + File.separator + filename;
		            xsdFile = new File(filename);
	                Node filePropertiesElement = propertyElement.getParentNode();
	                NodeList filePropertyElements = filePropertiesElement.getChildNodes();
                    for (int j = 0; j < filePropertyElements.getLength(); j++) {
                        Node filePropertyElement = filePropertyElements.item(j);
                        NamedNodeMap filePropertyAttributes = filePropertyElement.getAttributes();
                        // Text nodes and elements without a name throw NullPointerException here;
                        // it is swallowed so they are skipped.
                        try {
                        	String filePropertyName = filePropertyAttributes.getNamedItem("name").getNodeValue();
                            if ("namespace".equals(filePropertyName)) {
                            	namespace = filePropertyAttributes.getNamedItem("value").getNodeValue();
                                return;
                            }
                        } catch (NullPointerException npe) {
                        }

                    }
                    // Only the first rootElement property is used; namespace stays null if it has
                    // no namespace sibling.
                    return;
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
			throw new EFormException(e);
		}
	}

	@Override
	public String getEFormOriginalTargetNamespaceName() {
		return origTargetNSName;
	}

	/**
	 * For a schema with xmlns:my="urn:x" and targetNamespace="urn:x", this yields "my". The text
	 * after the last colon is taken, so a default xmlns declaration yields "xmlns". The loop stops
	 * at the first match, and the targetNamespace attribute itself is skipped.
	 */
	private void getMainXsdFileInfo(File xsdFile) throws EFormException {
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(xsdFile);
		    Element schemaElement = doc.getDocumentElement();
		    schemaElement.normalize();
		    String targetNS = schemaElement.getAttribute("targetNamespace");
		    NamedNodeMap schemaAttributes = schemaElement.getAttributes();
		    for (int i = 0; i < schemaAttributes.getLength() && origTargetNSName == null; i++) {
			    Node attr = schemaAttributes.item(i);
			    String value = attr.getNodeValue();
			    if (targetNS.equals(value)) {
			    	String name = attr.getNodeName();
			    	if (!"targetNamespace".equals(name)) {
			    		origTargetNSName = name.substring(name.lastIndexOf(":")+1);
			    	}
			    }
		    }
		} catch (Exception e) {
			e.printStackTrace();
			throw new EFormException(e);
		}
	}
}
