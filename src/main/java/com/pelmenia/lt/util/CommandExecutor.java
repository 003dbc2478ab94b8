package com.pelmenia.lt.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.pelmenia.lt.R;
import com.pelmenia.lt.ui.DeviceActivity;

/**
 * Asks before a battery firmware older than the battery's is written: the message is shown, and
 * OK sends message 40, which starts the upgrade; Cancel leaves the battery as it is.
 */
public class CommandExecutor {
    public static void execute(String message, final Handler handler, DeviceActivity context) {
        new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.str_tip_warning)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.str_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(40);
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }
}
