/*
 * Draws a vertical tube with a bulb, fills it in proportion to the set temperature and writes the
 * value to its right. setCurValue stores the value and invalidates the view, and onDraw then
 * redraws everything from curValue and the current view size.
 */
package com.pelmenia.lt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thermometer: a tube filled to the temperature on a -20 to 80 degree scale, with the value
 * written beside it. 0 means the temperature is not known and shows an empty tube and "--".
 */
public class ThermometerView extends View {
    private static final float MIN = -20, MAX = 80;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float curValue;

    public ThermometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurValue(float curValue) {
        this.curValue = curValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tube width is the smaller of a quarter of the width and a sixth of the height. At
        // 80×200 it is 20, giving a tube from x 20 to 40 and y 20 to 160, with the bulb centred at
        // y 170.
        float width = getWidth(), height = getHeight(), tube = Math.min(width / 4, height / 6);
        float top = tube, bottom = height - tube * 2, left = tube, right = tube * 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        canvas.drawCircle((left + right) / 2, bottom + tube / 2, tube, paint);
        if (curValue != 0) {
            // The fill fraction is clamped to 0..1. For example, 27 gives 47 / 100 = 0.47, while
            // -30 gives an empty tube and 95 a full one.
            float level = Math.max(0, Math.min(1, (curValue - MIN) / (MAX - MIN)));
            paint.setStyle(Paint.Style.FILL);
            // Above 45 degrees the fill is red; at 45 or below it is orange.
            paint.setColor(curValue > 45 ? Color.RED : Color.rgb(0xE6, 0x7E, 0x22));
            canvas.drawRect(left, bottom - (bottom - top) * level, right, bottom, paint);
            canvas.drawCircle((left + right) / 2, bottom + tube / 2, tube, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(tube * 1.5f);
        // Exactly 0 prints "--". Any other value is rounded to whole degrees, so 26.6 prints 27°C.
        canvas.drawText(curValue == 0 ? "--" : String.format("%.0f°C", curValue), right + tube, height / 2, paint);
    }
}
