/*
 * Carries an ID, a time value, a count and a password, and serializes all four to a JSON string
 * through Gson.
 */
package com.pelmenia.lt.bean;

import com.google.gson.JsonObject;

public class PasswordBean {
    String ID;
    long lastTime = 0;
    int num = -1;
    /**
     * Stays "1111" unless setPassword is called, because the constructor does not set it.
     */
    String password = "1111";

    public PasswordBean(String ID,long lastTime,int num) {
        this.ID=ID;
        this.lastTime = lastTime;
        this.num = num;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    /**
     * Writes the keys ID, lastTime, num and password, with the numbers stored as JSON numbers, for
     * example {"ID":"a","lastTime":0,"num":-1,"password":"1111"}.
     */
    public String getJsonString(){
        JsonObject json=new JsonObject();
        json.addProperty("ID", this.getID());
        json.addProperty("lastTime",Long.valueOf(this.getLastTime()));
        json.addProperty("num", Integer.valueOf(this.getNum()));
        json.addProperty("password", this.getPassword());
        return json.toString();
    }
}
