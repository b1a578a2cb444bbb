/*
 * Holds one app record, mapped by the afinal annotations to the sysapp table with id as its key,
 * and otherwise a plain bean of getters and setters with no logic of its own. In
 * BackRunningService, AppInstaller.getLaunchableApps returns these, and each cloud entry is
 * matched on pkgName and compared on versionCode to decide whether the device has the app and
 * whether a newer build exists.
 */
package com.evrirel.stroe.model;

import android.graphics.drawable.Drawable;

import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name="sysapp")
public class SysApp {
	@Id
	private int id;
	/**
	 * Starts with a capital letter, unlike the other fields; setAppName can assign it without
	 * this. because the parameter name differs in case.
	 */
	private String AppName;
	private Drawable icon;
	private String pkgName;
	private String activityInfoName;
	private String iconurl;
	private String versionName;
	/**
	 * Boxed Long, so both time fields stay null until set rather than defaulting to zero, and
	 * unboxing an unset value throws NullPointerException.
	 */
	private Long lastUpdateTime;
	private Long firstInstallTime;
	/**
	 * Compared against AppInfo.getVersioncode in BackRunningService, where a larger cloud value
	 * marks a newer version; it is 0 when never set.
	 */
	private int versionCode;
	private String description;
	private List<String> imgList;
	private int downtime;
	private String lastTime;
	/**
	 * Defaults to 100, and the constructor assigns the same value again, so both paths agree.
	 */
	private int sequence = 100;
	private String downurl;
	private String imgurl;
	
	public SysApp() {
		super();
		sequence = 100;
	}

	public String getActivityInfoName() {
		return activityInfoName;
	}

	public String getAppName() {
		return AppName;
	}

	public String getDescription() {
		return description;
	}

	public int getDowntime() {
		return downtime;
	}

	public String getDownurl() {
		return downurl;
	}

	public Long getFirstInstallTime() {
		return firstInstallTime;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getIconurl() {
		return iconurl;
	}

	public int getId() {
		return id;
	}

	public List<String> getImgList() {
		return imgList;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getLastTime() {
		return lastTime;
	}

	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}
	public String getPkgName() {
		return pkgName;
	}

	public int getSequence() {
		return sequence;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setActivityInfoName(String activityInfoName) {
		this.activityInfoName = activityInfoName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDowntime(int downtime) {
		this.downtime = downtime;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public void setFirstInstallTime(Long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImgList(List<String> imgList) {
		this.imgList = imgList;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public void setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

}
