package com.brirotra.eform.extractor.impl;

import com.brirotra.eform.EFormException;
import com.brirotra.eform.FormConverter;
import com.brirotra.eform.extractor.IEFormExtractor;
import com.thaiopensource.relaxng.translate.Driver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Adobe LiveCycle Extractor class used to grab out Form Document templates and XML Schema definitions 
 * from within.
 * 
 *
 */
public class AdobeLiveCycleExtractor implements IEFormExtractor
{
	private static final String XML = ".xml";
	private static final String XSD = ".xsd";
	private static final String XDP = ".xdp";
	private static final String PDF = ".pdf";
	
	/**
	 * This extractor is based on whether or not an XDP is passed in. This is our Adobe LiveCycle eForm extractor
	 * We extract XDP and PDFs passed in. Acrobat does not use an XDP.  We can tell the difference by the file extension.
	 * @param inData The eForm (XDP or PDF) passed in.
	 * @param templateName the name of the eForm template passed in.
	 * @return returns the eForm template passed in.
	 * @throws IOException
	 * @throws EFormException
	 */
	public InputStream extractTemplate(InputStream inData, String templateName)
			throws IOException, EFormException
	{
		// The stream is returned as is for every extension; nothing is read or copied.
		InputStream output = inData;
		String extension = FormConverter.getFileExtension(templateName);
		
		if (extension.endsWith(XDP))
		{
			output = inData;
		}
		else if (extension.endsWith(PDF))
		{
		}
		
		return output;
	}

	/**
	 * The eForm data is written out to a temporary XML file so that Driver.run(args) can
	 * translate it by file name into an XML schema in a temporary directory.
	 * 
	 * @param inData the eForm data sent to us to use as the main template to use.
	 * @param templateName the name of the eForm template.
	 * @return returns the generated XML schema, or null if an error occurred.
	 * @throws IOException
	 * @throws EFormException
	 */
	public InputStream extractXSD(InputStream inData, String templateName)
			throws IOException, EFormException
	{
		int runResult = 0;								//result of the run call into trang translator.
		boolean error = false;
		String xsdFile = "";
		String userDir = System.getProperty("user.dir") + File.separator + EFORM;
		InputStream output = null;
		String tempDir = userDir;
		String shortURI = userDir;
		File tempFile = null;
		File tempDirExtraction = null;
		String templateFileNameNoExt = "";

		try
		{
			// Always drops the last four characters, assuming a dot plus a three-letter extension:
			// "order.xdp" gives "order". A name shorter than four characters throws
			// StringIndexOutOfBoundsException, which the IOException catch does not handle.
			int length = templateName.length();
			templateFileNameNoExt = templateName.substring(0, length - 4);
			
			tempDir = tempDir + File.separator + templateFileNameNoExt;
			tempDirExtraction = new File(tempDir);
			
			// Layout, for "order.xdp": the input is written to user.dir/eForm/order.xml, and the
			// schema goes to user.dir/eForm/order/order.xsd.
			shortURI = shortURI + File.separator + templateFileNameNoExt + XML;
			tempFile = new File(shortURI);

			File baseDir = new File(userDir);
			// Canonical paths resolve ".." and links, so a name such as "../x.xdp" is rejected
			// before anything is created or written.
			if (!isWithin(baseDir, tempDirExtraction) || !isWithin(baseDir, tempFile)
					|| !isWithin(baseDir, new File(tempDir + File.separator + templateFileNameNoExt + XSD)))
			{
				throw new EFormException("Invalid template name: " + templateName);
			}

			// mkdirs also creates the eForm parent directory, which the FileOutputStream below
			// needs for the XML file.
			tempDirExtraction.mkdirs();
			
			// The stream is read to its end, since available() may count only part of it.
			try (FileOutputStream tempXML = new FileOutputStream(tempFile))
			{
				tempXML.write(inData.readAllBytes());
			}
			
		}
		catch (IOException e)
		{
			error = true;
			//TODO set errorcode.
		}
		
		// Computed even after an IOException above, so trang still runs, but the error flag
		// already forces a null result.
		xsdFile = tempDir + File.separator + templateFileNameNoExt + XSD;

		String[] args = {shortURI, xsdFile};
		
			try
			{
				Driver d = new Driver();

				// trang reads the XML file by path and writes the schema file, so both must exist
				// on disk.
				if ((runResult = d.run(args)) == 1 || runResult == 2)
				{
					error = true;
				}
			}
			catch (Exception e)
			{
				error = true;
			}
			
			// If a file named xsd.xsd exists in the temp directory, it is returned instead of the
			// template-named schema.
			String checkXSDFile = tempDir + File.separator + "xsd" + XSD;
			File xsdFileCheck = new File(checkXSDFile);
				
			if (xsdFileCheck.exists())
			{
				xsdFile = checkXSDFile;
			} 			

			// If neither schema file exists, this throws FileNotFoundException out of the method
			// instead of returning null.
			InputStream tmpFileStream = new FileInputStream(xsdFile);
			
			try
			{
				byte[] data = new byte[tmpFileStream.available()];
				tmpFileStream.read(data);
				
				tmpFileStream.close();
				
				//TODO go through and rename XS:TEXT to TEXT 
				
				output = new ByteArrayInputStream(data);
				
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}

		// Any earlier failure discards the stream, even one that was read successfully.
		if (error)
		{
			output = null;
		}
		return output;

	}

