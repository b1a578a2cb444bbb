/*
 * Holds an app's id, package name and version, all as strings with plain accessors; nothing here
 * parses or compares versions.
 */
package com.evrirel.stroe.model;

public class AppUpdate {
	private String id;
	private String pkgname;
	private String version;

	public String getId() {
		return id;
	}

	public String getPkgname() {
		return pkgname;
	}

	public String getVersion() {
		return version;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
