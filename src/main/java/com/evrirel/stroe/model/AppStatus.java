/*
 * Carries one package's install state as an event object. MyApplication posts it on EventBus with
 * a package name and status code, and installApp and uninstallApp receive one and read its name
 * and package name.
 */
package com.evrirel.stroe.model;

public class AppStatus {
	private String filePath;
	private boolean isReInstall;
    private int installStatus;
	private String name;
	private String pkgName;

	public AppStatus(){
	}
	
	/**
	 * Leaves name and filePath null and isReInstall false; MyApplication builds every event it
	 * posts this way, using codes 0, 1, 3 and 4.
	 */
	public AppStatus(String pkgName, int installStatus){
		this.pkgName = pkgName;
		this.installStatus = installStatus;
	}
	
	public String getFilePath() {
		return filePath;
	}

    public int getInstallStatus() {
        return installStatus;
    }

	public String getName() {
		return name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public boolean isReInstall() {
		return isReInstall;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

	public void setName(String name) {
		this.name = name;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public void setReInstall(boolean isReInstall) {
		this.isReInstall = isReInstall;
	}

}
