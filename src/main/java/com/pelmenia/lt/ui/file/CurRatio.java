package com.pelmenia.lt.ui.file;

/**
 * One entry of cur_ratio.json: the current ratio for a battery of this voltage, capacity, type and
 * shape.
 */
public class CurRatio {
    private int vol;
    private int cur;
    private int type;
    private int shape;
    private int ratio;

    public int getVol() {
        return vol;
    }

    public int getCur() {
        return cur;
    }

    public int getType() {
        return type;
    }

    public int getShape() {
        return shape;
    }

    public int getRatio() {
        return ratio;
    }
}
