package com.lanvelor.model;

/**
 * A give-away account as the account service returns it. desc holds a JSON text of DescInfo, and
 * lastTime is set by the app when the account was fetched.
 */
public class UserInfo {
    private String username;
    private String password;
    private int status;
    private String imgurl;
    private String desc;
    private int binding;
    private long lastTime;

    public int getBinding() {
        return binding;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgurl() {
        return imgurl;
    }

    public long getLastTime() {
        return lastTime;
    }

    public String getPassword() {
        return password;
    }

    public int getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
