/*
 * Builds a dialog in its own style from an inflated layout. Callers change the tip text with
 * setTips, while show and hide do nothing beyond Dialog's own behaviour.
 */
package com.pelmenia.lt.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmenia.lt.R;

/**
 * Waiting dialog that shows an optional tip text; its button stays hidden.
 */
public class WaitingDialog extends Dialog {

    /**
     * initView runs in the constructor, so tipsView is ready before any setTips call.
     */
    public WaitingDialog(Context context) {
        super(context, R.style.WaitingDialogStyle);
        initView();
    }

    private Button waitingButton;
    private TextView tipsView;
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_dialog_waiting, null);
        tipsView = view.findViewById(R.id.waiting_tips);
        waitingButton = view.findViewById(R.id.bt_waiting);
        waitingButton.setVisibility(View.GONE);
        WaitingDialog.super.setContentView(view);
    }

    /**
     * Null or empty tips leave the text already shown unchanged.
     */
    public void setTips(String tips) {
        if (!TextUtils.isEmpty(tips)) {
            tipsView.setText(tips);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        super.hide();
    }
}
