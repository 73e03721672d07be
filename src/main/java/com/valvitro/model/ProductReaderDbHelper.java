/*
 * Keeps every product list in one SQLite table, where each row is one product tagged with the name
 * of its list. getAllProducts reads all rows in insertion order and groups them into lists by
 * name. addProduct appends a row. deleteProduct and updateProductName find their rows through
 * keywordRow or upcRow, chosen by the product's is_keyword_query flag. SQLiteOpenHelper opens the
 * database file on the first getReadableDatabase or getWritableDatabase call and runs onCreate
 * only when the file is new.
 */
package com.valvitro.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the product lists: one table whose rows are products, each with the name of its list.
 * A keyword row is found by its keywords, a UPC row by its UPC.
 */
public class ProductReaderDbHelper extends SQLiteOpenHelper {
    /**
     * The helper compares this number with the one stored in an existing file and calls onUpgrade
     * when this one is higher.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ProductReader.db";

    private static final String TABLE = "product";
    /**
     * These column names are shared by the CREATE statement, the reads, the writes and both
     * selections, so a renamed constant no longer matches tables already on a device.
     */
    private static final String LIST_NAME = "list_name";
    private static final String UPC = "upc";
    private static final String ASIN = "asin";
    private static final String W_ID = "w_id";
    private static final String W_NAME = "w_name";
    private static final String IMG_URL = "img_url";
    private static final String IS_KEYWORD_QUERY = "is_keyword_query";
    private static final String KEYWORD_QUERY = "keyword_query";

    public ProductReaderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id AUTOINCREMENT gives each row a rising id, and getAllProducts sorts on it to keep
        // insertion order. Only list_name is NOT NULL, so a row with a null list is rejected. The
        // flag is stored as an INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LIST_NAME + " TEXT NOT NULL, " + UPC + " TEXT, " + ASIN + " TEXT, " + W_ID + " INTEGER, "
                + W_NAME + " TEXT, " + IMG_URL + " TEXT, " + IS_KEYWORD_QUERY + " INTEGER, " + KEYWORD_QUERY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every list by its name, each in the order its products were added.
     */
    public Map<String, List<Product>> getAllProducts() {
        // A HashMap keeps no order between lists, only within each list. A list with no rows has
        // no key, so get returns null for it.
        Map<String, List<Product>> lists = new HashMap<String, List<Product>>();
        // Sorting by _id returns rows in the order addProduct inserted them.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                Product p = new Product();
                p.upc = c.getString(c.getColumnIndexOrThrow(UPC));
                p.asin = c.getString(c.getColumnIndexOrThrow(ASIN));
                p.w_id = c.getInt(c.getColumnIndexOrThrow(W_ID));
                p.w_name = c.getString(c.getColumnIndexOrThrow(W_NAME));
                p.img_url = c.getString(c.getColumnIndexOrThrow(IMG_URL));
                // Any nonzero value reads as true, which matches the 1 and 0 that addProduct
                // writes.
                p.is_keyword_query = c.getInt(c.getColumnIndexOrThrow(IS_KEYWORD_QUERY)) != 0;
                p.keyword_query = c.getString(c.getColumnIndexOrThrow(KEYWORD_QUERY));
                String list = c.getString(c.getColumnIndexOrThrow(LIST_NAME));
                // The first row of a list name creates that list, and later rows append to it.
                if (!lists.containsKey(list))
                    lists.put(list, new ArrayList<Product>());
                lists.get(list).add(p);
            }
        } finally {
            // The cursor is closed even when a column lookup throws.
            c.close();
        }
        return lists;
    }

    /**
     * Nothing checks for duplicates, so adding the same product twice stores two rows.
     */
    public void addProduct(Product product, String list) {
        ContentValues values = new ContentValues();
        values.put(LIST_NAME, list);
        values.put(UPC, product.upc);
        values.put(ASIN, product.asin);
        values.put(W_ID, product.w_id);
        values.put(W_NAME, product.w_name);
        values.put(IMG_URL, product.img_url);
        // Stored as 1 or 0 because keywordRow and upcRow test for exactly those values.
        values.put(IS_KEYWORD_QUERY, product.is_keyword_query ? 1 : 0);
        values.put(KEYWORD_QUERY, product.keyword_query);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The delete removes every matching row in that list. For example, two rows for "paper towels"
     * in one list both go.
     */
    public void deleteProduct(Product product, String list) {
        if (product.is_keyword_query)
            getWritableDatabase().delete(TABLE, keywordRow(), new String[]{list, product.keyword_query});
        else
            getWritableDatabase().delete(TABLE, upcRow(), new String[]{list, product.upc});
    }

    /**
     * Stores a keyword row's new keywords, the row found by old_name, or a UPC row's new w_name.
     */
    public void updateProductName(Product product, String list, String old_name) {
        // Only the renamed column is put in the values, so the other columns of the row keep their
        // values.
        ContentValues values = new ContentValues();
        if (product.is_keyword_query) {
            values.put(KEYWORD_QUERY, product.keyword_query);
            // The keywords are themselves the row's key. The product already holds the new text,
            // so the row is found by old_name. For example, renaming "paper towels" to "kitchen
            // towels" matches the row that still reads "paper towels".
            getWritableDatabase().update(TABLE, values, keywordRow(), new String[]{list, old_name});
        } else {
            values.put(W_NAME, product.w_name);
            // A UPC row is found by its UPC, which a rename does not change, so old_name is not
            // used here.
            getWritableDatabase().update(TABLE, values, upcRow(), new String[]{list, product.upc});
        }
    }

    /**
     * The ? placeholders are filled in order by the caller's arguments: first the list name, then
     * the keywords. The values are bound, not spliced into the SQL text.
     */
    private static String keywordRow() {
        return LIST_NAME + " = ? AND " + IS_KEYWORD_QUERY + " = 1 AND " + KEYWORD_QUERY + " = ?";
    }

    private static String upcRow() {
        return LIST_NAME + " = ? AND " + IS_KEYWORD_QUERY + " = 0 AND " + UPC + " = ?";
    }
}
