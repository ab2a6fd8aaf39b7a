/*
 * Describes a form by its id, name, type and file, plus the XML schema derived from it and facts
 * read from that schema.
 */
package com.brirotra.eform.model;

import com.brirotra.eform.EFormException;

import java.io.File;

public interface EForm {
	public enum EFormType {INFOPATH, LIVECYCLE};
	
	public String getEFormUUID();
	public String getEFormName();
	public EFormType getEFormType();
	public File getEFormFile();
	/**
	 * In LiveCycleEForm this call fills namespace, root node and original namespace name, so those
	 * getters give null before it runs.
	 */
	public File getEFormXSDFile(File dir) throws EFormException;
	public String getEFormNamespace();
	public String getEFormOriginalTargetNamespaceName();
	public String getEFormRootNode();
}
