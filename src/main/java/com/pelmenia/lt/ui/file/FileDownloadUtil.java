/*
 * Downloads a URL into a file asynchronously with OkHttp and reports back through
 * DownloadListener. download enqueues the request. On a response it makes the target directory and
 * streams the body into dirPath/fileName in 2048-byte chunks, calling onProgress after each chunk.
 * It then calls onSuccess, or calls onError with WEB_ERROR or WEB_NOT_FIND_FILE. get() hands out
 * one shared instance, while the public constructor builds separate instances, each with its own
 * client.
 */
package com.pelmenia.lt.ui.file;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.pelmenia.lt.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloadUtil {

    /**
     * Codes passed to DownloadListener.onError: WEB_ERROR for request failures and error statuses,
     * WEB_NOT_FIND_FILE when the server has no such file (404) or the target file cannot be opened.
     */
    public static final int WEB_ERROR = 1;
    public static final int WEB_NOT_FIND_FILE = 2;
    /**
     * Shared instance returned by get(), created on its first call.
     */
    private static FileDownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;

    public static FileDownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new FileDownloadUtil();
        }
        return downloadUtil;
    }

    public FileDownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * @param url      下载连接
     * @param dirPath  储存下载文件的SDCard目录
     * @param listener 下载监听
     */
    public void download(final String url, final String dirPath, final String fileName, final DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the outcome arrives later in onFailure or onResponse, on the
        // thread OkHttp uses for enqueued calls.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // 下載失敗
                Logger.logDebug("file download IO异常");
                // No response was received, so the target file and directory are not touched.
                listener.onError(WEB_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Logger.logDebug("file download 成功");
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 儲存下載文件目錄
                File savePath = new File(dirPath);
                if (!savePath.exists()) {
                    savePath.mkdirs();
                }
                File file = new File(savePath, fileName);
                try {
                    // An error status leaves any earlier copy of the file as it was.
                    if (!response.isSuccessful()) {
                        listener.onError(response.code() == 404 ? WEB_NOT_FIND_FILE : WEB_ERROR);
                        return;
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // Opening without append truncates any earlier file of the same name; if it
                    // cannot be opened, the FileNotFoundException below maps to WEB_NOT_FIND_FILE.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len; 
                        // The division is done in float before the cast, e.g. total 4096 gives 50
                        // after the first 2048-byte chunk and 100 after the second.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        listener.onProgress(progress);
                    }
                    // The output stream is still open when onSuccess runs; both streams are closed
                    // only in the finally block afterwards.
                    fos.flush();
                    // 下载完成
                    listener.onSuccess(file);

                } catch (FileNotFoundException e) {
                    listener.onError(WEB_NOT_FIND_FILE);
                    Logger.logDebug("file download 文件为找到");
                } catch (IOException e) {
                    // a transfer cut short leaves no partial file
                    file.delete();
                    listener.onError(WEB_ERROR);
                } finally {
                    // Both streams are closed whatever the outcome; an error while closing is only
                    // logged and is not passed to the listener.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.logDebug("file download IO异常");
                    }
                }
            }
        });
    }


    /**
     * A successful download gives zero or more onProgress calls followed by onSuccess; a failed
     * one ends with onError, possibly after some onProgress calls.
     */
    public interface DownloadListener {
        void onSuccess(File file);

        void onProgress(int progress);

        void onError(int code);
    }
}
