package com.brirotra.eform.repo;

/**
 * A listener for getting changes from a ContentRepository
 *
 */
public interface ContentRepositoryListener {
	/**
	 * Notification that new content had been added.
	 * 
	 * @param path The path of the new content
	 */
	public void contentAdded(String path);
}
