package com.brirotra.eform.extractor.impl;

import com.brirotra.eform.EFormException;
import com.brirotra.eform.extractor.IEFormExtractor;

import java.io.IOException;
import java.io.InputStream;

public class XMLExtractor implements IEFormExtractor {

	/**
	 * just returns the passed in template
	 */
	@Override
	public InputStream extractTemplate(InputStream template, String templateFileName) throws IOException, EFormException {
		return template;
	}

	/**
	 * just returns the passed in template
	 */
	@Override
	public InputStream extractXSD(InputStream template, String templateFileName) throws IOException, EFormException {
		return template;
	}

	/**
	 * just returns ""
	 */
	@Override
	public String getTmpDirectory(String templateFileName) {
		return "";
	}

}
