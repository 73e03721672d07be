package com.valvitro.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.valvitro.model.Product;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Looks a UPC up on the product server. Parameters: the UPC, the mode and one unused string. The
 * mode "" looks the UPC up, and a UPC that the server does not know gives a product with the UPC
 * alone. Any other mode looks nothing up and hands on null.
 */
public class LoadProductTask extends AsyncTask<String, Void, Product> {
    public interface LoadProduct {
        void onLoadProduct(Product result);
    }

    /** The product server; GET PRODUCT_SERVER_URL/products/UPC answers one product as JSON. */
    public static String PRODUCT_SERVER_URL = "http://localhost:8080";

    private LoadProduct listener_;

    public LoadProductTask(LoadProduct listener) {
        listener_ = listener;
    }

    @Override
    protected Product doInBackground(String... params) {
        if (!params[1].isEmpty())
            return null;
        Product product = new Product();
        product.upc = params[0];
        try (InputStream in = new URL(PRODUCT_SERVER_URL + "/products/" + URLEncoder.encode(params[0], "UTF-8")).openStream()) {
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            product.asin = json.optString("asin");
            product.w_id = json.optInt("w_id");
            product.w_name = json.optString("w_name");
            product.img_url = json.optString("img_url");
        } catch (Exception e) {
            // unknown UPC or no server: the product keeps its UPC alone
            Log.w("LoadProductTask", "no product for " + params[0], e);
        }
        return product;
    }

    @Override
    protected void onPostExecute(Product result) {
        listener_.onLoadProduct(result);
    }
}
