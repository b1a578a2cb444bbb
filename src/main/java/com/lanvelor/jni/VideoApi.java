/*
 * Wraps a native library's login and user-info calls, each of which returns JSON that Gson turns
 * into a UserResp. getLogin retries the native login once when ret_code is 104 and posts any data
 * it gets on EventBus. getUserbInfo logs in again and repeats its query once when ret_code is 231.
 */
package com.lanvelor.jni;

import com.lanvelor.model.UserResp;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoApi {
    static {
        // Runs on first class initialisation; if the library cannot be loaded, this throws
        // UnsatisfiedLinkError and no method of the class can be used.
        System.loadLibrary("tcsjni");
    }

    public VideoApi() {

    }

    public UserResp getLogin(){
        String json = login();
        UserResp userResp = new Gson().fromJson(json,UserResp.class);
        if(userResp != null && userResp.getRet_code() == 104){
            json = login();
            userResp = new Gson().fromJson(json,UserResp.class);
        }
        if(userResp != null && userResp.getData()!=null){
            EventBus.getDefault().post(userResp.getData());
        }
        return userResp;
    }

    public UserResp getUserbInfo(String cid) {
        String json = get_userb_info(cid);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt throws JSONException when the reply is not JSON or ret_code is missing; that
            // case is printed and the first reply is parsed as it is.
            if (231 == jsonObject.getInt("ret_code")) {
                UserResp loginResp = getLogin();
                if (loginResp != null && loginResp.getRet_code() == 0) {
                    json = get_userb_info(cid);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return new Gson().fromJson(json,UserResp.class);
    }


    public native String login();

    public native int init(String url, String key, boolean debug);

    public native int quit();

    public native String get_userb_info(String cid);

    public native int userb_unbind();

}
