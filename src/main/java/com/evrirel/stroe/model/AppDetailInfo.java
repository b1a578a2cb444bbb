/*
 * Holds one app's detail record using only strings: id, package name, name, size, download,
 * version, description, author, picture, apk and a few other values. Every field is text, size and
 * version included, so any arithmetic or ordering needs parsing first. Only getters and setters
 * exist, and nothing is validated or converted on the way in or out.
 */
package com.evrirel.stroe.model;

import java.io.Serializable;

public class AppDetailInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized objects readable after recompiling, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1801435658506544457L;


    /**
     * Every field starts null, and each getter returns null until its matching setter has been
     * called.
     */
    private String id;
    private String pkgname;
    private String system;
    private String name;
    private String size;
    private String download;
    private String version;
    private String desc;
    private String author;
    private String rc;
    private String mc;
    private String pic;
    private String apk;
    private String utime;

    public String getApk() {
        return apk;
    }

    public String getAuthor() {
        return author;
    }

    public String getDesc() {
        return desc;
    }

    public String getDownload() {
        return download;
    }

    public String getId() {
        return id;
    }

    public String getMc() {
        return mc;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getPkgname() {
        return pkgname;
    }

    public String getRc() {
        return rc;
    }

    public String getSize() {
        return size;
    }

    public String getSystem() {
        return system;
    }

    public String getUtime() {
        return utime;
    }

    public String getVersion() {
        return version;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public void setRc(String rc) {
        this.rc = rc;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setUtime(String utime) {
        this.utime = utime;
    }

    public void setVersion(String version) {
        this.version = version;
    }


}
