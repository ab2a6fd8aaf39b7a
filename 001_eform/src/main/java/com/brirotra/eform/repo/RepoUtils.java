/*
 * Gathers in one class the constants shared by the repository code, plus one stream helper. The
 * constants cover connection defaults, repository property names and MIME types, numeric index and
 * field identifiers, and string fragments for assembling XML search requests. createInputStream
 * turns an XML string into an in-memory byte stream using the same UTF-8 encoding named here. All
 * members are static and nearly all are final, so the only shared changeable state is the trace
 * flag.
 */
package com.brirotra.eform.repo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class RepoUtils 
{
	/**
	 * Undefined is declared first, so it has ordinal 0 and sorts before the real form types.
	 */
	public enum EFORM_TYPES { Undefined, Csp, InfoPath, LiveCycle };
	/**
	 * Not final, so any code can switch it at runtime, and the change is seen by every user of
	 * this class.
	 */
	public static boolean trace = false;

	public static final String EMPTY_STRING  = "";
	public static final String ZERO_STRING   = "0";
	public static final String STAR          = "*";
	public static final String SPACE         = " ";
	public static final String FRWRD_SLASH   = "/";
	public static final String COLON         = ":";
	public static final String COMMA         = ",";
	public static final String DOT_XSN       = ".xsn";
	public static final String DOT_LOWER_XDP = ".xdp";
	public static final String QUOTE         = "\"";

	/**
	 * Port and repository path stay strings so they can be joined directly with RMI_PREFIX, COLON
	 * and FRWRD_SLASH without conversion.
	 */
	public static final String HOST_DEFAULT_VALUE =  "localhost";
	public static final String PORT_DEFAULT_VALUE =  "10999";
	public static final String PATH_TO_REPOSITORY_DEFAULT_VALUE =  "mwsRepository";
	public static final String USERID_DEFAULT_VALUE =  "sysadmin";
	public static final String PASSWORD_DEFAULT_VALUE = "manage";

	public static final String PORT_GENERIC_DEFAULT_VALUE = "9010";
	public static final String CMP_START_NODES_GENERIC_DEFAULT_VALUE = "1";
	/**
	 * Boxed Integer, unlike its neighbouring string defaults, so it can be used directly where an
	 * object is expected.
	 */
	public static final Integer INDEX_GENERIC_DEFAULT_VALUE = 1;
	public static final String USERID_GENERIC_DEFAULT_VALUE = "Administrator";
	public static final String PASSWORD_GENERIC_DEFAULT_VALUE = "operating";
	public static final String CRUD_VALUES_GENERIC_DEFAULT_VALUE = "____";

	public static final String UTF8 = "UTF-8";

	/**
	 * Includes the scheme separator, so a host should be appended directly with no extra slash.
	 */
	public static final String RMI_PREFIX = "rmi://";
	public static final String MWS_ACL = "mws:acl";
	public static final String MWS_I18N = "mws:i18nNames";
	public static final String MWS_NAME = "mws:name";
	public static final String MWS_ORIGINAL_FILENAME = "mws:origFileName";
	/**
	 * The two MIME types below are paired with the DOT_LOWER_XDP and DOT_XSN extensions, and both
	 * extensions include the leading dot.
	 */
	public static final String JCR_MIME_TYPE = "jcr:mimeType";
	public static final String ADOBE_XDP = "application/vnd.adobe.xdp+xml";
	public static final String INFOPATH_OCTET = "application/octet-stream";

	public static final String INDEX_NAME = "Index Name";
	public static final String INDEX_TYPE = "Index Type";
	public static final String INDEX_ID = "Index ID";
	public static final String VALUE = "Value";

	/**
	 * Both delimiters are single characters, so splitting on them as regular expressions would
	 * need escaping, since "^" is a regex metacharacter.
	 */
	public static final String VALUE_DELIMITER = "^";
	public static final String RECORD_DELIMITER = "#";

	public static final Integer DOCUMENT_NAME = 1;
	public static final Integer DOCUMENT_REVISION = 2;
	/**
	 * Holds the same number as MODIFIED_ON below, boxed here as an Integer and there as a
	 * primitive int.
	 */
	public static final Integer LAST_MODIFIED_ON_DATE = 1000005100;
	public static final Integer LAST_MODIFIED_BY_USER = 1000005101;
	public static final Integer EFORM_FILENAME = 100;

	public static final String EQUALS_SIGN = "=";
	public static final String CONTAINS_SIGN = "~";

	/**
	 * Aliases for true and false, so calls that take a start-or-end flag read by name.
	 */
	public static final boolean START = true;
	public static final boolean END = false;

	public static final String OR = "OR";
	public static final String NOT = "NOT";

	/**
	 * Container tags carry one leading space and item tags two, and most fragments end in a
	 * newline, so concatenating them in order yields an indented, line-per-element request.
	 */
	public static final String START_INDICES_DELIMITER    = " <returnIndices>\n";
	public static final String END_INDICES_DELIMITER      = " </returnIndices>\n";
	public static final String START_INDEX_DELIMITER      = "  <returnIndex>";
	public static final String END_INDEX_DELIMITER        = "</returnIndex>\n";
	public static final String START_AND_DELIMITER        = " <AND>\n";
	public static final String END_AND_DELIMITER          = " </AND>\n";
	public static final String START_OR_DELIMITER         = " <OR>\n";
	public static final String END_OR_DELIMITER           = " </OR>\n";
	public static final String START_NOT_DELIMITER        = " <NOT>\n";
	public static final String END_NOT_DELIMITER          = " </NOT>\n";
	/**
	 * Left open; the caller must append the quoted id and optional op and expr attributes before
	 * closing with END_INDEXID_DELIMITER.
	 */
	public static final String START_INDEXID_DELIMITER    = "  <Index id=";
	public static final String END_INDEXID_DELIMITER      = " />\n";
	public static final String START_NODES_DELIMITER      = " <nodes>\n";
	public static final String END_NODES_DELIMITER        = " </nodes>\n";
	public static final String START_NODE_DELIMITER       = "  <node>";
	public static final String END_NODE_DELIMITER         = "</node>\n";
	public static final String OPERATOR_DELIMITER         = " op=";
	public static final String EXPRESSION_DELIMITER       = " expr=";
	/**
	 * Opens the root element without closing it; attribute fragments follow, and
	 * GREATERTHAN_DBL_CR ends the tag with a blank line.
	 */
	public static final String START_I2Z_DELIMITER        = "<i2z ";
	public static final String END_I2Z_DELIMITER          = "</i2z>\n";
	public static final String GROUPED_SEARCH_DELIMITER   = "groupedSearch=";
	public static final String MAX_COUNT_DELIMITER        = " maxCount=";
	public static final String STATUS_DELIMITER           = " status=";
	public static final String COUNTONLY_DELIMITER        = " countOnly=";
	public static final String GREATERTHAN_DBL_CR         = ">\n\n";
	/**
	 * XML entity forms of the angle brackets, so comparison operators can appear inside attribute
	 * values without breaking the markup.
	 */
	public static final String LESS_THAN                  = "&lt;";
	public static final String GREATER_THAN               = "&gt;";

	public static final String PATH = "path";
	public static final String PREFIX = "prefix";
	public static final String FILENAME = "filename";
	public static final String SIZE = "Size";
	public static final String ORIGINAL_FILE_NAME = "originalFileName";
	public static final String ORIGINAL_FILE_EXTENSION = "originalFileExtension";
	public static final String BT_CONVERSION_PARAM = "misc-thumbnail";


	//  Document Fields
	public static final int MODIFIED_ON = 1000005100;
	public static final int MODIFIED_BY = 1000005101;

	//  CAF Service Fields
	public static final int IS_NAME = 1000011200;
	public static final int IS_USER = 1000011201;
	public static final int IS_PASS = 1000011202;
	public static final int IS_HOST = 1000011203;

	//  Cmp Service Fields
	public static final int NAME = 1000011107;
	public static final int DESCRIPTION = 1000011108;
	public static final int NODES = 1000011100;

	//  CAF Listener Fields
	public static final int LISTENER_CONTENT = 1000011101;
	public static final int LISTENER_INDEX = 1000011102;
	/**
	 * Same number as IS_NAME, so the listener and the CAF service refer to one shared field.
	 */
	public static final int LISTENER_IS = 1000011200;
	public static final int LISTNER_PKG = 1000011103;
	public static final int LISTENER_SVC = 1000011104;
	public static final int LISTENER_EVENT = 1000011105;
	public static final int LISTENER_ACTIVE = 1000011106;
	public static final int LISTENER_DOC = 1000011109;
	public static final int LISTENER_FILTER = 1000011110;

	//  Filter Fields
	public static final int FILTER_CONTENT_DEF = 1000011209;
	public static final int HIDDEN_UPDATE = 1000011111;


	//  XML Encoding
	public static final String CSP_XML_ENCODING = UTF8;


	/**
	 * Encodes with CSP_XML_ENCODING, so the bytes match the UTF-8 declared for the XML. UTF-8 is a
	 * charset every Java platform must support, so the checked exception is not expected in
	 * practice. A null argument throws NullPointerException from getBytes.
	 */
	public static InputStream createInputStream(String xmlString) throws UnsupportedEncodingException {

		// The stream wraps a fresh byte array held in memory, so it needs no closing to release
		// resources and can be read only once from the start.
		return new ByteArrayInputStream(xmlString.getBytes(CSP_XML_ENCODING));
	}
}
