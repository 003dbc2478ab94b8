/*
 * Holds a name, index, type and description, set once in the constructor; only index and type can
 * be read back.
 */
package com.pelmenia.lt.bean;

public class NamedItem {
    private int index;
    private String name;
    private int type;
    private String description;
    public NamedItem(String name, int index, int type,String description) {
        this.name=name;
        this.index = index;
        this.type = type;
        this.description=description;
    }
    public int getIndex() {
        return index;
    }
    public int getType() {
        return type;
    }
}
