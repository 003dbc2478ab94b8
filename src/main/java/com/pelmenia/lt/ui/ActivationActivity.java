/*
 * Shows the app's device ID so the user can share it and copy it to the clipboard. It also imports
 * a key file picked through FileSelectActivity into the app's files directory, where
 * BaseActivity.loadAuthority looks for a file named after that ID.
 */
package com.pelmenia.lt.ui;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.ui.file.FileSelectActivity;
import com.pelmenia.lt.ui.file.StorageUtil;

import java.io.File;

public class ActivationActivity extends BaseActivity {
    /**
     * Path returned by the file picker for the most recent import.
     */
    private String filePath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        initViews();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Acme");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        invalidateOptionsMenu();
    }

    private void initViews(){
        final TextView iccid = findViewById(R.id.tv_iccid);
        // getAppDeviceId reuses the stored ID or derives and saves a new one. A null result leaves
        // the layout's default text in place.
        String deviceId = getAppDeviceId();
        if (deviceId != null) {
            iccid.setText(deviceId);
        }

        Button copy = findViewById(R.id.bt_copy_iccid);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a 32-character ID counts as valid. Anything else shows an error toast, and
                // nothing is shared or copied.
                if(iccid.getText().toString().length() != 32){
                    showToast("ID异常请稍后再试！");
                    return;
                }
                // The ID is offered through a share chooser and also put on the clipboard, so the
                // copy happens even if sharing is cancelled. onActivityResult ignores the
                // chooser's request code 200.
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareintent.putExtra(Intent.EXTRA_TEXT, iccid.getText().toString());
                shareintent.setType("text/plain");
                //设置分享列表的标题，并且每次都显示分享列表
                startActivityForResult(Intent.createChooser(shareintent, "分享到"), 200);

                //获取系统剪切板
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                //创建剪切数据对象
                ClipData clipData = ClipData.newPlainText("text", iccid.getText().toString());
                //放入剪切板
                clipboard.setPrimaryClip(clipData);
                showToast("ID复制成功！");
            }
        });

        Button input = findViewById(R.id.bt_action_app);
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the file picker with type "2" (String.valueOf(0x02)), and its result comes
                // back with request code 1.
                startActivityForResult(new Intent(ActivationActivity.this,FileSelectActivity.class).putExtra("type",String.valueOf(0x02)),1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored. On RESULT_OK the picker is expected to return the
        // chosen file in the "path" extra.
        if(resultCode != RESULT_OK){
            return;
        }
        if(requestCode == 1){
            filePath = data.getStringExtra("path");
            Logger.logDebug(filePath);
            File file = new File(filePath);
            // A key file is copied into the app files dir under its own name, as a downloaded one.
            if (file.getName().endsWith(".key")) {
                StorageUtil.copyFile(filePath, getFilesDir().getAbsolutePath() + File.separator + file.getName());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The connection-state item is consumed without doing anything, and the home arrow
            // closes this screen.
            case R.id.menu_connect_state:
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
