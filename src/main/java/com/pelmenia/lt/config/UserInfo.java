/*
 * Plain mutable holder for a user's ID, user name and meter number, each null until set, with no
 * validation.
 */
package com.pelmenia.lt.config;

public class UserInfo {
    private String strID;//用电编号
    private String strUserName;//用户名
    private String strNum;//表号

    public String getStrID() {
        return strID;
    }

    public void setStrID(String strID) {
        this.strID = strID;
    }

    public String getStrUserName() {
        return strUserName;
    }

    public void setStrUserName(String strUserName) {
        this.strUserName = strUserName;
    }

    public String getStrNum() {
        return strNum;
    }

    public void setStrNum(String strNum) {
        this.strNum = strNum;
    }
}
