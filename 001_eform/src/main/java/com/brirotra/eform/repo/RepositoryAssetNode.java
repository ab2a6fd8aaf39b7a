package com.brirotra.eform.repo;

/**
 * A form found in the content repository: its node name, the path of its content node and its uuid.
 */
public class RepositoryAssetNode {
	private String name;
	private String path;
	private String uuid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
