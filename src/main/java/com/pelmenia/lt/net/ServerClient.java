package com.pelmenia.lt.net;

import com.pelmenia.lt.util.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * The FTP link to the app's server, where licence files and account lists are uploaded. connect
 * logs in on a thread of its own; the transfers run on the caller's worker thread and report false
 * while no login has succeeded.
 */
public class ServerClient {
    private static ServerClient instance;
    private final FTPClient ftp = new FTPClient();
    private boolean connected = false;

    public static synchronized ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    public void connect(final String host, final int port, final String user, final String password) {
        new Thread() {
            @Override
            public void run() {
                synchronized (ftp) {
                    try {
                        ftp.connect(host, port);
                        connected = ftp.login(user, password);
                        ftp.enterLocalPassiveMode();
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    } catch (IOException e) {
                        Logger.logDebug("ftp connect failed: " + e);
                        connected = false;
                    }
                }
            }
        }.start();
    }

    public boolean uploadFile(String dir, String fileName, InputStream input) {
        synchronized (ftp) {
            try {
                return connected && ftp.storeFile(dir + "/" + fileName, input);
            } catch (IOException e) {
                Logger.logDebug("ftp upload failed: " + e);
                return false;
            }
        }
    }

    public boolean deleteFile(String dir, String fileName) {
        synchronized (ftp) {
            try {
                return connected && ftp.deleteFile(dir + "/" + fileName);
            } catch (IOException e) {
                Logger.logDebug("ftp delete failed: " + e);
                return false;
            }
        }
    }
}
