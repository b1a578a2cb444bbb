/*
 * Holds one advertisement entry as five strings, id, type, oid, logo and linkid, with plain
 * getters and setters.
 */
package com.evrirel.stroe.model;

import java.io.Serializable;

public class IndexAd implements Serializable {
    /**
     * A fixed value, so serialized objects stay readable while the field set remains compatible.
     */
    private static final long serialVersionUID = 7447977652084915032L;
    private String id;//广告id
    private String type;//广告类型
    private String oid;
    private String logo;//广告Logo
    private String linkid;//链接id

    public String getId() {
        return id;
    }

    public String getLinkid() {
        return linkid;
    }

    public String getLogo() {
        return logo;
    }

    public String getOid() {
        return oid;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setType(String type) {
        this.type = type;
    }
}
