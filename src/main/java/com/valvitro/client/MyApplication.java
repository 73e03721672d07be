/*
 * Holds state shared by the activities: the product lists loaded from the database at start, an
 * image cache, and the image retrieval status for each keyword. After onCreate, the lists always
 * contain a history list, which MainActivity and ProductActivity read directly. Status updates are
 * synchronized on the application object. A keyword's entry is created by
 * updateRetrievalStatusStartLoading, which must run before updateRetrievalStatusAfterLoaded is
 * called for that keyword.
 */
package com.valvitro.client;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.valvitro.model.Product;
import com.valvitro.model.ProductReaderDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {
    public static String HISTORY_LIST = "history_list";
    /* after a specific retrieval is done, call updateRetrievalStatusAfterLoaded() to update all relevant data ( done/retry/etc ) */

    /* one keyword for one product image retrieval, so the class RetrievalStatus is defined per-keyword */
    public class RetrievalStatus {
        public boolean retrieval_in_process_  = false;
        /**
         * Counts started attempts, not failures: each start adds one.
         */
        public int retry_ = 0;
        public boolean done_ = false;
    }

    private HashMap<String, Bitmap> image_cache_;
    private Map<String, RetrievalStatus> retrievalStatusMap_;
    private Map<String, List<Product> > lists_;
    private ProductReaderDbHelper dbHelper_;

    public Map<String, List<Product> > getLists() { return lists_; }

    public ProductReaderDbHelper getDbHelper() { return dbHelper_; }

    public synchronized HashMap<String,Bitmap> getImageCache() { return image_cache_; }

    public synchronized Map<String, RetrievalStatus> getRetrievalStatusMap() { return retrievalStatusMap_; }

    /**
     * With retry true, the keyword only leaves the in-process state and can be started again; with
     * false it is also marked done. Example: a start followed by a load with retry true leaves
     * retry_ at 1 and done_ false, and a second start raises retry_ to 2.
     */
    public synchronized void updateRetrievalStatusAfterLoaded(String keyword, boolean retry) {
        retrievalStatusMap_.get(keyword).retrieval_in_process_ = false;
        if (retry)
            return;
        retrievalStatusMap_.get(keyword).done_ = true;
    }

    public synchronized void updateRetrievalStatusStartLoading(String keyword) {
        if (retrievalStatusMap_.get(keyword) == null)
            retrievalStatusMap_.put(keyword, new RetrievalStatus());
        retrievalStatusMap_.get(keyword).retrieval_in_process_ = true;
        retrievalStatusMap_.get(keyword).retry_++;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper_ = new ProductReaderDbHelper(this);

        // read the database and find all the lists
        lists_ = dbHelper_.getAllProducts();
        // Creates an empty history list when the database returns none, so callers can fetch it
        // without a null check.
        if (!lists_.containsKey(HISTORY_LIST)) {
            List<Product> list = new ArrayList<Product>();
            lists_.put( HISTORY_LIST, list );
        }
        image_cache_ = new HashMap<String,Bitmap>();
        retrievalStatusMap_ = new HashMap<String, RetrievalStatus>();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
