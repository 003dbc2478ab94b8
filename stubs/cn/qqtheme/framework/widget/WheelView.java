// Stand-in for AndroidPicker (cn.qqtheme.framework), which no registry serves: the members this app calls.
// A wheel of text items: Android's NumberPicker showing the items, one of them chosen.
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker {
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(String[] items, int index) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
        setValue(index);
    }

    public int getSelectedIndex() {
        return getValue();
    }
}