	/**
	 * The temp file and directory created in extractXSD can be deleted once we are finished with them. This method
	 * is called from deleteFiles.
	 * @param tempFile the temp file created using the eForm template name.
	 * @param tempDirExtraction the temp directory created using the eForm template name.
	 */
	private void deleteTmpFiles(File tempFile, File tempDirExtraction)
	{
		//Clean up
		if (tempFile != null)
		{
			tempFile.delete();
		}
		
		if (tempDirExtraction != null)
		{
			// File.delete only removes empty directories, so the contents go first.
			deleteDirectory(tempDirExtraction);
			
			tempDirExtraction.delete();
		}
	}

	/**
	 * The temp file and directory created in extractXSD can be deleted once we are finished with them.
	 * @param templateName the name of the eForm template the temp files were created for.
	 */
	public void deleteFiles(String templateName)
	{
		String userDir = System.getProperty("user.dir") + File.separator + EFORM;
		
		// Must derive the same names as extractXSD, or the wrong files are removed.
		int length = templateName.length();		//plus xdp
		String templateFileNameNoExt = templateName.substring(0, length - 4);
		
		String tempDir = userDir + File.separator + templateFileNameNoExt;
		String shortURI = userDir + File.separator + templateFileNameNoExt + XML;		
		
		File tempDirExtraction = new File(tempDir);
		File tempFile = new File(shortURI);

		File baseDir = new File(userDir);
		// A name resolving outside the eForm directory deletes nothing.
		if (!isWithin(baseDir, tempDirExtraction) || !isWithin(baseDir, tempFile))
		{
			return;
		}

		deleteTmpFiles(tempFile, tempDirExtraction);
	}

	/**
	 * Checks whether the given file resolves to the base directory or to a location below it.
	 * @param base the base directory.
	 * @param target the file to check.
	 * @return true if the target lies within the base directory.
	 */
	private static boolean isWithin(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Recursively go through all the directories off the top directory passed in and delete all files
	 * within.
	 * @param tempDirExtraction the topmost directory to start with deleting all sub-contents.
	 */
	private void deleteDirectory(File tempDirExtraction)
	{
		File[] deleteFiles = tempDirExtraction.listFiles();
		
		if (deleteFiles != null)
		{
			for (int lp = 0; lp < deleteFiles.length; lp++)
			{
				if (deleteFiles[lp].isDirectory())
				{
					// Recursing before the delete below empties each subdirectory so it can be
					// removed.
					deleteDirectory(deleteFiles[lp]);
				} 
				
				deleteFiles[lp].delete();
			}
		}
	}	
	
	/**
	 * Returns the path of the XSD file generated out of an eForm in its temp directory.
	 * @param templateName name of the eForm template (the temp directory is the template name minus extension).
	 * @return absolute path to the xsd file in the tmp directory, or an empty string if the name is too short
	 * or does not resolve to a location inside the eForm directory.
	 */
	public String getTmpDirectory(String templateName)
	{
		String userDir = System.getProperty("user.dir") + File.separator + EFORM;
		String tempDir = "";
		
		//Need to strip extension off before we can go any further
		if (templateName != null && templateName.length() > 4)
		{
			int length = templateName.length();
			String templateFileNameNoExt = templateName.substring(0, length - 4);		
			// For "order.xdp" this is user.dir/eForm/order/order.xsd, the same path extractXSD
			// writes by default.
			tempDir = userDir + File.separator + templateFileNameNoExt + File.separator + templateFileNameNoExt + XSD;
			
			File baseDir = new File(userDir);
			if (!isWithin(baseDir, new File(userDir + File.separator + templateFileNameNoExt))
					|| !isWithin(baseDir, new File(tempDir)))
			{
				tempDir = "";
			}
		}
		
		return tempDir;
	}
}
