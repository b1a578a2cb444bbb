/*
 * Holds one store app's record: server-side values such as package name, version, URLs and
 * category, plus local install, download and progress state. The afinal annotations map it to the
 * appinfo table with appid as the key, and MyApplication's package callbacks look these rows up
 * and update them. Parcelable lets the record move between Android components, with writeToParcel
 * and CREATOR carrying 23 values in one fixed order. Category and description stay URL-encoded in
 * their fields and are decoded only by their getters.
 */
package com.evrirel.stroe.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "appinfo")
public class AppInfo implements Parcelable {
	/**
	 * 应用id
	 */
	@Id
	private int appid;
	/**
	 * 包名
	 */
	private String pkgname;
	/**
	 * 排序
	 */
	private int sequence;
	/**
	 * Not written to or read from the parcel, so a copy rebuilt through CREATOR has boxid 0.
	 */
	private int boxid;

	private int essential;
	/**
	 * 缩略ico
	 */
	private String iconurl;
	/**
	 * 应用分类
	 */
	private int categoryid;
	private String imgurl;
	/**
	 * 安装方式
	 */
	private int installmodel;
	/**
	 * 下载次数
	 */
	private int downtime;
	/**
	 * Reads values in exactly the order writeToParcel writes them. Reading a String where an int
	 * was written shifts every later value, so adding or moving a field means changing both
	 * methods in the same way. appid is first and installStatus last in both. boxid and imgList
	 * are not parcelled, so they come back as 0 and null.
	 */
	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel source) {
			AppInfo appInfo = new AppInfo();
			appInfo.appid = source.readInt();
			appInfo.id = source.readInt();
			appInfo.name = source.readString();
			appInfo.pkgname = source.readString();
			// description and category are read back still URL-encoded, because writeToParcel
			// writes the raw fields rather than the decoded getter values.
			appInfo.description = source.readString();
			appInfo.downtime = source.readInt();
			appInfo.installmodel = source.readInt();
			appInfo.versionname = source.readString();
			appInfo.versioncode = source.readInt();
			appInfo.categoryid = source.readInt();
			appInfo.category = source.readString();
			appInfo.essential = source.readInt();
			appInfo.downurl = source.readString();
			appInfo.sequence = source.readInt();
			appInfo.iconurl = source.readString();
			appInfo.imgurl = source.readString();
			appInfo.lastTime = source.readString();
			appInfo.isNewVersion = source.readInt();
			appInfo.isInstall = source.readInt();
			// progress is the only float in the parcel; readFloat here lines up with writeFloat at
			// the same position.
			appInfo.progress = source.readFloat();
			appInfo.filePath = source.readString();
			appInfo.downloadStatus = source.readInt();
			appInfo.installStatus = source.readInt();
			return appInfo;
		}

		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}

	};
	private int id;
	/**
	 * app名字
	 */
	private String name;
	/**
	 * 应用描述
	 */
	private String description;
	/**
	 * 应用版本名称
	 */
	private String versionname;
	/**
	 * 应用版本号
	 */
	private int versioncode;
	/**
	 * 分类名称
	 */
	private String category;
	/**
	 * 应用下载地址
	 */
	private String downurl;
	/**
	 * application截图图片地址
	 */
	private List<String> imgList;
	private String lastTime;
	/**
	 * Starting values for a new object are isNewVersion 0, isInstall 1, progress -1,
	 * downloadStatus -1 and installStatus -1. A successful uninstall in MyApplication puts
	 * isNewVersion and both statuses back to these values and sets isInstall to 0.
	 */
	private int isNewVersion = 0;
	private int isInstall = 1;
	private float progress = -1f;
	private String filePath;
	private int downloadStatus = -1;
    /**
     * 安装状态
     */
    private int installStatus = -1;
    
    @Override
    public int describeContents() {
            // 0 because nothing written to the parcel is a file descriptor.
            return 0;
    }
    
    public int getAppid() {
		return appid;
	}
    
    public int getBoxid() {
		return boxid;
	}

	/**
	 * Returns the URL-encoded field decoded as UTF-8, leaving the field as it is; for example
	 * "a%20b+c" gives "a b c". Null or empty is returned unchanged, and on an encoding error the
	 * value is returned undecoded.
	 */
	public String getCategory() {
		// Decodes afresh on every call and never replaces the stored field. Example: "100%" ends
		// in an incomplete escape, so URLDecoder throws IllegalArgumentException and "100%" is
		// returned as is.
		if (!TextUtils.isEmpty(category)) {
			try {
				return URLDecoder.decode(category, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return category;
	}

	public int getCategoryid() {
		return categoryid;
	}

	/**
	 * Same decoding as getCategory.
	 */
	public String getDescription() {
		if (!TextUtils.isEmpty(description)) {
			try {
				return URLDecoder.decode(description, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return description;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public int getDowntime() {
		return downtime;
	}

	public String getDownurl() {
		return downurl;
	}

    public int getEssential() {
        return essential;
    }

	public String getFilePath() {
		return filePath;
	}

	public String getIconurl() {
		return iconurl;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes to it change this object.
	 */
	public List<String> getImgList() {
		return imgList;
	}

	public String getImgurl() {
		return imgurl;
	}

    public int getInstallStatus() {
        return installStatus;
    }

	public int getInstallmodel() {
		return installmodel;
	}

	public int getIsInstall() {
		return isInstall;
	}

	public int getIsNewVersion() {
		return isNewVersion;
	}
    
    public String getLastTime() {
		return lastTime;
	}
    
    public String getName() {
		return name;
	}
    
    public String getPkgname() {
		return pkgname;
	}
    
    public float getProgress() {
		return progress;
	}
    
    public int getSequence() {
		return sequence;
	}
    
    public int getVersioncode() {
		return versioncode;
	}
    
    public String getVersionname() {
		return versionname;
	}
    
    public void setAppid(int appid) {
		this.appid = appid;
	}
    
    public void setBoxid(int boxid) {
		this.boxid = boxid;
	}

	/**
	 * Stores the URL-encoded text as given, as the app list's JSON fills the field; getCategory
	 * decodes it.
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	public void setCategoryid(int categoryid) {
		this.categoryid = categoryid;
	}

	/**
	 * Stored as given, like setCategory.
	 */
	public void setDescription(String description) {
		// Passing text that is already decoded would decode it a second time in getDescription;
		// for example, a literal "+" would come back as a space.
		this.description = description;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

    public void setDowntime(int downtime) {
        this.downtime = downtime;
    }
    
    public void setDownurl(String downurl) {
		this.downurl = downurl;
	}
	
	public void setEssential(int essential) {
		this.essential = essential;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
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

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

	public void setInstallmodel(int installmodel) {
		this.installmodel = installmodel;
	}

	/**
	 * MyApplication's observer sets this to 1 after a successful install and to 0 after a
	 * successful uninstall.
	 */
	public void setIsInstall(int isInstall) {
		this.isInstall = isInstall;
	}

	public void setIsNewVersion(int isNewVersion) {
		this.isNewVersion = isNewVersion;
	}

    public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
    }

	public void setName(String name) {
		this.name = name;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	/**
	 * No range is enforced here; -1 is the starting value.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}
	
	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with CREATOR, value for value and type for type.
		dest.writeInt(appid);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(pkgname);
		dest.writeString(description);
		dest.writeInt(downtime);
		dest.writeInt(installmodel);
		dest.writeString(versionname);
		dest.writeInt(versioncode);
		dest.writeInt(categoryid);
		dest.writeString(category);
		dest.writeInt(essential);
		dest.writeString(downurl);
		dest.writeInt(sequence);
		dest.writeString(iconurl);
		dest.writeString(imgurl);
		dest.writeString(lastTime);
		dest.writeInt(isNewVersion);
		dest.writeInt(isInstall);
		dest.writeFloat(progress);
		dest.writeString(filePath);
		dest.writeInt(downloadStatus);
		dest.writeInt(installStatus);
    }
}
