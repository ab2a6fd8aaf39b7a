package com.brirotra.eform.extractor;

import com.brirotra.eform.EFormException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains the interface contract for all eForm extractors that would be used to grab out 
 * Form Document templates and XML Schema definitions from within.  The reason for this is because
 * different Formware vendors would be providing different eForm templates.
 * 
 *
 */
public interface IEFormExtractor 
{
	/**
	 * Constant used to indicate the OS we are running on is Windows.
	 */
	public static final int WIN = 0;
	
	/**
	 * Constant used to indicate the OS we are on some flavor of Linux/Unix.
	 */
	public static final int LINUX = 1;
	
	/**
	 * This extractor is based on whether or not an XDP isa passed in. This is a generic eForm extractor
	 * that we will extend to look for different XSDs based on other templates returned by other 
	 * Formware vendors. Adobe uses an XDP and therefore needs to unzip the XDP. The extractXSD
	 * method figures out if the template passed in is an XDP.  This standard interface allows for 
	 * the un-wrapping of the template passed in by a third party. This would be broken out into 
	 * different extractor classes based on the Formware vendor.
	 * 
	 * @param template A third party Formware template.
	 * @param templateName The name of the third party Formware template.
	 * @return  returns the un-wrapped template that a customer would use.
	 * @throws IOException
	 * @throws EFormException
	 */
	public InputStream extractTemplate(InputStream template, String templateName) throws IOException, EFormException;

	/**
	 * This extractor is based on whether or not an XDP isa passed in. This is a generic eForm extractor
	 * that we will extend to look for different XSDs based on other templates returned by other 
	 * Formware vendors. Adobe uses an XDP and therefore needs to unzip the XDP. The extractXSD
	 * method figures out if the template passed in is an XDP.  This standard interface allows for 
	 * how the schema is read within.  We do not assume that the Formware vendor method 
	 * of Schema extraction will stay the same over time.  This standard interface allows for the 
	 * un-wrapping of the latest schema used by a third party. This would be broken out into 
	 * different extractor classes based on the Formware vendor.
	 * 
	 * @param template A third party Formware template.
	 * @param templateName The name of the third party Formware template.
	 * @return  returns the schema use in the particular third party Formware template.
	 * @throws IOException
	 * @throws EFormException
	 */
	public InputStream extractXSD(InputStream template, String templateName) throws IOException, EFormException;
	
	/**
	 * The eForm extractor creates specific temp directories used for dropping the extracted schnema off a particular
	 * eForm template (third party Formware) file so it can be mapped.  This method is used to grab the temp schema
	 * files (unzipped or extracted out of the template) so they can be deleted from within the mapper manually
	 * by the file path.
	 * 
	 * @param templateName the name of the third party Formware template.
	 * @return the absolute file path used to hold temporary schema files.
	 */
	public String getTmpDirectory(String templateName);
	
	/**
	 * Name of the subdirectory under user.dir where the extractor keeps its temporary XML and XSD
	 * files.
	 */
	public static final String EFORM = "eForm";
}
