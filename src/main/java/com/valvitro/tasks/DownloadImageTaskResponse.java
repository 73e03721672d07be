package com.valvitro.tasks;

import android.graphics.Bitmap;

/**
 * A downloaded picture with its URL. mBitmap is null when the download failed.
 */
public class DownloadImageTaskResponse {
    public String mUrl;
    public Bitmap mBitmap;
}
