/*
 * Loads one image off the UI thread. doInBackground downloads and decodes urls[0], and
 * onPostExecute sets the result on the ImageView on the UI thread. A status other than 200, an I/O
 * error or undecodable bytes give null, and then the view keeps its current image.
 */
package com.bravitor.account.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the image at the URL given to execute() and shows it in the ImageView.
 */
public class LoadImagesTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public LoadImagesTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) {
                Log.e("hz", "image " + urls[0] + " HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            // decodeStream returns null when the bytes are not an image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            Log.e("hz", "image " + urls[0] + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
