package com.brirotra.eform;

import com.brirotra.eform.extractor.IEFormExtractor;
import com.brirotra.eform.extractor.impl.AdobeLiveCycleExtractor;
import com.brirotra.eform.extractor.impl.InfoPathExtractor;
import com.brirotra.eform.extractor.impl.XMLExtractor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.XSAttributeUseImpl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.impl.xs.XSModelGroupImpl;
import org.apache.xerces.impl.xs.XSParticleDecl;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

public class FormConverter {

	private static final String XSN = ".xsn";
	private static final String XML = ".xml";
	private static final String XDP = ".xdp";
	private static final String PDF = ".pdf";
	private static final String COLON = ":";
	private static final String SLASH = "/";
	private static final String XSI_NIL = "xsi:nil";
	private static final String SIGNATURE = "/Signature";
	private static final String SIGNED_INFO = "/SignedInfo";
	private static final String SIGNATURE_KEY = "Signature";
	private static final String ATTRIBUTES = "@attributes";

	/**
	 * Shared by every call and thread. It is filled only while debug is set and is never cleared
	 * here, so comparisons accumulate across conversions.
	 */
	private static HashMap missingListMap = new HashMap();
	private static boolean debug = false;

	private FormConverter() {

	}

	/**
	 * set the debug flag for the form converter, default is false
	 * 
	 * @param setDebug
	 *            boolean to turn off/on debug flag.
	 */
	public static void setDebug(boolean setDebug) {
		// Static, so this switches debug comparison for every caller at once.
		debug = setDebug;
	}

	/**
	 * returns the lower case last four characters of the file name, or an
	 * empty string if the name is null or too short.
	 * 
	 * @param templateFileName
	 *            - file used to mark input stream as a file
	 * @return the file extension
	 */
	public static String getFileExtension(String templateFileName) {
		// "Form.XSN" gives ".xsn" and "report" gives "port". A name of four characters or fewer,
		// such as ".xsn", gives "" because the length test is strictly greater than four.
		String extension = "";
		if (templateFileName == null)
			return extension;
		int length = templateFileName.length();
		if (length > 4)
			extension = templateFileName.substring(length - 4, length).toLowerCase();
		return extension;
	}

	/**
	 * return the correct extractor based on the extension of the file name
	 * 
	 * @param templateFileName
	 *            - file used to mark input stream as a file
	 * @return the extractor, or null if no file name is given
	 */
	public static IEFormExtractor getEFormExtractor(String templateFileName) {
		IEFormExtractor extractor = null;
		if (templateFileName != null) {
			String ext = getFileExtension(templateFileName);
			// The extension is always four characters or empty, so these checks act as exact
			// matches. Unknown or short names fall through to XMLExtractor.
			if (ext.endsWith(XSN)) {
				extractor = new InfoPathExtractor();
			} else if (ext.endsWith(PDF)) {
				extractor = new AdobeLiveCycleExtractor();
			} else if (ext.endsWith(XDP)) {
				extractor = new AdobeLiveCycleExtractor();
			} else {
				// any other file is handled by the XML extractor
				extractor = new XMLExtractor();
			}
		}
		return extractor;
	}

	/**
	 * converts an IData document into a form using the template.
	 * 
	 * @param inputDoc
	 *            input Document
	 * @param template
	 *            - input stream used to create Document template
	 * @param form
	 *            - Output stream for Document Object
	 * @param templateFileName
	 *            - file used to mark input stream as a file
	 */
	public static void documentToEForm(IData inputDoc, InputStream template,
			OutputStream form, String templateFileName) throws Exception {

		String oldNS = null;
		IEFormExtractor extractor = getEFormExtractor(templateFileName);
		// extract the template
		template = extractor.extractTemplate(template, templateFileName);
		// parse the template
		Document doc = parseTemplate(template);

		// there was a failure in the parse
		if (doc == null) {
			throw new Exception("Error parsing template");
		}

		if (extractor instanceof AdobeLiveCycleExtractor) {
			doc.setTextContent("");
		}

		Element rootElement = doc.getDocumentElement();

		if (rootElement != null) {
			// This is the template root's prefix. Input keys carrying another prefix are
			// renamed back to it before matching.
			oldNS = rootElement.getPrefix();
		}

		findEFormRoot(inputDoc, oldNS, doc, rootElement, null);

		serializeForm(form, doc);
	}

	/**
	 * finds the Root Node of the EForm
	 * 
	 * @param inputDoc
	 * @param oldNS
	 * @param doc
	 * @param rootElement
	 */
	private static void findEFormRoot(IData inputDoc, String oldNS,
			Document doc, Element rootElement, String newNS) {

		IDataCursor inputDocCur = inputDoc.getCursor();
		while (inputDocCur.next()) {
			String key = inputDocCur.getKey();
			// Only the first prefixed key met sets newNS, and it is then passed down so deeper
			// levels keep it. Example: template root "a:root" and input key "b:root" give newNS
			// "b", and the key becomes "a:root". The root also gets xmlns:_NS_="b", which
			// eFormToDocument reads back from the form.
			if (key != null && key.contains(COLON) && newNS == null) {
				int colon = key.indexOf(COLON);
				if (colon > 0) {
					newNS = key.substring(0, colon);
					if (newNS != null && newNS.length() > 0) {
						rootElement.setAttribute("xmlns:_NS_", newNS);
						key = key.replace(newNS + COLON, oldNS + COLON);
					}
				}
			}
			Object value = inputDocCur.getValue();
			// get the base root node
			if (rootElement.getNodeName().equals(key)
					&& value instanceof IData) {
				handle(doc, (IData) value, rootElement, oldNS, newNS);
				continue;
			}
			// do not go down private IData nodes.
			if (value instanceof IData && key != null && !key.startsWith("_")) {
				findEFormRoot((IData) value, oldNS, doc, rootElement, newNS);
			}
		}
		inputDocCur.destroy();
	}

	/**
	 * This method will pop off nodes from the referenced list.
	 * 
	 * @param nodeName
	 *            Node name to remove to
	 * @param nodeList
	 *            current list of nodes in path.
	 */
	private static void popToHead(String nodeName, List<String> nodeList) {
		// Truncates the path back to the last "/"+nodeName segment. ["/a","/b","/c"] with "a"
		// gives ["/a"]. If that segment is absent, lastIndexOf gives -1 and the whole list is
		// cleared. A null or empty name leaves the list unchanged.
		if (nodeName != null && nodeName.length() > 0) {
			StringBuffer buffer = new StringBuffer(SLASH);
			buffer.append(nodeName);
			int index = nodeList.lastIndexOf(buffer.toString());
			for (int lp = nodeList.size() - 1; lp > index; lp--) {
				nodeList.remove(lp);
			}
		}
	}

	/**
	 * Method will create the key used in the listMap.
	 * 
	 * @param keys
	 *            the name list to use to create the key name.
	 * @return A String representing the path through the document.
	 */
	private static String createEFormKey(Object[] keys) {
		// Each entry must be a String or the cast fails. ["/p:a","/p:b"] gives "/p:a/p:b".
		StringBuffer key = new StringBuffer();
		for (int lp = 0; lp < keys.length; lp++) {
			key.append((String) keys[lp]);
		}
		return key.toString();
	}

	/**
	 * Will create an Array of String Objects that will used to act as a flag
	 * for what IData Nodes should be a IData. In the convert method, the IData
	 * Object is assumed to have a key value pair given the XML Element. But if
	 * an element can occur multiple times then when converting the XML to IData
	 * we have to set it up as an array, so define it with an empty array.
	 * Elements that can occur multiple times will have a
	 * MaxOccursUnbounded==true.
	 * <p>
	 * Another aspect of this is if the element is a string then create an array
	 * of string since it will be holding only strings. If it is an element
	 * within the document, then it will be an IData Node or an Array of IData
	 * Nodes.
	 * <p>
	 * 
	 * @param model
	 *            XSModel used to step through the hierarcy, takes the
	 *            ComponentMap and will grab the first level of elements in the
	 *            XML, then it will pass the child node to parseXSElementDecl to
	 *            walk the rest of the nodes.
	 * @param listMap
	 *            A Map used to update with information from the model.
	 * @param docElement
	 *            the base node of the element we are working with.
	 * @param adobePrefix
	 *            a mapping of namespace wo prefix and namespace w/ prefix used
	 *            to create the type keys.
	 */
	private static void createListMap(XSModel model, Map listMap,
			Node docElement, Map<String, String> adobePrefix) {
		XSNamedMap root = model.getComponents(XSConstants.ELEMENT_DECLARATION);
		List<String> pathList = new ArrayList<String>();
		if (root != null) {
			// use namespace independent model if dealing with adobe.
			if (adobePrefix != null) {
				root = model.getComponentsByNamespace(
						XSConstants.ELEMENT_DECLARATION,
						docElement.getNamespaceURI());
			}
			for (int lp = 0; lp < root.getLength(); lp++) {
				XSObject object = root.item(lp);
				if (object != null) {
					parseXSElementDecl(docElement, pathList, object, listMap,
							adobePrefix);
				}
			}
		}
	}

