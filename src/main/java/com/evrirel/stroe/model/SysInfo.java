/*
 * Keeps a sysinfo row with a login counter and an order id; getOrderid ignores the stored field
 * and reads the value from AppDatabase on each call.
 */
package com.evrirel.stroe.model;

import android.text.TextUtils;

import app.store.AppDatabase;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name="sysinfo")
public class SysInfo {
	@Id
	private int id;
	private int logintime=0;
	private String orderid="";

	public int getId() {
		return id;
	}

	public int getLogintime() {
		return logintime;
	}

	/**
	 * Overwrites the field with AppDatabase's value on every call, so setOrderid has no lasting
	 * effect here; an empty or null result returns a fixed literal instead.
	 */
	public String getOrderid() {

		orderid=AppDatabase.getInstance().getEmptyString();

		if(TextUtils.isEmpty(orderid)){
            return  "0123456789";
        }

		return orderid;

	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLogintime(int logintime) {
		this.logintime = logintime;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	
}
