package com.brirotra.eform;

import com.thaiopensource.relaxng.translate.Driver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

/**
 * This utillity class contains functions used by other classes. The functions/constants are grouped into 
 * similar categories.
 * 
 *
 */
public class Utils
{
	
	//forward or backward slashes
	public static final String FRWRD_SLASH			= "/";
	public static final String BCKWRD_SLASH			= "\\";
	
	//Common strings
	public static final String COLON 				= ":";
	public static final String EMPTY_STRING 		= "";
	public static final String SPACE 				= " ";
	public static final String UNDERBAR				= "_";
	public static final String PERIOD				= ".";	
	public static final String DASH					= "-";
	public static final String RIGHT_PARENTHESIS	= " (";
	public static final String LEFT_PARENTHESIS		= ")";
	
	//Strings used in expand
	public static final String SYSTEM_ROOT 			= "SystemRoot";
	/**
	 * Backslashes on both sides let it sit between the SystemRoot value and the executable name,
	 * e.g. "C:\Windows" + "\system32\" + "expand.exe ".
	 */
	public static final String SYSTEM_32   			= "\\system32\\";
	public static final String PATH_TO_EXPAND_EXE  	= "C:\\Windows\\system32\\";
	public static final String EXPAND_EXE 			= "expand.exe ";
	public static final String QUOTE				= "\"";
	public static final String EXPAND_ALL_FILES		= " -F:*";
	
	//Used in setAttrs... method
	public static final String ELEMENT 				= "element";
	public static final String NAME 				= "name";
	public static final String XSD 					= "xsd";
	public static final String XS					= "xs";
	public static final String LESS_THAN 			= "<";
	public static final String GREATER_THAN 		= ">";
	public static final String EQUALS 				= "=";
	
	//SAMPLE XML comparison strings
	public static final String SAMPLE				= "sample";
	public static final String SAMPLE_XML			= "sample.xml";
	public static final String SAMPLE_DATA_XML		= "sampledata.xml";
	public static final String SCHEMA				= "schema";
	public static final String SCHEMA_XSD			= "schema.xsd";
	public static final String MY_SCHEMA_XSD		= "myschema.xsd";
	
	//File extensions
	public static final String DOT_LOWER_XML		= ".xml";
	public static final String DOT_LOWER_XSD		= ".xsd";
	public static final String DOT_LOWER_XDP		= ".xdp";
	public static final String LOCAL_TEMP_XSD		= "input.xsd";
	
	//Schema markup strings
	public static final String FRWRD_SLASH_GREATER_THAN	= "/>";
	public static final String XS_ELEMENT_REF		= "<xs:element ref=";
	public static final String XSD_ELEMENT_REF		= "<xsd:element ref=";
	/**
	 * The leading space lets this be appended straight after the last attribute of a tag.
	 */
	public static final String MIN_OCCURS			= " minOccurs=\"0\"";
	public static final String XS_PROCESS_IDS		= "<xs:element name=\"Process_IDs\"";
	public static final String XSD_PROCESS_IDS		= "<xsd:element name=\"Process_IDs\"";
	public static final String XS_TASK_IDS			= "<xs:element name=\"Tasks_IDs\"";
	public static final String XSD_TASK_IDS			= "<xsd:element name=\"Tasks_IDs\"";
	/**
	 * Like MIN_OCCURS, the leading space lets it be appended straight after the last attribute.
	 */
	public static final String NILLABLE				= " nillable=\"true\"";
	public static final String COMMENT_START		= "<!--";
	public static final String COMMENT_END			= "-->";
	public static final String XS_ELEMENT			= "<xs:element name=\"";
	public static final String XSD_ELEMENT			= "<xsd:element name=\"";
	public static final String QUOTE_GREATER_THAN	= "\">";
	public static final String TEMP					= "temp";
	public static final String ATTRIBUTE			= "attribute";
	public static final String REQUIRED				= "required";
	public static final String OPTIONAL				= "optional";
	
