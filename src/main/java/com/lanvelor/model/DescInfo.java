/*
 * Holds two strings, en and pt, each with a getter and a setter; pt is declared last.
 */
package com.lanvelor.model;

public class DescInfo {
    private String en;

    public String getEn() {
        return en;
    }

    public String getPt() {
        return pt;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    private String pt;

}
