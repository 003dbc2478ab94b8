/*
 * Shows the user agreement from a bundled HTML asset in a WebView, using the Chinese page for a
 * zh_CN locale and the English page for any other.
 */
package com.pelmenia.lt.ui;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelmenia.lt.R;

import java.util.Locale;

public class TermsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        WebView webView = findViewById(R.id.wv_terms);
        Locale locale;
        // getLocales exists only from Android 7, so older versions read the single locale field.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        if (locale.toString().startsWith("zh_CN")) {
            webView.loadUrl("file:///android_asset/user_agreement_CH.html");
        }
        else {
            webView.loadUrl("file:///android_asset/user_agreement_EN.html");
        }
    }
}
