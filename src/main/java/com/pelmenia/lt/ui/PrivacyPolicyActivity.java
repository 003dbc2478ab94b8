/*
 * Shows the privacy policy from a bundled HTML page in a WebView on the terms layout, choosing the
 * Chinese page only when the first locale is zh_CN.
 */
package com.pelmenia.lt.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelmenia.lt.R;

/**
 * The privacy policy, shown as TermsActivity shows the user agreement.
 */
public class PrivacyPolicyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        WebView webView = findViewById(R.id.wv_terms);
        // Only the first locale's string form is compared, so zh_TW, plain zh or any other
        // language gets the English page.
        if (getResources().getConfiguration().getLocales().get(0).toString().startsWith("zh_CN")) {
            webView.loadUrl("file:///android_asset/privacy_policy_CH.html");
        } else {
            webView.loadUrl("file:///android_asset/privacy_policy_EN.html");
        }
    }
}