	/**
	 * This method goes through an XSObjectList containing a list of attribute
	 * objects and inserts them into a HashMap for later use. The method will
	 * add a list of attributes for an Element path.
	 * <p>
	 * 
	 * @param attributes
	 *            A List of Objects listing out the attributes for an element.
	 * @param listMap
	 *            a Map used to hold all the information for the template.
	 * @param docElement
	 *            the current element for the document.
	 * @param prefix
	 *            The namespace prefix for the current namespace being processed
	 *            by the param attribute.
	 * @param parentKey
	 *            The current key stored in the Map, this is the current keypath
	 *            used for an element.
	 * @param adobePrefix
	 *            A HashMap mapping namespace w/o prefix to namespace w/ prefix
	 */
	private static void createAttributeMap(XSObjectList attributes,
			Map listMap, Node docElement, String prefix, String parentKey,
			Map<String, String> adobePrefix) {
		if (attributes != null) {
			XSAttributeUseImpl attributeObject = null;
			XSAttributeDecl attributeDecl = null;
			for (int attributeLp = 0; attributeLp < attributes.getLength(); attributeLp++) {
				attributeObject = (XSAttributeUseImpl) attributes
						.item(attributeLp);
				if (attributeObject != null) {
					attributeDecl = attributeObject.fAttrDecl;
					if (attributeDecl != null) {
						// The attribute table lives inside listMap under ATTRIBUTES and is created
						// on first use.
						Object map = listMap.get(ATTRIBUTES);
						if (map == null) {
							map = new HashMap<String, Set>();
							listMap.put(ATTRIBUTES, map);
						}
						if (map instanceof Map) {
							// Retrieve the prefix for the namespace using lookup. In
							// the case of adobe then retrieve the prefix
							// from the map.
							// Add the prefix to the name and store in the map.
							String attribute = attributeDecl.getName();
							// Without an element path key nothing is recorded.
							if (parentKey != null) {
								Set<String> attributeList = ((Map<String, Set>) map)
										.get(parentKey);
								if (attributeList == null) {
									attributeList = new HashSet<String>();
									((Map<String, Set>) map).put(parentKey,
											attributeList);
								}
								// Determine if the attribute has a namespace.
								String targetNamespace = attributeDecl
										.getNamespace();
								// Attributes without a namespace are stored by bare local name.
								// Namespaced ones get the Adobe map prefix or, otherwise, the
								// element's own prefix; checkForAttributes later looks these names
								// up by qualified name.
								if (targetNamespace != null) {
									// look at the extension as a model to find the
									// correct prefix.
									if (adobePrefix != null) {
										String attrPrefix = adobePrefix
												.get(targetNamespace);
										if (attrPrefix != null) {
											attribute = attrPrefix + COLON
													+ attribute;
										}
									} else {
										// Use the prefix for the current Element path is.
										attribute = prefix + COLON
												+ attribute;
									}
								}
								attributeList.add(attribute);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Method will create the key used in the listMap.
	 * 
	 * @param keys
	 *            the name list to use to create the key name.
	 * @return A String representing the path through the document.
	 */
	private static String createEFormKey(String[] keys) {
		StringBuffer key = new StringBuffer();
		for (int lp = 0; lp < keys.length; lp++) {
			key.append(keys[lp]);
		}
		return key.toString();
	}

	/**
	 * A Recursive method used to walk through an XML document hierarchy for the
	 * template file used in the form. It will put a name in the HashMap, then
	 * if is a element declaration then call parseParticle with the
	 * XSComplexTypeDecl. If it is a XSSimpleTypeDecl then it is the end of the
	 * line and will create an array of string objects or a String object
	 * depending on how many times the element occurs.
	 * <p>
	 * The method will write the name key name of the element and stores the
	 * type into the listMap.
	 * <p>
	 * A recursive element is handled at any level by keeping a map of the
	 * first occurance of an element. As the document is traversed if an
	 * element occurs that matches the first occurance then the recursive call
	 * is removed from the map.
	 * 
	 * @param docElement
	 *            the top level node of the document being worked on.
	 * @param pathList
	 *            the current list of names to be used for the unique key.
	 * @param object
	 *            the current object being parsed off of the model tree.
	 * @param listMap
	 *            a map to store the type information to write to the out file.
	 * @param adobePrefix
	 *            a mapping of namespace w/o prefix to namespace w/ prefix
	 */
	private static void parseXSElementDecl(Node docElement, List<String> pathList,
			XSObject object, Map listMap, Map<String, String> adobePrefix) {
		parseXSElementDeclWithParticle(docElement, pathList, object, listMap,
				null, adobePrefix, false);
	}

	/**
	 * This method is responsible for walking down the XML node and building up
	 * the key for the template Map. This is the key for the listMap in the
	 * convert methods which outlines the values to be an Array or IData.
	 * <p>
	 * 
	 * @param docElement
	 *            the top level node of the document being worked on.
	 * @param pathList
	 *            the current list of names to be used for the unique key.
	 * @param object
	 *            the current object being parsed off of the model tree.
	 * @param listMap
	 *            a map to store the type information to write to the out file.
	 * @param particleDecl
	 *            The parent particle of the XSElementDecl that is being
	 *            processed.
	 * @param adobePrefix
	 *            a mapping of namespace w/o prefix to namespace w/ prefix
	 * 
	 */
	private static void parseXSElementDeclWithParticle(Node docElement,
			List<String> pathList, XSObject object, Map listMap,
			XSParticleDecl particleDecl, Map<String, String> adobePrefix,
			boolean parentUnbounded) {
		// The cast assumes object is an element declaration; every caller passes one.
		XSTypeDefinition definition = ((XSElementDecl) object).fType;
		String prefix = null;
		// Adobe prefix map values end with ":" (see getPrefix), so the last character is dropped
		// and "p:" becomes "p". A one-character value is kept as is.
		if (adobePrefix != null) {
			prefix = adobePrefix.get(object.getNamespace());
			if (prefix != null && prefix.length() > 1) {
				prefix = prefix.substring(0, prefix.length() - 1);
			}
		} else {
			// Otherwise the prefix is whatever the form's document element binds to the
			// declaration's namespace.
			prefix = docElement.lookupPrefix(object.getNamespace());
		}

		// This segment format must match the "/" + getName(...) segments built in eFormToDocument,
		// or lookups miss. Example: "/p:item", or "/item" for an element with no prefix.
		String path = prefix == null ? SLASH + object.getName()
				: SLASH + prefix + COLON + object.getName();
		pathList.add(path);
		String key = createEFormKey(pathList.toArray());
		// Repetition comes either from the enclosing group being unbounded (parentUnbounded) or
		// from this element's own particle. Either gives IData[0]; otherwise a single IData marker
		// is stored.
		if (definition instanceof XSComplexTypeDecl) {
			XSComplexTypeDecl complexType = (XSComplexTypeDecl) definition;
			XSParticle particle = complexType.getParticle();
			Object type = null;
			if (particle instanceof XSParticleDecl) {
				if (parentUnbounded) {
					type = new IData[0];
					// Check for reference elements.
					if (checkForRecursiveList(pathList, listMap, path, type)) {
						return;
					}
					listMap.put(key, type);
				} else if (particleDecl != null
						&& particleDecl.getMaxOccursUnbounded()) {
					type = new IData[0];
					// Check for reference elements.
					if (checkForRecursiveList(pathList, listMap, path, type)) {
						return;
					}
					listMap.put(key, type);
				} else {
					type = IDataFactory.create();
					// Check for reference elements.
					if (checkForRecursiveList(pathList, listMap, path, type)) {
						return;
					}
					listMap.put(key, type);
				}
				// Children inherit the unbounded flag of the content particle, the group that
				// wraps them.
				parseParticle(particle, docElement, pathList, listMap,
						adobePrefix, ((XSParticleDecl) particle)
								.getMaxOccursUnbounded());
			} else {
				// Complex types without a content particle (empty or simple content) are recorded
				// the same way but have no children to walk.
				if (parentUnbounded) {
					type = new IData[0];
					// Check for reference elements.
					if (checkForRecursiveList(pathList, listMap, path, type)) {
						return;
					}
					listMap.put(key, type);
				} else if (particleDecl != null
						&& particleDecl.getMaxOccursUnbounded()) {
					type = new IData[0];
					// Check for reference elements.
					if (checkForRecursiveList(pathList, listMap, path, type)) {
						return;
					}
					listMap.put(key, type);
				} else {
					type = IDataFactory.create();
					// Check for reference elements.
					if (checkForRecursiveList(pathList, listMap, path, type)) {
						return;
					}
					listMap.put(key, type);
				}
			}
			// Parse the attributes
			createAttributeMap(complexType.getAttributeUses(), listMap,
					docElement, prefix, key, adobePrefix);
		} else if (definition instanceof XSSimpleTypeDecl) {
			if (definition != null) {
				// Only repeating xs:string and "object" simple types get an entry. A single simple
				// element is left out, and that absence later tells handleTextNode to store its
				// text directly.
				String type = ((XSSimpleTypeDecl) definition).getTypeName();
				if ("string".equals(type)) {
					if (parentUnbounded) {
						listMap.put(key, new String[0]);
					} else if (particleDecl != null
							&& particleDecl.getMaxOccursUnbounded()) {
						listMap.put(key, new String[0]);
					}
					// need to handle the object type in the schema.
				} else if ("object".equals(type)) {
					if (parentUnbounded) {
						listMap.put(key, new Object[0]);
					} else if (particleDecl != null
							&& particleDecl.getMaxOccursUnbounded()) {
						listMap.put(key, new Object[0]);
					}
				}
			}
		}
		// pull the node off the path list it is no longer accurate; it is the last
		// segment, and an ancestor may have the same name.
		pathList.remove(pathList.size() - 1);
	}

	/**
	 * This method will determine if the element is a reference element and
	 * remove from the list.
	 * <p>
	 * 
	 * @param pathList
	 *            The current path being tested.
	 * @param listMap
	 *            The Map containing the template path and values.
	 * @param path
	 *            The path associated with the reference value.
	 * @return true if this is a reference node.
	 */
	private static boolean checkForRecursiveList(List<String> pathList,
			Map listMap, String path, Object type) {
		// Guards against endless descent through recursive schemas.
		boolean found = false;
		// Holds the type of the first occurrence of each parent/child path.
		HashMap<String, Object> refMap = (HashMap<String, Object>) listMap
				.get("refFields");
		if (refMap == null) {
			refMap = new HashMap<String, Object>();
			listMap.put("refFields", refMap);
		}
		// Keyed by the last two segments, e.g. "/p:a/p:b". The first time a pair is seen its
		// marker is stored. A later pair with the same key and the same kind (IData after IData,
		// or IData[] after IData[]) stops the walk, wherever in the tree it appears.
		if (pathList != null && pathList.size() > 1) {
			List<String> refKey = new ArrayList<String>();
			String parent = pathList.get(pathList.size() - 2);
			String name = pathList.get(pathList.size() - 1);
			if (parent != null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(parent);
				buffer.append(name);
				name = buffer.toString();
			}
			Object refValue = refMap.get(name);
			// A found path is taken off pathList here, since the caller returns at once.
			if (refValue != null) {
				if (type instanceof IData[]) {
					if (!(refValue instanceof IData)) {
						pathList.remove(pathList.size() - 1);
						found = true;
						return found;
					}
				} else if (type instanceof IData) {
					if (!(refValue instanceof IData[])) {
						pathList.remove(pathList.size() - 1);
						found = true;
						return found;
					}
				}
			} else {
				refMap.put(name, type);
			}
			// Handles direct self-nesting. With path ["/r","/a","/a","/a"], the prefix "/r/a/a"
			// ends in two equal segments. If that prefix is already a list, the walk stops and the
			// segment is removed here.
			if (pathList.get(pathList.size() - 2).equals(path)) {
				refKey.addAll(pathList.subList(0, pathList.size() - 1));
				if (refKey.size() > 1) {
					int size = refKey.size();
					if (refKey.get(size - 1).equals(refKey.get(size - 2))) {
						String previousKey = createEFormKey(refKey.toArray());
						Object value = listMap.get(previousKey);
						if (value instanceof IData[]) {
							pathList.remove(pathList.size() - 1);
							found = true;
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * This method recurses through the XML node parse tree for for the Template
	 * lookup map processing the XSParticleDecl.
	 * <p>
	 * 
	 * @param particle
	 *            the particle of the node being worked on.
	 * @param docElement
	 *            The top level node being worked on.
	 * @param pathList
	 *            The current name list to be used to create the unique key.
	 * @param listMap
	 *            The map holding the type information while traversing.
	 * @param adobePrefix
	 *            A Map used to store the namespace w/o prefix to namespace w/
	 *            prefix.
	 * @param parentUnbounded
	 *            A flag marking if the parent node of the current node is
	 *            unbounded. This is not the maxUnbounded flag. The parent
	 *            unbounded flag is used if an element is below an element that
	 *            repeats. So if a element that does not repeat is a child of a
	 *            element that does repeat then this flag will be true.
	 */
	private static void parseParticle(XSParticle particle, Node docElement,
			List<String> pathList, Map listMap, Map<String, String> adobePrefix,
			boolean parentUnbounded) {
		// Every particle is assumed to be a Xerces XSParticleDecl.
		XSParticleDecl particleDecl = (XSParticleDecl) particle;
		XSTerm term = particleDecl.fValue;
		// An element term uses this particle's own maxOccurs. A model group passes its own
		// unbounded flag to each member, so children of a repeating sequence become lists.
		// Wildcard terms add nothing.
		if (term instanceof XSElementDecl) {
			parseXSElementDeclWithParticle(docElement, pathList,
					term, listMap, particleDecl, adobePrefix,
					parentUnbounded);
		} else if (term instanceof XSModelGroupImpl) {
			XSModelGroupImpl groupImpl = (XSModelGroupImpl) term;
			XSParticleDecl[] particles = groupImpl.fParticles;
			if (particles != null) {
				for (int lp = 0; lp < particles.length; lp++) {
					parseParticle(particles[lp], docElement, pathList, listMap,
							adobePrefix, particleDecl.getMaxOccursUnbounded());
				}
			}
		}
	}

	/**
	 * A method used to test the erors in the list for InfoPath files. This
	 * method should only be a used as a testing tool.
	 * 
	 * @param template
	 *            input stream of the template
	 * @param form
	 *            xml document
	 * @param url
	 *            url of the schema item
	 * @param adobe
	 *            true if the form is an adobe document
	 * @return the listMap created from the template, or null if the form could
	 *         not be parsed or its schema not extracted
	 */
	public static Map testListMap(InputStream template, InputStream form,
			String url, boolean adobe) {
		Map listMap = new HashMap();
		Map<String, String> adobePrefixMap = null;
		if (adobe) {
			adobePrefixMap = new HashMap<String, String>();
			try {
				// A stream can be read only once. When no separate template is given, the form is
				// buffered and both template and form are read from the same bytes.
				if (template == null) {
					byte[] bytes = form.readAllBytes();
					form.close();
					template = new ByteArrayInputStream(bytes);
					form = new ByteArrayInputStream(bytes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Document doc = parseTemplate(form);

		// there was a failure in the parse
		if (doc == null) {
			return null;
		}

		Node docElement = doc.getDocumentElement();
		// A schema that cannot be extracted gives null, like a form that cannot be parsed.
		if (!getListMapFromTemplate(listMap, template, url, docElement,
				adobePrefixMap)) {
			return null;
		}
		return listMap;
	}

	/**
	 * This method is used to grab the XSD file embedded in the template file or
	 * if provided the url to the template. In the InfoPath case the URL is NULL
	 * since it is embedded in the file.
	 * 
	 * @param listMap
	 *            - Map used to hold the type information of the template.
	 * @param template
	 *            - input stream used to create Document template.
	 * @param templateFileName
	 *            - file used to mark input stream as a file.
	 * @param docElement
	 *            - the top node of the document being processed.
	 * @param adobePrefixMap
	 *            - mapping of namespace w/o prefix to namespace w/ prefix.
	 * @return false if the schema could not be extracted from the template.
	 */
	private static boolean getListMapFromTemplate(Map listMap,
			InputStream template, String templateFileName, Node docElement,
			Map adobePrefixMap) {
		IEFormExtractor extractor = getEFormExtractor(templateFileName);
		try {
			// Plain XML has no schema, so listMap stays empty.
			if (extractor instanceof XMLExtractor)
				return true;
			// extract the XSD
			template = extractor.extractXSD(template, templateFileName);
			// select the Xerces schema loader implementation
			System.setProperty(DOMImplementationRegistry.PROPERTY,
					"org.apache.xerces.dom.DOMXSImplementationSourceImpl");
			try {
				DOMImplementationRegistry registry = DOMImplementationRegistry
						.newInstance();
				XSImplementation impl = (XSImplementation) registry
						.getDOMImplementation("XS-Loader");
				XSLoader schemaLoader = impl.createXSLoader(null);
				System.setProperty(DOMImplementationRegistry.PROPERTY,
						"org.apache.xerces.dom.DOMImplementationSourceImpl");
				DOMImplementationRegistry registryLS = DOMImplementationRegistry
						.newInstance();
				DOMImplementation lsInput = registryLS
						.getDOMImplementation("XML 1.0 LS 3.0");
				XSModel model = null;
				// in the case of xdp files, or adobe files process in different
				// manner due to way the schema is provided in the template.
				if (adobePrefixMap != null) {
					Document doc = parseTemplate(template);
					model = schemaLoader.loadURI(extractor
							.getTmpDirectory(templateFileName));
					getPrefix(adobePrefixMap, model, doc);
					((AdobeLiveCycleExtractor) extractor)
							.deleteFiles(templateFileName);
				} else {
					LSInput parseXSD = ((DOMImplementationLS) lsInput)
							.createLSInput();
					parseXSD.setByteStream(template);
					model = schemaLoader.load(parseXSD);
				}
				// A null listMap means only the prefix map is wanted (see the Adobe branch of
				// eFormToDocument).
				if (listMap != null) {
					createListMap(model, listMap, docElement, adobePrefixMap);
				}
			} catch (final ClassCastException e) {
				e.printStackTrace();
			} catch (final ClassNotFoundException e) {
				e.printStackTrace();
			} catch (final InstantiationException e) {
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (IOException | EFormException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Use to determine if this element is a digitally signed element. Only
	 * non adobe documents are checked. If detected the assumption will be that
	 * the rest of the document is then digitally signed.
	 * 
	 * @param nodeList
	 * @return true if the Signature section is underway
	 */
	private static boolean isDigiSignedInfopath(List<String> nodeList, boolean adobe) {
		// Looks for the first "/Signature" immediately followed by "/SignedInfo". Segments carry
		// the node's prefix, so only an unprefixed Signature element matches. Adobe forms are
		// never treated as signed.
		int sig = nodeList.indexOf(SIGNATURE);
		boolean isSigned = false;
		if (!adobe && (sig >= 0 && nodeList.size() > sig + 1)
				&& (SIGNED_INFO.equals(nodeList.get(sig + 1)))) {
			isSigned = true;
		}
		return isSigned;
	}

	/**
	 * converts a form into an IData document.
	 * 
	 * @param form
	 *            Input stream for Document to parse
	 * @param listMap
	 *            A map of the template types used to instruct the conversion
	 *            of the form into the document.
	 * @param template
	 *            - input stream used to create Document template
	 * @param templateFileName
	 *            - file used to mark input stream as a file
	 * @return Document IData Object
	 */
	public static IData eFormToDocument(InputStream form, Map listMap,
			InputStream template, String templateFileName) {

		/**
		 * Used to see if the form is an ADOBE file type
		 */
		boolean adobe = false;
		/**
		 * Used to retrieve namespace from InfoPath file.
		 */
		String oldNS = null;

		/**
		 * Used to set unique naming down the line on the factory when the NS
		 * attribute is found
		 */
		String newNS = null;

		if (listMap != null) {
			// "_NS_" in a caller's map gives the prefix to use in output keys.
			newNS = (String) listMap.get("_NS_");
		}
		/**
		 * A map used to find the prefix for the name from the namespace. Since
		 * ADOBE does not generate prefix we have to do it ourselves.
		 */
		Map<String, String> adobePrefixMap = null;
		// Check for adobe.
		if ((getFileExtension(templateFileName).endsWith(XDP))
				|| (getFileExtension(templateFileName).endsWith(PDF))) {
			adobe = true;
			adobePrefixMap = new HashMap<String, String>();
			// Copy the Input Stream, if the template (the schema) is null. The
			// form Input Stream will hold the schema for the document we
			// are converting to a Document.
			try {
				if (template == null) {
					byte[] bytes = form.readAllBytes();
					form.close();
					template = new ByteArrayInputStream(bytes);
					form = new ByteArrayInputStream(bytes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Document doc = parseTemplate(form);

		Document docSig = null;

		// there was a failure in the parse
		if (doc == null) {
			return IDataFactory.create();
		}

		// The clone stays independent of doc. The SignatureNode refers to it, and handle imports
		// its Signature element into the output form.
		if (!adobe) {
			docSig = (Document) doc.cloneNode(true);
		}

		Node docElement = doc.getDocumentElement();

		if (docElement != null) {
			oldNS = docElement.getPrefix();
		}

		// build the listMap from the template when none was given
		if (listMap == null) {
			listMap = new HashMap();
			// retrieve the schema from the template file provided; without it the
			// document would take a wrong shape, so an empty one is returned
			if (!getListMapFromTemplate(listMap, template, templateFileName,
					docElement, adobePrefixMap)) {
				return IDataFactory.create();
			}
			// findEFormRoot writes the input prefix as xmlns:_NS_ on the root, so a form produced
			// by documentToEForm gives the same prefix back here.
			NamedNodeMap attributes = docElement.getAttributes();
			if (attributes != null && newNS == null) {
				newNS = getAttribute("xmlns:_NS_", attributes);
			}
			if (debug) {
				compareListMap(missingListMap, listMap);
			}
		} else {
			// Even with a caller's map, Adobe needs the template loaded to fill adobePrefixMap,
			// which getName relies on.
			if (adobe) {
				// need to keep track of the origin listMap to compare.
				if (debug) {
					missingListMap.putAll(listMap);
				}
				if (!getListMapFromTemplate(null, template, templateFileName,
						docElement, adobePrefixMap)) {
					return IDataFactory.create();
				}
				try {
					template.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (debug) {
				missingListMap.putAll(listMap);
			}
		}

		// whatToShow -1 visits every node in document order, so an element is seen before its text
		// and descendants.
		NodeIterator iter = ((DocumentTraversal) doc).createNodeIterator(
				docElement, -1, null, true);
		Node n;
		// Each complex element pushes a cursor on its own child IData. The bottom cursor has no
		// node and writes into rootDoc.
		Stack stack = new Stack();
		IData rootDoc = IDataFactory.create();
		stack.push(new NodeCursor(null, rootDoc.getCursor()));

		List<String> nodeList = new ArrayList<String>();
		boolean signature = false;
		Map<String, Set<String>> attributeMap = (Map<String, Set<String>>) listMap
				.get(ATTRIBUTES);

		// iterate through document hierarchy.
		while ((n = iter.nextNode()) != null) {
			if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
				System.out.println("Attribute NODE!!!! := " + n.getNodeName()
						+ "=" + n.getNodeValue());
			}

			if (n.getNodeType() == Node.ELEMENT_NODE) {

				// Trims the path back to the parent before the own segment is added, so nodeList
				// always ends with this element.
				if (n.getParentNode() != n.getOwnerDocument()) {
					popToHead(getName(adobe, adobePrefixMap, n.getParentNode(),
							oldNS, newNS), nodeList);
				}

				StringBuffer buffer = new StringBuffer(SLASH);
				buffer.append(getName(adobe, adobePrefixMap, n, oldNS, newNS));
				int size = nodeList.size();
				// Captured before the push. checkIfList and checkRefMap combine it with the own
				// segment to form a "refFields" key.
				String parentName = "";
				if (size > 0) {
					parentName = nodeList.get(size - 1);
				}
				nodeList.add(buffer.toString());

				/*
				 * If it is a SIGNATURE node in infopath then we are going to use put
				 * in a signature node for later, once we get to the end of this we
				 * will simply get the signature node from the signed document and
				 * put it in.
				 */
				if (isDigiSignedInfopath(nodeList, adobe) && !signature) {
					// n is the SignedInfo element here. The SignatureNode holds the clone and this
					// tag name, and handle later imports the parent of the first element with that
					// name, which is the whole Signature element. Only the first detection does
					// this; signature then stays true for the rest of the document.
					if (n.hasChildNodes() && docSig != null) {
						// pull in the <Signature> node
						NodeCursor nodeCursor = (NodeCursor) stack.pop();
						// figure out how far up we need to go.
						nodeCursor = popToParentNode(doc, stack, n, nodeCursor,
								signature);
						SignatureNode sigNode = new SignatureNode(docSig,
								((Element) n).getTagName());
						nodeCursor.cursor.insertAfter(getName(adobe,
								adobePrefixMap, n, oldNS, newNS), sigNode);
						stack.push(nodeCursor);
					}
					signature = true;
					continue;
				}

				// the element has child nodes
				if (n.hasChildNodes()) {
					NodeCursor nodeCursor = (NodeCursor) stack.pop();
					String key = createEFormKey(nodeList.toArray());
					Object value = listMap.get(key);
					int index = nodeList.size();
					value = checkIfList(listMap, nodeList, value, index,
							buffer.toString(), parentName);
					// Text-only elements are not treated as complex, even though they have child
					// nodes.
					if (hasChildElements(n)) { // Check if the node we are
												// dealing with has child
												// ELEMENTS as opposed to CHILD
												// nodes
						if (value == null || value instanceof IData) {
							IData childDoc = IDataFactory.create();
							nodeCursor = popToParentNode(doc, stack, n,
									nodeCursor,
									isDigiSignedInfopath(nodeList, adobe));
							addComplexTypeNode(adobe, adobePrefixMap, stack, n,
									nodeCursor, childDoc, oldNS, newNS);
						} else {
							IData childDoc = IDataFactory.create();
							nodeCursor = popToParentNode(doc, stack, n,
									nodeCursor,
									isDigiSignedInfopath(nodeList, adobe));
							createDataArrays(adobe, adobePrefixMap, n,
									nodeCursor, value, childDoc, oldNS, newNS);
							stack.push(nodeCursor);
							// Only a list of IData gets a cursor on the new entry. A String[] or
							// Object[] entry is filled by the next text node through the parent
							// cursor.
							if (value instanceof IData[]) {
								stack.push(new NodeCursor(n, childDoc
										.getCursor()));
							}
						}
						// Attributes are copied only for elements known to listMap, and they go to
						// whatever cursor is now on top.
						if (value != null) {
							checkForAttributes(adobe, adobePrefixMap, n,
									nodeList, attributeMap,
									(NodeCursor) stack.peek(), oldNS, newNS);
						}
					} else {
						nodeCursor = popToParentNode(doc, stack, n, nodeCursor,
								isDigiSignedInfopath(nodeList, adobe));
						// Text-only element. Its text node follows and overwrites the placeholder
						// or fills the list slot.
						handleEmptyNode(adobe, adobePrefixMap, stack, n,
								nodeList, attributeMap, nodeCursor, value,
								oldNS, newNS);
					}

				} else if (!checkIfElementComplete(n.getNextSibling())) { // hasChildNodes
					continue;
				} else { // check if we are at a value element and not one of the
							// many other types

					String key = createEFormKey(nodeList.toArray());
					Object value = listMap.get(key);
					int index = nodeList.size();
					value = checkIfList(listMap, nodeList, value, index,
							buffer.toString(), parentName);
					NodeCursor nodeCursor = ((NodeCursor) stack.peek());
					if (nodeCursor != null) {
						nodeCursor = popToParentNode(doc, stack, n, nodeCursor,
								isDigiSignedInfopath(nodeList, adobe));
						NamedNodeMap attrNilMap = n.getAttributes();
						// Empty element. An "xsi:nil" attribute, matched by that literal qualified
						// name, suppresses the entry. Otherwise the element gets an empty string
						// or an empty list or record entry.
						if (attrNilMap != null) {
							Node attributeNode = attrNilMap
									.getNamedItem(XSI_NIL);

							if (attributeNode == null) {
								handleEmptyNode(adobe, adobePrefixMap, stack, n,
										nodeList, attributeMap, nodeCursor,
										value, oldNS, newNS);
							}
						}
					}

				}
			} else if (n.getNodeType() == Node.TEXT_NODE
					&& n.getNodeValue().trim().length() > 0) {
				handleTextNode(listMap, adobe, adobePrefixMap, stack, n,
						nodeList);
			}
		}
		// clean up the last of the cursors
		while (!stack.empty()) {
			NodeCursor nodeCursor = ((NodeCursor) stack.pop());
			nodeCursor.cursor.destroy();
		}
		System.out.println(rootDoc);
		return rootDoc;
	}

	/**
	 * Method used to retrieve a name attribute from the Document Node.
	 * 
	 * @param attributeName
	 *            Attribute name we are looking for the value.
	 * @param attributes
	 *            the complete attribute list for the element.
	 * @return the attribute if it exists or NULL if does not.
	 */
	private static String getAttribute(String attributeName,
			NamedNodeMap attributes) {
		String attribute = null;

		Node node = attributes.getNamedItem(attributeName);
		if (node != null) {
			attribute = node.getNodeValue();
		}
		return attribute;
	}

	/**
	 * This method scrubs out the attribute list and removes the attributes found
	 * in the DOCUMENT.
	 * <p>
	 * 
	 * @param missingListMap
	 *            The map being processed
	 * @param listMap
	 *            The map containing the current document attributes.
	 */
	private static void compareAttributeMap(Map missingListMap, Map listMap) {
		if (missingListMap != null && listMap != null) {
			Iterator iter = listMap.keySet().iterator();
			String key = null;
			Set attributeSet = null;
			// Entries whose original set covers the created set are removed. Others are replaced
			// by a message string, so values in this map may be Strings afterwards.
			while (iter.hasNext()) {
				key = (String) iter.next();
				attributeSet = ((Set) missingListMap.get(key));
				if (attributeSet != null) {
					if (attributeSet.containsAll((Set) listMap.get(key))) {
						missingListMap.remove(key);
					} else {
						missingListMap.put(key, "Sets do not match Original: "
								+ attributeSet + " Created: "
								+ listMap.get(key));
					}
				} else {
					missingListMap.put(key, "Created Attribute not in original: "
							+ listMap.get(key));
				}
			}
		}
	}

	/**
	 * A method used to test the erors in the list for InfoPath files.
	 * 
	 * @param missingListMap
	 *            The template Map model used to see what is missing.
	 * @param listMap
	 *            the map created while parsing the XML document.
	 * @return the map that is handed over with anything missing.
	 */
	public static Map compareListMap(Map missingListMap, Map listMap) {
		// Keys with equal value classes are removed. Keys only in the created map, or with
		// different classes, get a message string. Keys only in missingListMap stay as they were.
		Iterator iter = listMap.keySet().iterator();
		String key = null;
		while (iter.hasNext()) {
			key = (String) iter.next();
			// Get the attributes and put in the list of attributes that we have
			// not yet seen
			if (key.contains("@attr")) {
				compareAttributeMap(
						(Map) missingListMap.get(ATTRIBUTES),
						(Map) listMap.get(ATTRIBUTES));
			}

			Object missingListValue = missingListMap.get(key);

			if (missingListValue != null
					&& missingListValue.getClass() == listMap.get(key)
							.getClass()) {
				missingListMap.remove(key);
			} else {
				if (missingListValue == null) {
					missingListMap.put(key,
							"Exists on created map but not on original Map");
				} else {
					missingListMap.put(
							key,
							"Type Mismatch original: "
									+ missingListValue.getClass() + " created: "
									+ listMap.get(key).getClass());
				}
			}

		}
		return missingListMap;
	}

	/**
	 * This method handles an empty node. Could be a record or a string depending
	 * on the type.
	 * <p>
	 * 
	 * @param adobe
	 *            true if the element came from adobe
	 * @param adobePrefixMap
	 *            A mapping of namespace w/o prefix to namespace w/ prefix
	 * @param stack
	 *            the current processing stack for creating the DOCUMENT.
	 * @param n
	 *            the current node being processed.
	 * @param nodeList
	 *            the list of elements being used as the unique key.
	 * @param attributeMap
	 *            the attribute map holding a list of attributes for each
	 *            element.
	 * @param nodeCursor
	 *            the node cursor currently being worked on.
	 * @param value
	 *            the value of the key in the template Map.
	 * @param oldNS
	 *            Old Namespace Shortform
	 * @param newNS
	 *            New Namespace shortform
	 */
	private static void handleEmptyNode(boolean adobe,
			Map<String, String> adobePrefixMap, Stack stack, Node n,
			List<String> nodeList, Map<String, Set<String>> attributeMap,
			NodeCursor nodeCursor, Object value, String oldNS, String newNS) {
		// With a known marker the element becomes a record or list entry. Otherwise an empty
		// string is inserted and the cursor, left on that entry, goes back on the stack so the
		// next text node can set its value.
		if (value != null && nodeCursor != null) {
			checkComplexNode(adobe, adobePrefixMap, stack, n, nodeList,
					attributeMap, nodeCursor, value, oldNS, newNS);
		} else {
			if (nodeCursor.cursor != null) {
				nodeCursor.cursor.insertAfter(getName(adobe, adobePrefixMap, n,
						oldNS, newNS), "");
				stack.push(nodeCursor);
			}
		}
	}

	/**
	 * This method determines if the current element is a complex node or the
	 * start of a list. The method will then insert into the node cursor the
	 * value of the Array and create a child IData. This is a set up method for
	 * the continuance of the document population in which we will need a
	 * NodeCursor
	 * 
	 * @param adobe
	 *            true if this is a Adobe document
	 * @param adobePrefixMap
	 *            A mapping of namespace w/o prefix to namespace w/ prefix
	 * @param stack
	 *            the Stack of NodeCursor elements used to walk the address
	 *            hierarchy for inserting and extracting IData elements from the
	 *            document.
	 * @param n
	 *            the current element being processed
	 * @param nodeList
	 *            the current list of nodes used to create the unique key.
	 * @param attributeMap
	 *            the collection of attributes used to create the output document.
	 * @param nodeCursor
	 *            the node cursor currently being worked on.
	 * @param value
	 *            the object from the listMap for the current element
	 * @param oldNS
	 *            the namespace short form in the original document
	 * @param newNS
	 *            the new namespace short form if the value exists.
	 */
	private static void checkComplexNode(boolean adobe,
			Map<String, String> adobePrefixMap, Stack stack, Node n,
			List<String> nodeList, Map<String, Set<String>> attributeMap,
			NodeCursor nodeCursor, Object value, String oldNS, String newNS) {
		IData childDoc = IDataFactory.create();
		if (value instanceof IData) {
			addComplexTypeNode(adobe, adobePrefixMap, stack, n, nodeCursor,
					childDoc, oldNS, newNS);
		} else {
			createDataArrays(adobe, adobePrefixMap, n, nodeCursor, value,
					childDoc, oldNS, newNS);
		}
		stack.push(nodeCursor);
		if ((value instanceof IData) || (value instanceof IData[])) {
			stack.push(new NodeCursor(n, childDoc.getCursor()));
		}
		checkForAttributes(adobe, adobePrefixMap, n, nodeList, attributeMap,
				((NodeCursor) stack.peek()), oldNS, newNS);
	}

	/**
	 * This method will create an IData and an array of IData or String values
	 * that will contain the populated document.
	 * <p>
	 * 
	 * @param adobe
	 *            true if the form came from an adobe file.
	 * @param adobePrefixMap
	 *            a mapping of namespace w/o prefix to namespace w/ prefix used
	 *            to create the type keys.
	 * @param n
	 *            the current node being processed.
	 * @param nodeCursor
	 *            the current cursor being used in the parsing of the
	 *            document.
	 * @param value
	 *            the value from the template mapping object for the current
	 *            document object.
	 * @param childDoc
	 *            the IData being used to hold values from the document being
	 *            processed.
	 * @param oldNS
	 *            the namespace short form that is being replaced in the
	 *            document
	 * @param newNS
	 *            the new namespace short form if a new value has been created
	 */
	private static void createDataArrays(boolean adobe,
			Map<String, String> adobePrefixMap, Node n, NodeCursor nodeCursor,
			Object value, IData childDoc, String oldNS, String newNS) {
		// A repeat of the key the cursor already sits on appends to that array. Otherwise the
		// listMap marker (an empty array) is inserted first and then appended to. Example: a
		// cursor on "p:item" holding IData[2] ends with IData[3], childDoc last.
		if (getName(adobe, adobePrefixMap, n, oldNS, newNS).equals(
				nodeCursor.cursor.getKey())) {
			createIDataList(n, nodeCursor, childDoc, adobe, adobePrefixMap,
					oldNS, newNS);
		} else {
			nodeCursor.cursor.insertAfter(getName(adobe, adobePrefixMap, n,
					oldNS, newNS), value);
			createIDataList(n, nodeCursor, childDoc, adobe, adobePrefixMap,
					oldNS, newNS);
		}
	}

	/**
	 * This method will determine if the current element should be treatted as a
	 * list or not.
	 * <p>
	 * 
	 * @param listMap
	 *            A map containing the schema data used for a flat map to store
	 *            the data for the namespace.
	 * @param nodeList
	 *            the current keypath while traversing the document node. path.
	 * @param value
	 *            the value found in the listMap for the current keypath.
	 * @param index
	 *            the current level we are at in the keypath list (nodeList).
	 * @param name
	 *            the name of the current element.
	 * @param parent
	 *            the name of the parent element.
	 * @return the value from the listMap or the reference map, or null.
	 */
	private static Object checkIfList(Map listMap, List<String> nodeList,
			Object value, int index, String name, String parent) {
		// Applies when nothing was found and the path ends in two equal segments (at least three
		// segments). The value is looked up by the full path, then in "refFields" by parent+name,
		// then by the path without its last segment. The duplicate segment is removed from the
		// caller's nodeList. Example: ["/r","/x","/x"] tries "/r/x/x", then refFields "/x/x", then
		// "/r/x", and leaves ["/r","/x"].
		if (value == null && index > 2) {
			if (nodeList.get(index - 1).equals(nodeList.get(index - 2))) {
				String previousKey = createEFormKey(nodeList.subList(0,
						index - 1).toArray());
				String currentKey = createEFormKey(nodeList.toArray());
				value = listMap.get(currentKey);
				if (value == null) {
					value = checkRefMap(listMap, value, name, parent);
				}
				if (value == null) {
					value = listMap.get(previousKey);
				}
				nodeList.remove(index - 1);
			} else {
				value = checkRefMap(listMap, value, name, parent);
			}
		} else {
			value = checkRefMap(listMap, value, name, parent);
		}
		return value;
	}

	/**
	 * This method will check the reference map to determine if the value should be
	 * used for this element. the refMap holds a listing of all the elements that
	 * have an underlying element with the same name. The Map will hold a list of
	 * all potential elements and if one is found it will be used.
	 * <p>
	 * 
	 * @param listMap
	 *            the template used to create the current document.
	 * @param value
	 *            the current value of the list map.
	 * @param name
	 *            the name of the current element in the listMap.
	 * @param parent
	 *            the parent of the current node in the document.
	 * @return either the List array or a null
	 */
	private static Object checkRefMap(Map listMap, Object value, String name,
			String parent) {
		HashMap<String, Object> refMap = (HashMap<String, Object>) listMap
				.get("refFields");
		// Consulted only when nothing was found. The key parent+name has the same two-segment form
		// used in checkForRecursiveList.
		if (value == null && refMap != null) {
			Object refValue = refMap.get(parent + name);
			if (refValue != null) {
				value = refValue;
			}
		}
		return value;
	}

	/**
	 * This method is used to set the attributes for each element as they are
	 * discovered. If the attributes exist in that node and they map to the
	 * current element then we will add it to the cursor associated with the
	 * element.
	 * <p>
	 * 
	 * @param adobe
	 *            a flag designating that this is and Adobe XDP or PDF file.
	 * @param adobePrefixMap
	 *            A mapping of namespace w/o prefix to namespace w/ prefix
	 * @param n
	 *            the current node being processed by the document parser
	 * @param nodeList
	 *            the current list of nodes indicating the path to the current
	 *            element being processed
	 * @param attributeMap
	 *            a map of attributes extracted from the template file used to
	 *            store the document.
	 * @param nodeCursor
	 *            the cursor currently inserting keys and values into the
	 *            document being processed from the document tree.
	 * @param oldNS
	 *            the old short name for the namespace in the document being
	 *            processed.
	 * @param newNS
	 *            the new short name for the namespace in the document being
	 *            processed.
	 */
	private static void checkForAttributes(boolean adobe,
			Map<String, String> adobePrefixMap, Node n, List<String> nodeList,
			Map<String, Set<String>> attributeMap, NodeCursor nodeCursor,
			String oldNS, String newNS) {
		if (nodeList != null && attributeMap != null) {
			// grab the attributes for the current nodes
			Set<String> attributeSet = attributeMap.get(createEFormKey(nodeList
					.toArray()));
			// set the attributes if the cursor is not null
			if (attributeSet != null && nodeCursor != null) {
				Node attributeNode;
				NamedNodeMap attrMap = n.getAttributes();
				Iterator<String> iter = attributeSet.iterator();
				// loop though the attributes and make sure that the node is an
				// attribute
				while (iter.hasNext()) {
					if (attrMap != null) {
						String attributeElement = iter.next();
						attributeNode = attrMap.getNamedItem(attributeElement);
						if (attributeNode != null && nodeCursor.cursor != null) {
							nodeCursor.cursor.insertAfter("@"
									+ getName(adobe, adobePrefixMap,
											attributeNode, oldNS, newNS),
									attributeNode.getNodeValue());
						}
					}
				}
			}
		}
	}

	/**
	 * This method is used to determine if the element is complete, that is
	 * there is no next sibling or the next sibling has no value or only white
	 * space.
	 * <p>
	 * 
	 * @param n
	 *            the next sibling of the current element in the DOM tree being
	 *            processed.
	 * @return true if the sibling is missing, has no value or a blank value
	 */
	private static boolean checkIfElementComplete(Node n) {
		// An element node's value is always null, so any element sibling counts as complete. Only
		// non-blank text makes this false.
		boolean status = false;
		if (n == null) {
			status = true;
		} else {
			String nodeValue = n.getNodeValue();
			if (nodeValue == null) {
				status = true;
			} else if (nodeValue.trim().length() == 0) {
				status = true;
			}
		}
		return status;
	}

	/**
	 * This method will handle setting up a complex or IData type of object.
	 * <p>
	 * 
	 * @param adobe
	 *            true if the original file was an adobe document.
	 * @param adobePrefixMap
	 *            a mapping of namespace w/o prefix to namespace w/ prefix used
	 *            to create the type keys.
	 * @param stack
	 *            the stack of cursors used during the process of inserting
	 *            elements into the document DATA model.
	 * @param n
	 *            the current node being processed by the parser.
	 * @param nodeCursor
	 *            the current cursor being used to insert into the data model.
	 * @param childDoc
	 *            the newly created child document used to hold the data for the
	 *            document..
	 * @param oldNS
	 *            the namespace short form that is being replaced in the
	 *            document
	 * @param newNS
	 *            the new namespace short form if a new value has been created
	 */
	private static void addComplexTypeNode(boolean adobe,
			Map<String, String> adobePrefixMap, Stack stack, Node n,
			NodeCursor nodeCursor, IData childDoc, String oldNS, String newNS) {
		nodeCursor.cursor.insertAfter(getName(adobe, adobePrefixMap, n, oldNS,
				newNS), childDoc);
		stack.push(nodeCursor);
		stack.push(new NodeCursor(n, childDoc.getCursor()));
	}

	/**
	 * This method will handle text values by determining what type of cursor we
	 * have for the current document so we can either append or replace using the
	 * NodeCursor. This method will handle IData and Array of Strings.
	 * <p>
	 * 
	 * @param listMap
	 *            a map of the template values.
	 * @param adobe
	 *            A flag used to determine if this is from an adobe document extraction.
	 * @param adobePrefixMap
	 *            a mapping of namespace w/o prefix to namespace w/ prefix
	 * @param stack
	 *            the stack of cursors used during the processing of the document.
	 * @param n
	 *            the current node being processed.
	 * @param nodeList
	 *            the list of elements in the current node being processed.
	 */
	private static void handleTextNode(Map listMap, boolean adobe,
			Map<String, String> adobePrefixMap, Stack stack, Node n,
			List<String> nodeList) {
		NodeCursor nodeCursor = (NodeCursor) stack.peek();
		if (nodeList.isEmpty()) {
			return;
		}
		Object currentValue = nodeCursor.cursor.getValue();
		String key = createEFormKey(nodeList.toArray());
		Object value = listMap.get(key);
		// With a listMap entry for the path, a record or list of records gets the text under
		// "*body". A string or object list gets it in its last slot, the one createIDataList
		// filled with the element's node value, which DOM gives as null. Without an entry the text
		// replaces the value under the cursor, the empty placeholder from handleEmptyNode.
		if (value != null) { // if it is a list of IData
			if (nodeCursor != null) {
				if (nodeCursor.cursor != null) {
					if ((value instanceof IData) || (value instanceof IData[])) {
						// switch to body when we are see that the parent type is
						// an IData.
						nodeCursor.cursor.insertAfter("*body", n.getNodeValue());
					} else if (value instanceof Object[]
							&& currentValue instanceof Object[]) { // it is a list
																	// of strings
						Object[] valueArray = (Object[]) currentValue;
						int length = 0;
						if (valueArray != null) {
							length = valueArray.length;
						}
						if (length > 0) {
							valueArray[length - 1] = n.getNodeValue();
						}
						nodeCursor.cursor.setValue(valueArray);
					}
				}
			}
		} else { // a single value
			nodeCursor.cursor.setValue(n.getNodeValue());
		}

	}

	/**
	 * This method is used to grab the correct name, which is the name with adobe
	 * prefix or if it is an XSN file then we need to make sure that it has the
	 * correct prefix to process correctly.
	 * 
	 * @param adobe
	 *            - true if this is an adobe file
	 * @param adobePrefixMap
	 *            - A Map that hold the prefix of the namespace information.
	 * @param n
	 *            - the current node that we are working on.
	 * @param oldNS
	 *            - the original short form namespace.
	 * @param newNS
	 *            - the new namespace short form
	 * @return String a string with the correct format whether adobe or xsn file.
	 */
	private static String getName(boolean adobe,
			Map<String, String> adobePrefixMap, Node n, String oldNS,
			String newNS) {
		String name = "";
		if (n != null) {
			String namespaceURI = n.getNamespaceURI();
			if (adobe) {
				// Unprefixed Adobe nodes take the prefix mapped from their namespace. Map values
				// already end with ":", so "p:" + "field" gives "p:field".
				if (namespaceURI != null && n.getPrefix() == null
						&& adobePrefixMap != null) {
					String prefix = adobePrefixMap.get(namespaceURI);
					if (prefix != null) {
						if (newNS != null) {
							if (("xdp" + COLON).equals(prefix.toLowerCase())) {
								prefix = newNS + COLON;
							}
						}
						name = prefix + n.getNodeName();
					} else {
						name = n.getNodeName();
						if(newNS != null && name != null){
							if(name.toLowerCase().contains("xdp")){
								int colon = name.indexOf(COLON);
								// only names carrying a prefix can be renamed
								if (colon > 0) {
									oldNS = name.substring(0, colon);
									name = name.replace(oldNS + COLON, newNS + COLON);
								}
							}
							
						}
					}
				} else {
					name = n.getNodeName();
					// Renames the form's prefix to the output one: oldNS "a" and newNS "b" turn
					// "a:field" into "b:field", and handle reverses this. String.replace changes
					// every occurrence in the name.
					if (newNS != null) {
						name = name.replace(oldNS + COLON, newNS + COLON);
					}
				}
			} else {
				name = n.getNodeName();
				if (newNS != null) {
					name = name.replace(oldNS + COLON, newNS + COLON);
				}
			}
		}
		return name;
	}

	/**
	 * This method will get the prefix used in the document for the namespace value
	 * <p>
	 * 
	 * @param adobePrefix
	 *            a mapping of namespace w/o prefix to namespace w/ prefix used
	 *            to create the type keys.
	 * @param model
	 *            the model created while parsing the schema.
	 * @param doc
	 *            the document that needs to be parsed.
	 */
	private static void getPrefix(Map<String, String> adobePrefix,
			XSModel model, Document doc) {
		XSNamespaceItem item;
		if (model != null && doc != null) {
			XSNamespaceItemList list = model.getNamespaceItems();
			if (list != null) {
				for (int lp = 0; lp < list.getLength(); lp++) {
					item = list.item(lp);
					XMLGrammarDescription grammar = null;
					if (item instanceof SchemaGrammar) {
						grammar = ((SchemaGrammar) item).getGrammarDescription();
					}
					if (grammar != null) {
						// Namespaces with no prefix bound in the template, such as a default
						// namespace, are left out. Stored values carry a trailing ":".
						String prefix = doc.lookupPrefix(grammar.getNamespace());
						if (prefix != null) {
							adobePrefix.put(grammar.getNamespace(), prefix
									+ COLON);
						}
					}
				}
			}
		}
	}

	/**
	 * This method is used to create an IData list that will map to a Array of IData
	 * objects. This handles each value object and if the parent type is a string
	 * then will handle all the nodes under it. If the nodes are all in the complex
	 * type of IData then will handle each element individually.
	 * <p>
	 * 
	 * @param n
	 *            - current node that is being processed.
	 * @param nodeCursor
	 *            - the current nodeCursor being used.
	 * @param newIData
	 *            - the IData being created as an entry in the IData array.
	 * @param adobe
	 *            - a flag used to signify if this is an adobe file.
	 * @param adobePrefixMap
	 *            - a Map used to map the namespace to the prefix characters.
	 * @param oldNS
	 *            - the namespace short form that is being replaced in the
	 *            document
	 * @param newNS
	 *            - the new namespace short form if a new value has been created
	 */
	private static void createIDataList(Node n, NodeCursor nodeCursor,
			IData newIData, boolean adobe, Map<String, String> adobePrefixMap,
			String oldNS, String newNS) {
		Object value = nodeCursor.cursor.getValue();
		// Arrays grow by copying into a new array one element longer; the listMap marker itself is
		// never written into.
		if (value instanceof IData[]) {
			int length = ((IData[]) value).length;
			IData[] listArray = new IData[length + 1];
			for (int lp = 0; lp < length; lp++) {
				listArray[lp] = ((IData[]) value)[lp];
			}
			if (newIData == null) {
				// first create the data for the <*body>value</*body>
				IData listDoc = createNewDocForList(getName(adobe,
						adobePrefixMap, n.getParentNode(), oldNS, newNS), n
						.getNodeValue());
				listArray[length] = listDoc;
			} else {
				listArray[length] = newIData;
			}
			nodeCursor.cursor.setValue(listArray);
		} else if (value instanceof String[]) {
			int length = ((String[]) value).length;
			String[] listArray = new String[length + 1];
			for (int lp = 0; lp < length; lp++) {
				listArray[lp] = ((String[]) value)[lp];
			}
			listArray[length] = n.getNodeValue();
			nodeCursor.cursor.setValue(listArray);
		} else if (value instanceof Object[]) {
			int length = ((Object[]) value).length;
			Object[] listArray = new Object[length + 1];
			for (int lp = 0; lp < length; lp++) {
				listArray[lp] = ((Object[]) value)[lp];
			}
			listArray[length] = n.getNodeValue();
			nodeCursor.cursor.setValue(listArray);
		} else if (value instanceof IData) {
			// first create the data for the <*body>value</*body>
			IData listDoc = createNewDocForList(getName(adobe, adobePrefixMap,
					n.getParentNode(), oldNS, newNS), n.getNodeValue());
			nodeCursor.cursor.setValue(listDoc);
		}
	}

	/**
	 * This method is used to populate the IData object used to represent a complex
	 * type.
	 * <p>
	 * 
	 * @param key
	 *            - the key value for the current element being processed.
	 * @param value
	 *            - the value that will be used to in the key,value pair and
	 *            inserted into this part of the document.
	 * @return the IData Object that will be inserted into the document.
	 */
	private static IData createNewDocForList(String key, String value) {
		// first create the data for the <*body>value</*body>
		IData listDoc = IDataFactory.create();
		IDataCursor cursor = listDoc.getCursor();
		cursor.insertAfter(key, value);
		cursor.destroy();
		return listDoc;
	}

	/**
	 * This method will pop NodeCursors off the stack until the cursor of the
	 * parent node is reached, destroying the cursors it passes.
	 * <p>
	 * 
	 * @param doc
	 *            the current root document object that is being processed.
	 * @param stack
	 *            - the stack of NodeCursors.
	 * @param n
	 *            - the current node being processed.
	 * @param nodeCursor
	 *            = the current nodeCursor being used.
	 * @return - returns the new NodeCursor after setting the cursors.
	 */
	private static NodeCursor popToParentNode(Document doc, Stack stack,
			Node n, NodeCursor nodeCursor, boolean signature) {
		// Pops and destroys cursors until the top one belongs to n's parent; the returned cursor
		// is not destroyed. Nothing is popped for the root element or while signature is true. The
		// stack must hold a cursor for the parent, or popping runs past the root cursor and Stack
		// throws EmptyStackException.
		while (!n.getParentNode().isSameNode(doc)
				&& (nodeCursor.node != n.getParentNode() && !signature)) {
			nodeCursor.cursor.destroy();
			nodeCursor = (NodeCursor) stack.pop();
		}
		return nodeCursor;
	}

	/**
	 * Converts an XML document to a Document using the the parser provided using 
	 * the template file input stream.
	 * <p>
	 * 
	 * @param template
	 *            A InputStream of the template.
	 * @return the parser documen
	 */
	public static Document parseTemplate(InputStream template) {
		if (template == null) {
			return null;
		}
		Document doc;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		if (factory == null) {
			return null;
		}
		factory.setValidating(false);
		// Namespace awareness is needed for the getPrefix, getNamespaceURI and lookupPrefix calls
		// used throughout.
		factory.setNamespaceAware(true);

		DocumentBuilder builder = null;

		// FEATURE is updated before each setFeature so the message names the feature that was
		// rejected.
		String FEATURE = "http://xml.org/sax/features/external-general-entities";
		try {
			factory.setFeature(FEATURE, false);
			// Any DOCTYPE makes parse throw SAXException, so such a template or form yields null.
			// documentToEForm then throws, and eFormToDocument returns an empty IData.
			FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
			factory.setFeature(FEATURE, true);
			builder = factory.newDocumentBuilder();
			if (builder == null) {
				return null;
			} else {
				doc = builder.parse(template);
			}
		} catch (ParserConfigurationException e) {
			System.out
					.println("In wm-eform.jar:FormConverter.parseTemplate() a ParserConfigurationException was thrown. The feature '"
							+ FEATURE
							+ "' is probably not supported by your XML processor.");
			return null;
		} catch (SAXException e) {
			System.out
					.println("In wm-eform.jar:FormConverter.parseTemplate() an SAXException was thrown: "
							+ e.getMessage()
							+ "\n The SAXException was thrown because a DOCTYPE was passed into the XML document. And to avoid XML External Entity security issues, passing of a DOCTYPE is disallowed.");
			return null;
		} catch (IOException e) {
			System.out
					.println("In wm-eform.jar:FormConverter.parseTemplate() an IOException occurred. an XML External Entity may be pointing to a file that does not exist: "
							+ e.getMessage());
			return null;
		}
		return doc;
	}

	/**
	 * This method will walk through the IData document pulling the keys from the
	 * document and populating it into the DOM Object.
	 * 
	 * @param doc
	 *            An DOM Document object.
	 * @param inDoc
	 *            an IData document with the input that will be integrated into the
	 *            DOM Object.
	 * @param inElement
	 *            the current element being worked on.
	 * @param oldNS
	 *            the namespace short form that is being replaced in the
	 *            document
	 * @param newNS
	 *            the new namespace short form if a new value has been created
	 */
	private static void handle(Document doc, IData inDoc, Element inElement,
			String oldNS, String newNS) {
		IDataCursor inDocCur = inDoc.getCursor();
		while (inDocCur.next()) {
			String key = inDocCur.getKey();
			if (newNS != null) {
				// Reverses the prefix rename made in eFormToDocument so keys match the template's
				// qualified names.
				key = key.replace(newNS + COLON, oldNS + COLON);
			}
			Object value = inDocCur.getValue();
			// Attribute keys only update attributes the template already has; none are added.
			if (key.startsWith("@")) {
				String attributeKey = key.substring(1);
				if (inElement.hasAttribute(attributeKey)) {
					Node attribute = inElement.getAttributeNode(attributeKey);
					attribute.setNodeValue((String) value);
				}
			} else if (key.equals("*body")) {
				setElementText(doc, inElement, (String) value);
			} else {
				// getElementsByTagName searches all descendants by qualified name, not only
				// children, and the first match is used. Keys matching nothing are dropped, except
				// the element's own name and "Signature".
				NodeList list = inElement.getElementsByTagName(key);
				Element element = (Element) list.item(0);
				if (element == null) {
					// check if the rootElement was sent in as one of the content
					// nodes
					if (key != null && key.equals(inElement.getTagName())) {
						handleElementNode(doc, value, list, inElement, oldNS,
								newNS);
					} else if (SIGNATURE_KEY.equals(key) && value instanceof IData) {
						checkDigiSign(value, inElement, doc);
					}
				} else {
					handleElementNode(doc, value, list, element, oldNS, newNS);
				}
			}
		}
		inDocCur.destroy();
	}

	/**
	 * This method returns a Node that represents the signature node in the
	 * document.
	 * 
	 * @param sigValue
	 *            the Signature that was stored in the IData document used in the
	 *            transformation.
	 * @return a Node that represents the signature for use on the other side.
	 */
	private static Node getSignature(SignatureNode sigValue) {
		Document doc = sigValue.getDocument();
		String tagName = sigValue.getTagName();
		NodeList nodeElement = doc.getElementsByTagName(tagName);
		Node signature = null;
		if (nodeElement != null && nodeElement.getLength() > 0) {
			signature = nodeElement.item(0);
		}
		return signature;
	}

	/**
	 * Method used to check for digital signatures on the incoming document from
	 * the IData and add it into the rebuilt document.
	 * <p>
	 * 
	 * @param value
	 *            the value from the key in the document.
	 * @param inElement
	 *            the root element being used to map into.
	 * @param doc
	 *            the root document of the xml document.
	 */
	private static void checkDigiSign(Object value, Element inElement,
			Document doc) {
		IDataCursor cursor = ((IData) value).getCursor();
		// Follows the first entry of each nested IData until a SignatureNode is reached. The
		// imported subtree is a deep copy of the Signature element.
		cursor.next();
		Object sigValue = cursor.getValue();
		cursor.destroy();
		Node n = null;
		if (sigValue instanceof IData) {
			checkDigiSign(sigValue, inElement, doc);
		} else if (sigValue instanceof SignatureNode) {
			try {
				n = doc.importNode(getSignature((SignatureNode) sigValue)
						.getParentNode(), true);
				inElement.appendChild(n);
			} catch (DOMException de) {

			}
		}

	}

	/**
	 * This method is used to process a element node. It will handle the list
	 * of IData specially by the method handleIDataArray.
	 * <p>
	 * 
	 * @param doc
	 *            the root document being built
	 * @param value
	 *            the Object from the mapping Object of IData elements that we
	 *            handle as either a String or a IData Object.
	 * @param list
	 *            the NodeList of values from the current path being built.
	 * @param element
	 *            the element to be used in the building of a sub nodes.
	 * @param oldNS
	 *            the namespace short form that is being replaced in the
	 *            document
	 * @param newNS
	 *            the new namespace short form if a new value has been created
	 */
	private static void handleElementNode(Document doc, Object value,
			NodeList list, Element element, String oldNS, String newNS) {
		if (value != null) {
			// An IData[] or String[] fills the key's elements in order; other
			// non-null values are written as text through toString.
			if (value instanceof IData[] || value instanceof String[]) {
				handleIDataArray(doc, (Object[]) value, list, element, oldNS,
						newNS);
			} else if (value instanceof IData) {// process inner Documents
				handle(doc, (IData) value, element, oldNS, newNS);
			} else {
				// set element text property
				setElementText(doc, element, value.toString()); // value is not a handled type
			}
		}
	}

	/**
	 * This method takes over processing for the Array of IData Objects or
	 * Strings. if the IData elements are Arrays then a recursive call is made to
	 * this method, if they are IData Objects then a recursive call is made to the
	 * gerneral method handle because this is a complex type; a String becomes
	 * the element's text.
	 * <p>
	 * 
	 * @param doc
	 *            the root document of the xml document
	 * @param value
	 *            the inDoc that has all the value and may continue under to be
	 *            processed.
	 * @param list
	 *            the list of elements matching the current key.
	 * @param element
	 *            the first element for the key, copied when the list has fewer
	 *            elements than the array.
	 * @param oldNS
	 *            the namespace short form that is being replaced in the
	 *            document
	 * @param newNS
	 *            the new namespace short form if a new value has been created
	 */
	private static void handleIDataArray(Document doc, Object[] value,
			NodeList list, Element element, String oldNS, String newNS) {
		int length = value.length;
		// Entry i fills the i-th element with the key's name. A missing element is made by
		// deep-cloning element, the first match, so it starts with that element's content and
		// attributes.
		Node previous = element;
		for (int lp = 0; lp < length; lp++) {
			Object data = value[lp];
			if (data instanceof IData[]) { // process lists of List
				IDataCursor cursor = ((IData) data).getCursor();
				cursor.next();
				handleIDataArray(doc, (IData[]) data, element
						.getElementsByTagName(cursor.getKey()),
						(Element) list.item(lp), oldNS, newNS);
				cursor.destroy();
			} else if (data instanceof IData || data instanceof String) {
				// process simple complex type (one value with attributes) or text
				Element currentElement = (Element) list.item(lp);
				if (currentElement == null) {
					try {
						// The copy goes right after the last filled element, so the entries keep
						// their order and the following siblings stay after them.
						Node copyNode = element.cloneNode(true);
						currentElement = (Element) previous.getParentNode()
								.insertBefore(copyNode, previous.getNextSibling());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				previous = currentElement;
				if (data instanceof String) {
					setElementText(doc, currentElement, (String) data);
				} else {
					handle(doc, (IData) data, currentElement, oldNS, newNS);
				}
			}
		}
	}

	/**
	 * This will remove an attribute from the document. If not present will not do
	 * anything.
	 * <p>
	 * 
	 * @param element
	 *            the element to check the attribute and remove it.
	 */
	private static void removeXSI(Element element) {
		if (element.hasAttribute(XSI_NIL)) {
			element.removeAttribute(XSI_NIL);
		}
	}

	/**
	 * This method is used to set the value of the text node or element that is
	 * either matched between the XML document and the IData document.
	 * <p>
	 * 
	 * @param doc
	 *            the current DOM document being processed.
	 * @param element
	 *            the current element in the DOM object.
	 * @param text
	 *            the value to be set into the value.
	 */
	private static void setElementText(Document doc, Element element,
			String text) {
		// An empty string keeps xsi:nil. When a first child is present it must be a Text node; it
		// is overwritten rather than replaced.
		if (text.length() > 0) {
			removeXSI(element);
		}
		if (element.hasChildNodes()) {
			Text elementText = (Text) element.getFirstChild();
			elementText.setData(text);
		} else {
			Text elementText = doc.createTextNode(text);
			element.appendChild(elementText);
		}
	}

	/**
	 * Serializes the document to the output stream; write failures are
	 * thrown to the caller.
	 * <p>
	 * 
	 * @param form
	 *            the output stream used to write to.
	 * @param doc
	 *            the document that will be serialized to the stream.
	 */
	private static void serializeForm(OutputStream form, Document doc) throws IOException {
		if (form == null) {
			return;
		}
		XMLSerializer serial = new XMLSerializer(form, new OutputFormat());
		serial.serialize(doc);
	}

	/**
	 * This checks the DOM tree node for child nodes that are of element type so we
	 * know if this is end of the branch or not.
	 * 
	 * @param node
	 *            that we are checking the child nodes for.
	 * @return true if there is a child that is an element.
	 */
	private static boolean hasChildElements(Node node) {
		// Only element children count; text, comments and other nodes do not.
		NodeList list = node.getChildNodes();
		int listLen = list.getLength();
		Node childNode;
		for (int i = 0; i < listLen; i++) {
			childNode = list.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
