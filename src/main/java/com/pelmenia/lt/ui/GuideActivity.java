/*
 * Walks the user through four full-screen guide images, each in a Simplified Chinese, Traditional
 * Chinese (Taiwan or Hong Kong) or default version chosen from the device locale. Each tap on the
 * image advances one step, and the tap after the last image opens DeviceActivity. onResume then
 * finishes this screen, so returning to it does not show the guide again.
 */
package com.pelmenia.lt.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.util.Logger;

import java.util.Locale;

public class GuideActivity extends BaseActivity {
    /**
     * Index of the image on screen, from 0 to 3.
     */
    private int step = 0;
    /**
     * Set to 1 once DeviceActivity is launched, and read in onResume.
     */
    private int guideDone = 0;
    private ImageView guideImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Locale locale;
        // API 24 added the locale list, whose first entry is the preferred locale. Older releases
        // expose a single locale field.
        if(Build.VERSION.SDK_INT >= 24){
            locale = getResources().getConfiguration().getLocales().get(0);
        }else{
            locale =  getResources().getConfiguration().locale;
        }
        Logger.logDebug("locale"+locale);
        guideImage = findViewById(R.id.iv_guide);
        // Locale.toString() gives forms such as "zh_CN" or "zh_TW_#Hant", so a prefix match also
        // covers script suffixes. Any other locale gets the default images.
        if(locale.toString().startsWith("zh_CN")){
            guideImage.setImageResource(R.drawable.jtsy);
        }else if((locale.toString().startsWith("zh_TW"))||(locale.toString().startsWith("zh_HK"))){
            guideImage.setImageResource(R.drawable.ftsy);
        }else{
            guideImage.setImageResource(R.drawable.ywsy);
        }
        guideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps 1 to 3 each show the next image and advance step. The fourth tap, made at
                // step 3, launches the device screen.
                if(step == 0){
                    if(locale.toString().startsWith("zh_CN")){
                        guideImage.setImageResource(R.drawable.jtss);
                    }else if((locale.toString().startsWith("zh_TW"))||(locale.toString().startsWith("zh_HK"))){
                        guideImage.setImageResource(R.drawable.ftss);
                    }else{
                        guideImage.setImageResource(R.drawable.ywss);
                    }
                    step++;
                }else if(step == 1){
                    if(locale.toString().startsWith("zh_CN")){
                        guideImage.setImageResource(R.drawable.jtbc);
                    }else if((locale.toString().startsWith("zh_TW"))||(locale.toString().startsWith("zh_HK"))){
                        guideImage.setImageResource(R.drawable.ftbc);
                    }else{
                        guideImage.setImageResource(R.drawable.ywbc);
                    }
                    step++;
                }else if(step == 2){
                    if(locale.toString().startsWith("zh_CN")){
                        guideImage.setImageResource(R.drawable.jtfx);
                    }else if((locale.toString().startsWith("zh_TW"))||(locale.toString().startsWith("zh_HK"))){
                        guideImage.setImageResource(R.drawable.ftfx);
                    }else{
                        guideImage.setImageResource(R.drawable.ywfx);
                    }
                    step++;
                }else{
                    guideDone = 1;
                    startActivity(new Intent(GuideActivity.this,DeviceActivity.class));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes only after the last tap has launched DeviceActivity, so coming back to this
        // activity closes it.
        if(guideDone != 0){
            finish();
        }
    }
}
