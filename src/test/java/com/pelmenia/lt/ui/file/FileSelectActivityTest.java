/*
 * Makes a folder and three files under Download/WeiXin in external storage, then opens
 * FileSelectActivity with type bin. The list must show the folder first and then only the .bin
 * files, with B.bin ahead of a.bin, as a case-sensitive name order puts uppercase first. Clicking
 * a file must return that file's path.
 */
package com.pelmenia.lt.ui.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.pelmenia.lt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {
    @Test
    public void listsFoldersFirstKeepsTheTypeAndReturnsTheChosenPath() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/WeiXin");
        new File(dir, "zeta").mkdirs();
        for (String name : new String[]{"a.bin", "B.bin", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        Activity activity = Robolectric.buildActivity(FileSelectActivity.class,
                new Intent().putExtra("type", "bin")).setup().get();
        ListView list = activity.findViewById(R.id.lv_file);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        assertEquals("[zeta, B.bin, a.bin]", names.toString());
        // Position 2 is a.bin (zeta is 0 and B.bin is 1); clicking it must finish with RESULT_OK
        // and its absolute path in the path extra.
        list.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(dir, "a.bin").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
    }
}
