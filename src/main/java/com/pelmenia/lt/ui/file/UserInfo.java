package com.pelmenia.lt.ui.file;

/**
 * One account of user.json: its name, password and powers, a hex bit mask.
 */
public class UserInfo {
    private String userName;
    private String password;
    private String power;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPower() {
        return power;
    }
}
