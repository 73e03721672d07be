package com.valvitro.model;

import java.util.List;

/**
 * One entry of a product list: a product found by its UPC, or a keyword query.
 */
public class Product {
    public String upc;
    public String asin;
    public int w_id;
    public String w_name;
    public String img_url;
    public boolean is_keyword_query;
    public String keyword_query;

    public Product() {
    }

    /**
     * Returns the product of the list with that UPC, or null.
     */
    public static Product findProductInListWithUpc(List<Product> list, String upc) {
        for (Product product : list) {
            if (upc.equals(product.upc))
                return product;
        }
        return null;
    }

    /**
     * Returns the keyword query of the list with those keywords, or null.
     */
    public static Product findProductInListWithQueryString(List<Product> list, String query_string) {
        for (Product product : list) {
            if (product.is_keyword_query && query_string.equals(product.keyword_query))
                return product;
        }
        return null;
    }
}
