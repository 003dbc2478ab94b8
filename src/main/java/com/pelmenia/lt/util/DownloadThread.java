/*
 * A Thread that, once started, runs one FileDownloadUtil download with the URL, directory, file
 * name and listener given to its constructor, so the download call runs on this thread rather than
 * the caller's.
 */
package com.pelmenia.lt.util;

import com.pelmenia.lt.ui.file.FileDownloadUtil;

public class DownloadThread extends Thread {
	String url;
	String dir;
	String fileName;

    FileDownloadUtil.DownloadListener listener;

    @Override
    public void run() {
        super.run();
		FileDownloadUtil.get().download(url, dir, fileName, listener);
    }

    public DownloadThread(String url, String dir, String fileName, FileDownloadUtil.DownloadListener listener) {
        this.url = url;
		this.dir = dir;
		this.fileName = fileName;
        this.listener = listener;
    }

}
