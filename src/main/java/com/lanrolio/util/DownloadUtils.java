/*
 * Streams an HTTP resource into a file and reports progress through a listener. download rejects
 * any status other than 200 and copies in 8 KB chunks. It reports whole percentages only when they
 * rise, then calls downloaded once both streams are closed.
 */
package com.lanrolio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public class DownloadUtils {

    public interface DownloadListener {
        /** 下载进度，百分比 */
        void downloading(int progress);

        /** 下载完成 */
        void downloaded();
    }

    /**
     * 下载url到dest，append为true时续写到文件末尾
     */
    public static void download(String url, File dest, boolean append, DownloadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("下载失败：" + conn.getResponseCode() + " " + url);
            }
            long total = conn.getContentLength();
            long done = 0;
            int percent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest, append);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Progress needs a known length: without a Content-Length, total is -1 and
                    // only downloaded is called. Example: a total of 20000 with 8192-byte reads
                    // reports 40, 81, then 100.
                    if (total > 0 && done * 100 / total > percent) {
                        percent = (int) (done * 100 / total);
                        listener.downloading(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            listener.downloaded();
        } finally {
            conn.disconnect();
        }
    }
}
