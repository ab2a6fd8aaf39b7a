/*
 * Reads file bytes and lists form assets from a content repository, by absolute path or relative
 * to a configured root, alongside connect and liveness checks and the form type that filters
 * listings.
 */
package com.brirotra.eform.repo;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

public interface IContentRepository {
	public static final String JCR_CONTENT_NODE = "jcr:content";
	/**
	 * In the JCR implementation, a missing path gives null rather than an exception.
	 */
	public byte[] getFileContentAbsolute(String path, boolean ignoreExceptions);
	public List<RepositoryAssetNode> getChildrenAbsolute(String path);
	public List<RepositoryAssetNode> getChildrenRelative(String path);
	public Node getNodeAbsolute(String path) throws PathNotFoundException, RepositoryException;
	
	public void connect() throws Exception;
	public void disconnect();
	public boolean isConnected();
	public boolean isLive();
	/**
	 * In the JCR implementation, this type picks the MIME type that marks a child as a form asset
	 * when listing children.
	 */
	public void setImportType(RepoUtils.EFORM_TYPES importType);
	public RepoUtils.EFORM_TYPES getImportType();
}
