/*
 * Draws a battery gauge whose outline, positive terminal and fill level come from a color, an
 * orientation and a power percentage read from the Battery styleable attributes. onMeasure fits
 * the drawing area to a 5:2 width-to-height ratio and stores it in width, height and leftOffset.
 * onDraw passes those fields to the horizontal or the vertical painter. setPower and setColor
 * change this shared state and call invalidate so the next onDraw repaints with it.
 */
package com.pelmenia.lt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelmenia.lt.R;

public class BatteryView extends View {
    private int mColor;
    private int leftOffset;

    /**
     * Any value other than 0 selects the vertical painter in onDraw.
     */
    private int orientation;//0横向
    private int width;
    private int height;
    private int power = 100;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray options = context.obtainStyledAttributes(attrs, R.styleable.Battery);
        // The indices follow the order of the Battery styleable, and each call falls back to its
        // default when the attribute is absent.
        mColor = options.getColor(0, 5553089);
        orientation = options.getInt(1, 0);
        power = options.getInt(2, 100);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        if (width * 5 > height * 2) {
            width = height * 2 / 5;
        } else {
            height = width * 5 / 2;
        }

        options.recycle();
    }

    /**
     * The measured size from super is kept, but the larger side is shrunk for drawing only:
     * 300x100 gives 600 > 500, so width becomes 250, and 100x100 gives height 40. leftOffset is
     * set only in the first branch.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        if (width * 2 > height * 5) {
            leftOffset = getPaddingLeft();
            width = height * 5 / 2;
        } else {
            height = width * 2 / 5;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 0) {
            drawHorizontal(canvas);
        } else {
            drawVertical(canvas);
        }
    }

    private void drawHorizontal(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setColor(mColor);
        //  画边框
        mPaint.setStyle(Paint.Style.STROKE);
        float borderWidth;
        // The stroke is a fortieth of the width. Half of it (adjust) insets the outline so the
        // centered stroke stays inside, and the box stops one border short to leave room for the
        // terminal.
        borderWidth = width / 40f;

        float adjust = borderWidth / 2;
        mPaint.setStrokeWidth(borderWidth);
        RectF box = new RectF(adjust + leftOffset, adjust, leftOffset + width - borderWidth - adjust, height - adjust);

//        画边框颜色
        mPaint.setColor(mColor);
        canvas.drawRect(box, mPaint);

//      画底部填充色
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        // The inner width is scaled by power: width 200 gives border 5, and at power 50 that is
        // 190 * 50 / 100 = 95, drawn 3 px inside the outline.
        float progressWidth = (width - 2 * borderWidth) * power / 100;
        RectF box2 = new RectF(borderWidth + leftOffset + 3, borderWidth + 3, progressWidth + leftOffset - 3, height - borderWidth - 3);
        mPaint.setColor(mColor);
        canvas.drawRect(box2, mPaint);
//        画正极
        float positiveWidth = borderWidth;
        // The terminal fills the last borderWidth of the width, between 30% and 70% of the height.
        RectF box3 = new RectF(width + leftOffset - positiveWidth, height * 0.3f, leftOffset + width, height * 0.7f);
        mPaint.setColor(mColor);
        canvas.drawRect(box3, mPaint);

    }

    private void drawVertical(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setColor(mColor);
        //  画边框
        mPaint.setStyle(Paint.Style.STROKE);
        float borderHeight;

        borderHeight = height / 40f;

        float adjust = borderHeight / 2;
        mPaint.setStrokeWidth(borderHeight);
        int topHeight = (int) (0.5f + borderHeight);
        RectF box = new RectF(adjust, adjust + topHeight, width - adjust, height - adjust);
//        画边框颜色
        mPaint.setColor(Color.GREEN);
        canvas.drawRect(box, mPaint);

//      画底部填充色
        mPaint.setStrokeWidth(0);
        // This is the empty part measured from the top, so the fill grows upward from the bottom,
        // and power 100 gives 0 and a full body.
        float progressHeight = (height - topHeight - borderHeight) * (100 - power) / 100;
        RectF box2 = new RectF(borderHeight, borderHeight + topHeight + progressHeight, width - borderHeight, height - borderHeight);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.YELLOW);
        canvas.drawRect(box2, mPaint);

//        画正极
        RectF box3 = new RectF(width / 4f, 0, width * .75f, topHeight);
        mPaint.setColor(Color.BLACK);
        canvas.drawRect(box3, mPaint);
    }

    public void setPower(int power) {
        this.power = power;
        // Only negatives are replaced, by 100, and values above 100 pass through unchanged.
        if(this.power<0){
            this.power = 100;
        }
        invalidate();
    }

    public void setColor(int powerColor) {
        this.mColor = powerColor;
        invalidate();
    }

    public int getPower() {
        return power;
    }
}
