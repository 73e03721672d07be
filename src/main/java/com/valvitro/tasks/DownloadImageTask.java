/*
 * Fetches one image off the main thread and delivers it to a fragment. doInBackground opens the
 * URL and decodes a Bitmap into a response. onPostExecute then runs on the main thread and calls
 * onLoadImage on the fragment.
 */
package com.valvitro.tasks;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one picture and hands it to the fragment, which implements LoadImage.
 */
public class DownloadImageTask extends AsyncTask<String, Void, DownloadImageTaskResponse> {
    public interface LoadImage {
        void onLoadImage(DownloadImageTaskResponse response);
    }

    /**
     * The fragment must implement LoadImage, or the cast in onPostExecute throws
     * ClassCastException.
     */
    private Fragment fragment_;

    public DownloadImageTask(Fragment fragment) {
        fragment_ = fragment;
    }

    @Override
    protected DownloadImageTaskResponse doInBackground(String... urls) {
        DownloadImageTaskResponse response = new DownloadImageTaskResponse();
        // The URL is set before the download, so a failed response still says which image it was
        // for.
        response.mUrl = urls[0];
        try (InputStream in = new URL(urls[0]).openStream()) {
            response.mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w("DownloadImageTask", "no picture at " + urls[0], e);
        }
        return response;
    }

    @Override
    protected void onPostExecute(DownloadImageTaskResponse response) {
        ((LoadImage) fragment_).onLoadImage(response);
    }
}
