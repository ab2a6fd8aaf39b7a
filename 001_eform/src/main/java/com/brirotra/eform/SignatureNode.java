package com.brirotra.eform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.w3c.dom.Document;

/**
 * The signature node is a serializable object that to hide a document node in a signature form field.
 * 
 *
 */
public class SignatureNode implements Serializable {
	
	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Document is an interface, so writing this object throws NotSerializableException unless the
	 * runtime Document implementation is itself Serializable.
	 */
	private Document doc;
	private String  tagName;
	

	public SignatureNode(Document doc, String tagName){
		this.doc = doc;
		this.tagName = tagName;
	}
	
	public String getTagName() {
		return this.tagName;
	}
	
	public Document getDocument() {
		return this.doc;
	}	
	
	/**
	 * Writes the default field data first, then doc and tagName again as separate objects.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(doc);
		out.writeObject(tagName);		
	}
	
	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		in.readObject();
	}
	
}
