/*
 * Runs the download as an AsyncTask. doInBackground works on a background thread and returns one
 * of three result codes, and publishProgress sends percentages to onProgressUpdate. onPostExecute
 * turns the code into exactly one listener call on the UI thread. The file field is set in
 * doInBackground and read in onPostExecute; it stays null only on the missing-folder path, which
 * ends in onFailed and never reads it.
 */
package com.bravitor.account.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.bravitor.account.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update APK at the URL given to execute() into getExternalFilesDir("download"),
 * reporting progress (percent), success or failure; when that APK is already there complete it
 * reports onCanceled without downloading.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int CANCELED = 2;

    private final Context context;
    private final DownloadListener listener;
    private File file;

    public DownloadTask(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            Log.e("hz", "no download folder");
            return FAILED;
        }
        dir.mkdirs();
        // The name is the URL's last path segment. A URL ending in /game.apk saves game.apk, and
        // any name not ending in .apk falls back to update.apk.
        String name = Uri.parse(urls[0]).getLastPathSegment();
        if (name == null || !name.endsWith(".apk")) {
            name = "update.apk";
        }
        file = new File(dir, name);
        // Bytes go to a .part file first, so an interrupted download never leaves a partial file
        // under the final name.
        File part = new File(dir, name + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) {
                Log.e("hz", "download HTTP " + conn.getResponseCode());
                return FAILED;
            }
            long length = conn.getContentLength();
            // Equal size is taken to mean the same file. With a Content-Length of 5000000 and a
            // 5000000-byte file already present, nothing is fetched. An unknown length (-1) always
            // downloads.
            if (length > 0 && file.exists() && file.length() == length) {
                return CANCELED;
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            byte[] chunk = new byte[8192];
            long total = 0;
            int lastPercent = -1;
            int n;
            try {
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                    total += n;
                    if (length > 0) {
                        // total is a long, so total * 100 cannot overflow; 2500000 of 5000000
                        // gives 50. Only changed values are published, so there are at most 101
                        // updates.
                        int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // When the length is unknown this check is skipped, and whatever arrived is kept.
            if (length > 0 && total != length) {
                Log.e("hz", "download incomplete: " + total + " of " + length);
                part.delete();
                return FAILED;
            }
            // The old file is removed first because renameTo onto an existing file depends on the
            // platform.
            file.delete();
            if (!part.renameTo(file)) {
                Log.e("hz", "cannot rename " + part);
                return FAILED;
            }
            return SUCCESS;
        } catch (IOException e) {
            Log.e("hz", "download failed: " + e);
            // If the .part file was never created, delete just returns false.
            part.delete();
            return FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == SUCCESS) {
            listener.onSuccess(Uri.fromFile(file));
        } else if (result == CANCELED) {
            listener.onCanceled(Uri.fromFile(file));
        } else {
            listener.onFailed();
        }
    }
}