	//Miscellaneous
	public static final String AND					= "and ";
	public static final String THREE_RETURNS		= "\n\n\n";
	public static final String NULL					= "null";
	
	/**
	 * Extracts all files of the cabinet file referenced by the URI into the given directory, using
	 * expand.exe on Windows and cabextract on other systems.
	 * 
	 * @param uri the location of the cabinet file.
	 * @param tempDir the directory the files are extracted to.
	 * @return always false.
	 * @throws IOException
	 * @throws FileNotFoundException if the extraction process ends with a non-zero exit value.
	 */
	public static boolean expand(URI uri, File tempDir) throws IOException, FileNotFoundException
	{
		final String WINDOWS = "Windows";
		final String OS_NAME = "os.name";
		final String CABEXTRACT = "cabextract";
		String shortURI = uri.getSchemeSpecificPart();
		String fileSep = System.getProperty("file.separator");
		boolean windowsOS = true;
		String replaceThisSlash;
		
		// The os.name check picks both the separator to replace and the extraction tool.
		if (System.getProperty(OS_NAME).startsWith(WINDOWS))
		{
			replaceThisSlash = FRWRD_SLASH;
		}
		else
		{
			replaceThisSlash = BCKWRD_SLASH;
			windowsOS = false;
		}
		
		//Convert the path to use the separator of the current system
		int slashIndex = 0;
		// Replaces one separator per pass until none are left. For example, on Windows
		// "/C:/forms/a.cab" becomes "\C:\forms\a.cab".
		while ((slashIndex = shortURI.indexOf(replaceThisSlash)) != -1)
		{
			StringBuffer strBuff = new StringBuffer(shortURI);
			strBuff.replace(slashIndex, slashIndex + replaceThisSlash.length(), fileSep);
			shortURI = strBuff.toString();
		}
		
		//Strip leading separators; other systems keep the absolute path
		while (windowsOS && shortURI.startsWith(fileSep))
		{
			shortURI = shortURI.substring(fileSep.length());
		}
		
		String command;
		if (windowsOS)
		{
			String sysRoot = System.getenv(SYSTEM_ROOT);
			// An unset or empty SystemRoot falls back to the fixed system32 path.
			if (sysRoot != null && sysRoot.length() != 0)
			{
				command = sysRoot + SYSTEM_32 + EXPAND_EXE;
			}
			else
			{
				command = PATH_TO_EXPAND_EXE + EXPAND_EXE;
			}
		}
		else
		{
			command = CABEXTRACT;
		}
		
		ProcessBuilder procBuilder = windowsOS
				? new ProcessBuilder(command, QUOTE + shortURI + QUOTE, EXPAND_ALL_FILES, QUOTE + tempDir + QUOTE)
				: new ProcessBuilder(command, "-d", tempDir.getPath(), shortURI);
		Process proc = procBuilder.start();
		
		try
		{
			// exitValue throws IllegalThreadStateException while the process is still running, so
			// the catch block below is the normal path for a slow extraction.
			if (proc != null && proc.exitValue() != 0)
			{
				throw new FileNotFoundException();
			}
		}
		catch (IllegalThreadStateException e)
		{
			//Process is still running: drain its output and wait for it to finish
			BufferedReader buffRdr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			try
			{
				while (buffRdr.readLine() != null)
				{
				}
			}
			catch (IOException e1)
			{
			}
			
			try
			{
				proc.waitFor();
				// A late failure is reported like an early one.
				if (proc.exitValue() != 0)
				{
					throw new FileNotFoundException();
				}
			}
			catch (InterruptedException e1)
			{
				// An interrupt stops the wait, and the method returns without the extraction
				// having finished.
				return false;
			}
			finally
			{
				try
				{
					buffRdr.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Rewrites the schema file so that required attributes become optional, element references get
	 * minOccurs="0" and the Process_IDs and Tasks_IDs elements become nillable.
	 * 
	 * @param file the schema file to update.
	 * @return true if the file was updated successfully.
	 */
	public static boolean setAttrsAndElementsToOptional(File file)
	{
		boolean success = true;
		File outTemp = null;
		
		try
		{
			// The temp file sits beside the original with "temp" appended, e.g. "/x/schema.xsd"
			// becomes "/x/schema.xsdtemp". A null file ends up in the NullPointerException catch
			// and the method returns false.
			outTemp = new File(file.getCanonicalPath() + TEMP);
		}
		catch (NullPointerException npe)
		{
			success = false;
		}
		catch (IOException ioe)
		{
			success = false;
		}
		
		if (outTemp != null && success)
		{
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(file));
				BufferedWriter writer = new BufferedWriter(new FileWriter(outTemp));
				String line = null;
				
				// Works line by line, so a tag is only changed when the marker it needs is on the
				// same line. Each line gets at most one of the three edits.
				while ((line = reader.readLine()) != null)
				{
					if (line.contains(ATTRIBUTE) && line.contains(REQUIRED))
					{
						// Replaces every "required" on the line, e.g. use="required" becomes
						// use="optional".
						line = line.replaceAll(REQUIRED, OPTIONAL);
					}
					else if ((line.contains(XS_ELEMENT_REF) || line.contains(XSD_ELEMENT_REF))
							&& line.indexOf(MIN_OCCURS) == -1)
					{
						// Only the first "/>" on the line is used. A reference without a
						// self-closing end is left unchanged.
						int endElement = line.indexOf(FRWRD_SLASH_GREATER_THAN);
						if (endElement != -1)
						{
							line = line.substring(0, endElement);
							line = line + MIN_OCCURS + FRWRD_SLASH_GREATER_THAN;
						}
					}
					else if ((line.contains(XS_PROCESS_IDS) || line.contains(XSD_PROCESS_IDS)
							|| line.contains(XS_TASK_IDS) || line.contains(XSD_TASK_IDS))
							&& line.indexOf(NILLABLE) == -1)
					{
						// The attribute goes before the first ">" on the line, which is the end of
						// the tag when the tag fits on one line; for a self-closing tag it goes
						// before the "/>".
						int endElement = line.indexOf(GREATER_THAN);
						if (endElement != -1)
						{
							String end = line.startsWith(FRWRD_SLASH_GREATER_THAN, endElement - 1)
									? FRWRD_SLASH_GREATER_THAN : GREATER_THAN;
							line = line.substring(0, endElement + 1 - end.length());
							line = line + NILLABLE + end;
						}
					}
					
					line = line + System.getProperty("line.separator");
					writer.write(line);
				}
				
				// Closing flushes the buffered writer, so the temp file holds the full content
				// before it replaces the original.
				reader.close();
				writer.close();
				
				String path = file.getCanonicalPath();
				file.delete();
				File updated = new File(path);
				
				// The original is deleted first, and the temp file then takes its canonical path.
				// A failed rename returns false after the original is already gone.
				if (!outTemp.renameTo(updated))
				{
					success = false;
				}
			}
			catch (IOException ioe)
			{
				success = false;
			}
		}
		else
		{
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Runs the trang translator on the given input and writes the result to the file in the given directory.
	 * 
	 * @param canonicalPath the directory of the output file.
	 * @param fileName the name of the output file.
	 * @param stringToTranslate the input passed to the translator.
	 * @return the path of the output file, or null if the translation failed.
	 */
	public static String runTrang(String canonicalPath, String fileName, String stringToTranslate)
	{
		// For example, ("/tmp", "a.xsd", in) gives "/tmp/a.xsd", which is both trang's output
		// argument and the return value.
		String schemaFilename = canonicalPath + File.separator + fileName;
		String[] args = {stringToTranslate, schemaFilename};
		int runResult = 0;
		Driver d = new Driver();
		
		// A run result of 1 or 2 counts as failure; any other value returns the output path.
		if ((runResult = d.run(args)) == 1 || runResult == 2)
		{
			schemaFilename = null;
		}
		
		return schemaFilename;
	}
}
