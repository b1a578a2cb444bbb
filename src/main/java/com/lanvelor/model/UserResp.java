package com.lanvelor.model;

/**
 * An answer of the account service: ret_code 0 with the account in data, or an error code.
 */
public class UserResp {
    private int ret_code;
    private UserInfo data;

    public UserInfo getData() {
        return data;
    }

    public int getRet_code() {
        return ret_code;
    }
}
