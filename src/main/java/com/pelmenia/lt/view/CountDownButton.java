/*
 * A button that, once onStart is called, shows the remaining seconds through a format string and
 * stays unclickable while counting. When the timer ends it restores the text it had before
 * starting. The setText override keeps the shown string in a field, and count mirrors the last
 * tick.
 */
package com.pelmenia.lt.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.pelmenia.lt.R;
import com.pelmenia.lt.util.Logger;

public class CountDownButton extends AppCompatButton {
    private CountDownTimer countDownTimer;
    /**
     * This must hold one integer conversion, since setHintCount formats an int with it.
     */
    private String hintFormat="%d";//当前显示的秒数的字符格式
    private int second=3;
    private String baseText="";
    private String text;//显示的文字
    private long count =0;

    public CountDownButton(Context context) {
        this(context,null);
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        this(context,attrs,R.attr.buttonStyle);
    }

    public CountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseText = getText().toString();
    }


    private void setHintCount(int count){
        setText(String.format(hintFormat,count));
    }
//    设置数字的格式
    public void setHintText(String format){
        this.hintFormat = format;
    }

    public int getCount() {
        return (int) count;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text.toString();
        super.setText(text, type);
    }

    public void setCountdownTime(int second){
        // This is read only when onStart first builds the timer, so later calls do not change an
        // existing timer.
        this.second =second;
    }

    public void onStart(){
//        保持开始前原始字符显示
        baseText = getText().toString();
        if (countDownTimer==null){
            countDownTimer = createTimer(second);
        }
        // Cancelling before start restarts the same timer from its full duration.
        countDownTimer.cancel();
        countDownTimer.start();

    }
    private CountDownTimer createTimer(int second){
        return new CountDownTimer(1000*second,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isClickable()){
                    setClickable(false);
                }
                // The cast binds before the division, so 2950 ms left shows 2.
                int second = (int) millisUntilFinished/1000;
                setHintCount(second);
                count = second;
            }

            @Override
            public void onFinish() {
                setText(baseText);
                setClickable(true);
                Logger.logWarn("baseText:"+baseText);
            }
        };
    }
    public void onCancel(){
        if (countDownTimer!=null){
            countDownTimer.cancel();
        }
    }


}
