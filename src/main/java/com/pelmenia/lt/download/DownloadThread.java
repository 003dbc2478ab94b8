/*
 * Runs a file download from a URL into a given directory and file name on its own thread. It hands
 * the work to FileDownloadUtil and passes its callbacks on to the caller's DownloadListener. Start
 * it with start(), not run(), or the download begins on the calling thread.
 */
package com.pelmenia.lt.download;

import com.pelmenia.lt.ui.file.FileDownloadUtil;

import java.io.File;

public class DownloadThread extends Thread {
    private DownloadListener listener;
    private String url;
    private String dirPath;
    private String fileName;

    public DownloadThread(String url, String dirPath, String fileName, DownloadListener listener) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because no Runnable was passed to the Thread constructor.
        super.run();
        startDownload(url, dirPath, fileName);
    }

    private void startDownload(String url, String dirPath, String fileName) {
        FileDownloadUtil.get().download(url, dirPath, fileName, new FileDownloadUtil.DownloadListener() {
            @Override
            public void onSuccess(File file) {
                listener.onSuccess(file.getAbsolutePath());
            }
            @Override
            public void onProgress(int progress) {
                listener.onProgress(progress);
            }
            @Override
            public void onError(int code) {
                // The error code is dropped, so callers learn only that the download failed.
                listener.onFailure();
            }
        });
    }

    public interface DownloadListener {
        void onFailure();
        void onProgress(int currentLength);
        void onSuccess(String filePath);
    }
}
