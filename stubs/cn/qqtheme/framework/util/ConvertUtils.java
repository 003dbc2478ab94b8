// Stand-in for AndroidPicker (cn.qqtheme.framework), which no registry serves: the members this app calls.
package cn.qqtheme.framework.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConvertUtils {
    /** The stream's bytes as UTF-8 text; the stream is read to its end and closed. */
    public static String toString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        try (InputStream in = is) {
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
        return out.toString("UTF-8");
    }
}
