/*
 * Draws BatteryView and ThermometerView onto a canvas that records their rectangles and text, then
 * checks fill geometry and labels. The draw helper measures the view at an exact size, lays it out
 * from the origin and draws it once, so each call returns a fresh record.
 */
package com.pelmenia.lt.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /** Keeps what a view draws. */
    public static class RecordingCanvas extends Canvas {
        public final List<RectF> rects = new ArrayList<>();
        public final List<String> texts = new ArrayList<>();

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // The rect is copied so that a view reusing one RectF between draws cannot change what
            // was already recorded.
            rects.add(new RectF(rect));
        }

        /**
         * Both drawRect overloads are recorded, so rects sees a rectangle whichever form the view
         * calls; other drawing calls are not recorded, and that decides which index each test
         * reads.
         */
        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            rects.add(new RectF(left, top, right, bottom));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    private static RecordingCanvas draw(View view, int width, int height) {
        // EXACTLY specs make the view take the given size whatever size it would measure for
        // itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void batteryFillFollowsThePower() {
        BatteryView battery = new BatteryView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        battery.setPower(50);
        // 200 x 80: border 5, fill (200 - 10) * 50% = 95 wide, from 8 to 92
        RectF fill = draw(battery, 200, 80).rects.get(1);
        assertEquals(8f, fill.left, 0.01);
        assertEquals(92f, fill.right, 0.01);
        // A negative power is stored as 100, so the fill draws full width and ends at 187.
        battery.setPower(-1);
        assertEquals(100, battery.getPower());
        assertEquals(187f, draw(battery, 200, 80).rects.get(1).right, 0.01);
    }

    @Test
    public void thermometerWritesTheTemperatureOrDashesWhenUnknown() {
        ThermometerView thermometer = new ThermometerView(RuntimeEnvironment.getApplication(), null);
        // Before any value is set, the thermometer writes only the dashes.
        assertEquals("[--]", draw(thermometer, 80, 200).texts.toString());
        thermometer.setCurValue(31);
        RecordingCanvas canvas = draw(thermometer, 80, 200);
        assertEquals("[31°C]", canvas.texts.toString());
        // rects.get(0) is taken as the tube and rects.get(1) as the column, and the ratio of their
        // heights is the fill fraction.
        RectF column = canvas.rects.get(1);
        // 31 degrees on the -20..80 scale fills 51% of the tube
        assertEquals(0.51f, (column.bottom - column.top) / (canvas.rects.get(0).bottom - canvas.rects.get(0).top), 0.01);
    }
}
