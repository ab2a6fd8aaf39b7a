/*
 * Unpacks an InfoPath form template, which is a CAB archive, with an external tool (expand.exe on
 * Windows, /usr/bin/cabextract elsewhere) and returns the wanted member as an in-memory stream.
 * extractTemplate pulls template.xml in one pass. extractXSD takes two passes: the first writes
 * the uploaded bytes to a file under user.dir/EFORM and extracts manifest.xsf, getManifestFileInfo
 * reads from it the schema file name, and the second pass extracts that schema and deletes the
 * archive copy and its folder. Every pass goes through externalCABExtraction, which writes the
 * archive, runs the tool, waits for it and takes the result from cabextract's stdout or from
 * expand.exe's extraction folder.
 */
package com.brirotra.eform.extractor.impl;

import com.brirotra.eform.EFormException;
import com.brirotra.eform.extractor.IEFormExtractor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InfoPathExtractor implements IEFormExtractor {

	private static final String WINDOWS = "Windows";
	private static final String SYSTEM_ROOT = "SystemRoot";
	private static final String SYSTEM_32 = "\\system32\\";
	/**
	 * Fallback folder for expand.exe, used when SystemRoot is unset or empty.
	 */
	private static final String PATH_TO_EXPAND_EXE = "C:\\Windows\\system32\\";
	private static final String EXPAND_EXE = "expand.exe ";
	private static final String QUOTE = "\"";
	private static final String EXPAND_TEMPLATES_WIN = "-F:template.xml";
	private static final String EXPAND_XSD_WIN = "-F:";
	private static final String EXPAND_XSF_WIN = "-F:manifest.xsf";
	/**
	 * The Linux strings are split on spaces into separate cabextract arguments: -p writes the
	 * member to stdout and -F selects it by name.
	 */
	private static final String EXPAND_TEMPLATES_LINUX = "-p -F template.xml";
	private static final String EXPAND_XSD_LINUX = "-p -F ";
	private static final String EXPAND_XSF_LINUX = "-p -F manifest.xsf";
	private static final String TEMPLATE = "template.xml";
	private static final String CABEXTRACT = "/usr/bin/cabextract";

	@Override
	public InputStream extractTemplate(InputStream template, String templateFileName) throws IOException, EFormException {
		boolean error = false;
		// The per-template folder and the archive copy are both placed under this folder.
		String userDir = System.getProperty("user.dir") + File.separator + EFORM;
		InputStream output = null;
		if(System.getProperty("os.name").startsWith(WINDOWS)) {
			output = windowsExpand(template, templateFileName, error, userDir, output, EXPAND_TEMPLATES_WIN, TEMPLATE, true);
		} else {
			output = linuxCABExtract(template, templateFileName, error, userDir, output, EXPAND_TEMPLATES_LINUX, true);
		}
		return output;
	}

	/**
	 * Finds the first xsf:property named rootElement and returns the name attribute of its
	 * grandparent, the file entry. It does so only when a sibling property is named namespace; for
	 * a property under a file entry named form.xsd, the result is "form.xsd". It returns null when
	 * there is no such match, and parse errors are wrapped in EFormException.
	 */
	private String getManifestFileInfo(InputStream manifestFile) throws EFormException {
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // These features stop the parser from fetching external entities or DTDs named in the
		    // manifest.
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
	            // A property with no name attribute throws NullPointerException here, which the
	            // outer handler rethrows as EFormException.
	            String propertyName = propertyAttributes.getNamedItem("name").getNodeValue();
	            if ("rootElement".equals(propertyName)) {
	                Node fileElement = propertyElement.getParentNode().getParentNode();
	                NamedNodeMap fileAttributes = fileElement.getAttributes();
	                String filename = fileAttributes.getNamedItem("name").getNodeValue();
	                Node filePropertiesElement = propertyElement.getParentNode();
	                NodeList filePropertyElements = filePropertiesElement.getChildNodes();
                    for (int j = 0; j < filePropertyElements.getLength(); j++) {
                        Node filePropertyElement = filePropertyElements.item(j);
                        NamedNodeMap filePropertyAttributes = filePropertyElement.getAttributes();
                        // Child nodes include whitespace text nodes, whose getAttributes() is
                        // null, and elements without a name. The resulting NullPointerException is
                        // swallowed so these nodes are skipped.
                        try {
                            String filePropertyName = filePropertyAttributes.getNamedItem("name").getNodeValue();
                            if ("namespace".equals(filePropertyName)) {
                                return filename;
                            }
                        } catch (NullPointerException npe) {
                        }

                    }
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
			throw new EFormException(e);
		}
    	return null;
	}


	@Override
	public InputStream extractXSD(InputStream template, String templateFileName) throws IOException, EFormException {
		boolean error = false;
		String userDir = System.getProperty("user.dir") + File.separator + EFORM;
		InputStream output = null;
		if(System.getProperty("os.name").startsWith(WINDOWS)) {
			// The first pass extracts manifest.xsf. With outputFile null, the first .xsf file in
			// the extraction folder is returned.
			output = windowsExpand(template, templateFileName, error, userDir, output, EXPAND_XSF_WIN, null, true);
			String fileToExpand = getManifestFileInfo(output);
			// With findManifest false, the archive is not rewritten, since the stream has already
			// been read; the copy left by the first pass is used. The first .xsd in the folder is
			// returned, and the copy and folder are then deleted.
			output = windowsExpand(template, templateFileName, error, userDir, output, EXPAND_XSD_WIN + fileToExpand, null, false);
		} else {
			output = linuxCABExtract(template, templateFileName, error, userDir, output, EXPAND_XSF_LINUX, true);
			String fileToExpand = getManifestFileInfo(output);
			// A null output makes the Linux branch return cabextract's stdout. For example, "-p -F
			// form.xsd" becomes three arguments.
			output = linuxCABExtract(template, templateFileName, error, userDir, null, EXPAND_XSD_LINUX + fileToExpand, false);
		}
		return output;
	}

	private InputStream windowsExpand(InputStream template, String templateFileName, boolean error, String userDir, InputStream output, String fileToExpand, String outputFile, boolean findManifest) throws IOException {
		Process proc = null;
		// For example, a SystemRoot of C:\Windows becomes C:\Windows\system32\, and the executable
		// name is appended to it.
		String sysRoot = System.getenv(SYSTEM_ROOT);
		if (sysRoot != null && sysRoot.length() != 0) {
			sysRoot += SYSTEM_32;
		} else {
			sysRoot = PATH_TO_EXPAND_EXE;
		}
		output = externalCABExtraction(template, templateFileName, error, userDir, output, fileToExpand, proc, sysRoot + EXPAND_EXE, WIN, outputFile, findManifest);
		return output;
	}

	private InputStream externalCABExtraction(InputStream template, String templateFileName, boolean error, String userDir, InputStream output, String fileToExpand, Process proc, String command, int type, String outputFile, boolean findManifest) throws IOException {
		String tempDir = userDir;
		String shortURI = userDir;
		File tempFile = null;
		File tempDirExtraction = null;
		// The last four characters, the extension, are dropped: "form.xsn" gives the folder
		// userDir/form and the archive copy userDir/form.xsn. A name shorter than four characters
		// throws StringIndexOutOfBoundsException.
		int length = templateFileName.length();
		tempDir += File.separator + templateFileName.substring(0, length - 4);
		shortURI += File.separator + templateFileName;
		// Both paths must resolve inside userDir after canonicalising. A name such as "../x.xsn"
		// is rejected with FileNotFoundException before anything is written.
		requireInside(userDir, tempDir);
		requireInside(userDir, shortURI);
		tempDirExtraction = new File(tempDir);
		tempDirExtraction.mkdirs();

		tempFile = new File(shortURI);
		// Only the first pass writes the archive bytes; later passes rely on the file it left
		// behind.
		if (findManifest) {
			try (FileOutputStream tempXSN = new FileOutputStream(tempFile)) {
				tempXSN.write(template.readAllBytes());
			}
		}

		if (type == WIN){

			// The archive path and target folder are quoted; the -F: filter follows the archive
			// path.
			ProcessBuilder procBuilder = new ProcessBuilder(command, QUOTE + shortURI + QUOTE, fileToExpand, QUOTE + tempDir + QUOTE);
			proc = procBuilder.start();
		} else {
			// pass arguments directly instead of through a shell
			List<String> commandLine = new ArrayList<String>();
			commandLine.add(command);
			commandLine.add(shortURI);
			// The archive path comes before the options, and the option string is split on single
			// spaces.
			commandLine.addAll(Arrays.asList(fileToExpand.split(" ")));
			ProcessBuilder procBuilder = new ProcessBuilder(commandLine);
			proc = procBuilder.start();
		}
		try {
			// exitValue throws IllegalThreadStateException while the process is still running, so
			// a running process goes to the catch block below. This branch runs only when the tool
			// has already exited; on a non-zero exit, output stays as it was passed in.
			if (!error && proc != null && proc.exitValue() != 0) {
				error = true;

			} else {
				switch (type) {
				case WIN:
					output = processWINOutputStream(output, proc, outputFile, tempDir, findManifest);
					break;
				case LINUX:
					// stdout is read only when no output was passed in; otherwise the result is
					// null.
					if (proc != null && output == null) {
						output = getCabExtractStream(output, proc);
					} else {
						output = null;
					}
					break;
				}
			}
		} catch (IllegalThreadStateException itse) {
			if (type == WIN) {
				// expand.exe's stdout is drained before waiting, so the process cannot stall on a
				// full pipe. Its result is read from the folder afterwards.
				BufferedReader buffRdr = new BufferedReader(new InputStreamReader (proc.getInputStream()));
				try {
					while (buffRdr.readLine() != null);
				} catch (IOException e1) {
				}
			} else if (output == null) {
				// cabextract writes the file to its output, which is read to the end before the
				// wait: a file larger than the pipe would block it until read.
				output = getCabExtractStream(output, proc);
			} else {
				output = null;
			}
			try {
				proc.waitFor();
				// As in the check above, a failed extraction gives no output.
				if (proc.exitValue() != 0) {
					output = null;
				} else if (type == WIN) {
					output = processWINOutputStream(output, proc, outputFile, tempDir, findManifest);
				}
			} catch (InterruptedException ie) {
			}

		} finally {
			// Cleanup happens only on a pass with findManifest false. The template and manifest
			// passes leave the copy and folder for later passes and for getTmpDirectory.
			if (tempFile != null && !findManifest) {
				tempFile.delete();
			}
			if (tempDirExtraction != null && !findManifest) {
				deleteDirectory(tempDirExtraction);
				// deleteDirectory only empties the folder; this call removes the folder itself.
				tempDirExtraction.delete();
			}
		}
		return output;
	}

	/**
	 * Canonical paths are compared with a separator appended. For base /a/eform, the path
	 * /a/eform2 is therefore rejected, and so is the base itself. A failure to canonicalise is
	 * also reported as FileNotFoundException.
	 */
	private static void requireInside(String base, String path) throws FileNotFoundException {
		String basePath;
		String targetPath;
		try {
			basePath = new File(base).getCanonicalPath();
			targetPath = new File(path).getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException(path);
		}
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new FileNotFoundException(path);
		}
	}

	/**
	 * All of stdout is copied into a byte array, so the stream stays readable after the process
	 * ends. On a read error, the passed-in output is returned.
	 */
	private InputStream getCabExtractStream(InputStream output, Process proc) {
		InputStream input = proc.getInputStream();
		if (input != null) {
			try {
				output = new ByteArrayInputStream(input.readAllBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			output = null;
		}
		return output;
	}

	/**
	 * When outputFile is given, that file under tempDir is read. Otherwise the folder is scanned
	 * for the first regular file whose lower-cased name ends in .xsf (manifest pass) or .xsd.
	 * File.listFiles gives no fixed order, so if several match, which one is picked is not fixed.
	 */
	private InputStream processWINOutputStream(InputStream output, Process proc, String outputFile, String tempDir, boolean findManifest) throws FileNotFoundException {
		if (outputFile != null) {
			InputStream tmpFileStream = new FileInputStream(tempDir + File.separator + outputFile);
			try {
				byte[] data = new byte[tmpFileStream.available()];
				tmpFileStream.read(data);
				tmpFileStream.close();
				output = new ByteArrayInputStream(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				File outputDir = new File(tempDir);
				File[] listFiles = outputDir.listFiles();
				if (listFiles != null) {
					String extension = ".xsd";
					if (findManifest) {
						extension = ".xsf";
					}
					for (int lp = 0; lp < listFiles.length; lp++) {
						if (!listFiles[lp].isDirectory()) {
							String outputString = listFiles[lp].getName().toLowerCase();
							if (outputString.endsWith(extension)) {
								InputStream tmpFileStream = new FileInputStream(listFiles[lp]);
								byte[] data = new byte[tmpFileStream.available()];
								tmpFileStream.read(data);
								tmpFileStream.close();
								output = new ByteArrayInputStream(data);
								return output;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return output;
	}

	/**
	 * Deletes the contents depth-first but leaves the folder itself. A failed delete is ignored.
	 */
	private void deleteDirectory(File tempDirExtraction) {
		File[] deleteFiles = tempDirExtraction.listFiles();
		if (deleteFiles != null) {
			for (int lp = 0; lp < deleteFiles.length; lp++) {
				if (deleteFiles[lp].isDirectory()) {
					deleteDirectory(deleteFiles[lp]);
				}
				deleteFiles[lp].delete();
			}
		}
	}

	/**
	 * Runs cabextract from its fixed path. No outputFile is used, because results come from
	 * stdout.
	 */
	private InputStream linuxCABExtract(InputStream template, String templateFileName, boolean error, String userDir, InputStream output, String fileToExpand, boolean findManifest) throws IOException {
		Process proc = null;
		output = externalCABExtraction(template, templateFileName, error, userDir, output, fileToExpand, proc, CABEXTRACT, LINUX, null, findManifest);
		return output;
	}

	@Override
	public String getTmpDirectory(String templateFileName) {
		String tempDir;
		String userDir = System.getProperty("user.dir") + File.separator + EFORM;
		tempDir = "";
		if (templateFileName != null && templateFileName.length() > 4) {
			int length = templateFileName.length();
			tempDir = userDir + File.separator + templateFileName.substring(0, length - 4);
		}
		return tempDir;
	}

}
