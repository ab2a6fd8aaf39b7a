package com.brirotra.eform.model;

import com.brirotra.eform.infopath.InfoPathEForm;
import com.brirotra.eform.livecycle.LiveCycleEForm;

import java.io.File;

public class EFormFactory {

	/**
	 * Returns an EForm, based on the type.
	 * 
	 * @param eformContents the form file
	 * @return the new EForm, or null for an unknown type
	 */
	public static EForm createEForm(String uuid, String name, EForm.EFormType type, File eformContents) {
		EForm eform = null;
		
		// A null type throws NullPointerException from the switch instead of returning null.
		switch (type) {
		case INFOPATH:
			eform = new InfoPathEForm(uuid, name, eformContents);
			break;
		case LIVECYCLE:
			eform = new LiveCycleEForm(uuid, name, eformContents);
			break;
		// A constant added to EFormType without a case here gives null.
		default:
			eform = null;
			break;
		}
		
		return eform;
	}
}
