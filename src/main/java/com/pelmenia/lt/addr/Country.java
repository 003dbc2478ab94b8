package com.pelmenia.lt.addr;

/**
 * One entry of assets/country.json: the dialling code ("0086") and the Chinese and English names.
 */
public class Country {
    private String code;
    private String zh;
    private String en;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }
}
