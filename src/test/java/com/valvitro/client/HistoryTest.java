/*
 * Robolectric tests of the start screen's history list. Each test starts MainActivity and adds
 * rows by searching and scanning through the AppStart helpers. It then checks the rows shown,
 * tapping a row, the long-press menu, and what a fresh ProductReaderDbHelper reads back from disk.
 * The TestProductServer rule answers product and image requests and counts them per path.
 * visitProductScreen takes the start screen through stop and restart around each product screen,
 * so its resume code runs as it would after Back.
 */
package com.valvitro.client;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvitro.model.Product;
import com.valvitro.model.ProductReaderDbHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The history list on the start screen, and its database. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The rule gives every test its own server, so request counts start fresh in each test.
     */
    @Rule
    public TestProductServer server = new TestProductServer();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    @Before
    public void start() {
        // setup runs create, start and resume, so the list and the instruction views exist before
        // each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = (ListView) main.findViewById(android.R.id.list);
    }

    /** The product screen opened from the start screen, then Back. */
    private void visitProductScreen() {
        // The start screen is stopped before the product screen opens and restarted after it
        // finishes. Without this, the history changes would not pass through the start screen's
        // resume path.
        controller.pause().stop();
        AppStart.openProductScreen(main).finish();
        controller.restart().start().resume();
    }

    private void search(String keywords) {
        AppStart.typeKeywords(main, keywords);
        visitProductScreen();
    }

    private void scan(String upc) {
        AppStart.scan(main, upc);
        visitProductScreen();
    }

    /** Long press on a row, then the menu's item: 0 Delete, 1 Edit, 2 Share. */
    private void longPressMenu(int row, int item) {
        // Idling first lets posted work finish, so the list has its child views before getChildAt
        // looks for the row.
        idleMainLooper();
        list.getChildAt(row).performLongClick();
        // The long press shows a dialog whose items are clicked by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idleMainLooper();
    }

    /** The history as a restarted app reads it from the database, one line a row. */
    private List<String> savedHistory() {
        // A second helper on the same file reads the rows from disk rather than from the app's
        // list in memory. It is closed in finally.
        ProductReaderDbHelper restarted = new ProductReaderDbHelper(main);
        try {
            return describe(restarted.getAllProducts().get(MyApplication.HISTORY_LIST));
        } finally {
            restarted.close();
        }
    }

    /**
     * Each product becomes one line of its fields joined by "|", with null shown as "null". For
     * example, a keyword row becomes "null|null|0|null|null|true|paper towels".
     */
    private static List<String> describe(List<Product> products) {
        List<String> rows = new ArrayList<>();
        for (Product p : products)
            rows.add(p.upc + "|" + p.asin + "|" + p.w_id + "|" + p.w_name + "|" + p.img_url + "|" + p.is_keyword_query + "|" + p.keyword_query);
        return rows;
    }

    private static int shownResource(View row) {
        // Gives the resource id that the row's image drawable was created from, which tells the
        // default image apart from the keyword icon.
        return shadowOf(((ImageView) row.findViewById(R.id.img_url)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyHistoryShowsInstructionsOtherwiseTheList() {
        // With an empty history, the instruction cards show and the list's title and floating
        // buttons are gone. After one search, each of these flips.
        int[] emptyViews = {R.id.instruction, R.id.instruction_buttom, R.id.card_view, R.id.card_view2};
        int[] listViews = {R.id.list_title, R.id.scan_button_float, R.id.search_button_float};
        for (int id : emptyViews)
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        for (int id : listViews)
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        search("paper towels");
        for (int id : emptyViews)
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        for (int id : listViews)
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }

    @Test
    public void rowsShowNameUpcOrKeywordsAndThePictureDownloadedOnce() {
        // Three rows in insertion order: keywords at 0, the unknown UPC at 1, and the known UPC at
        // 2.
        search("paper towels");
        scan("999999999993");
        scan(TestProductServer.UPC);
        // before the list redraws: the download starts and the default image shows
        View upcRow = list.getAdapter().getView(2, null, list);
        assertEquals("Paper Towels, 6 Rolls", AppStart.text(upcRow, R.id.w_name));
        assertEquals(TestProductServer.UPC, AppStart.text(upcRow, R.id.upc));
        assertEquals(View.GONE, upcRow.findViewById(R.id.keywords).getVisibility());
        assertEquals(R.drawable.default_image, shownResource(upcRow));
        // Idling delivers the finished download to the main thread.
        idleMainLooper();
        // The row view is passed back in as convertView and redrawn three more times. The shown
        // bitmap must be the same object as the one in the app's cache, and the server must see
        // only one request across all four draws.
        for (int i = 0; i < 3; i++) {
            upcRow = list.getAdapter().getView(2, upcRow, list);
            idleMainLooper();
        }
        String picture = server.url() + "/images/towels.png";
        assertSame(((MyApplication) main.getApplication()).getImageCache().get(picture),
                ((BitmapDrawable) ((ImageView) upcRow.findViewById(R.id.img_url)).getDrawable()).getBitmap());
        assertEquals(1, server.count("/images/towels.png"));

        View keywordRow = list.getAdapter().getView(0, null, list);
        assertEquals("paper towels", AppStart.text(keywordRow, R.id.keywords));
        assertEquals(View.GONE, keywordRow.findViewById(R.id.upc_layout).getVisibility());
        assertEquals(R.drawable.keyword_search_in_list, shownResource(keywordRow));
        View unknownRow = list.getAdapter().getView(1, null, list);
        // A UPC the server does not know shows the unknown_product_name text and keeps the default
        // image.
        assertEquals(main.getString(R.string.unknown_product_name), AppStart.text(unknownRow, R.id.w_name));
        assertEquals(R.drawable.default_image, shownResource(unknownRow));
    }

    @Test
    public void pictureThatFailsKeepsDefaultImageAndIsTriedFourTimesAtMost() {
        // The product goes straight into the history in memory, with no lookup and no database
        // row, and its image URL is one the server does not serve.
        Product product = new Product();
        product.upc = TestProductServer.UPC;
        product.img_url = server.url() + "/images/missing.png";
        AppStart.history(main).add(product);
        View row = null;
        // Eight draws lead to four requests, so later draws stop asking the server.
        for (int i = 0; i < 8; i++) {
            row = list.getAdapter().getView(0, row, list);
            idleMainLooper();
        }
        assertEquals(R.drawable.default_image, shownResource(row));
        assertEquals(4, server.count("/images/missing.png"));
    }

    @Test
    public void tappingRowReopensProductScreenByKeywordsOrUpc() {
        search("paper towels");
        scan(TestProductServer.UPC);
        idleMainLooper();
        // The keyword row opens the product screen with the KEYWORDS ordinal and the keywords. The
        // UPC row at position 1 opens it with the UPC ordinal and the UPC.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.QUERY_TYPE_ENUM.KEYWORDS.ordinal(), intent.getIntExtra(MainActivity.QUERY_TYPE, -1));
        assertEquals("paper towels", intent.getStringExtra(MainActivity.QUERY_CONTENT));
        list.performItemClick(list.getChildAt(1), 1, 1);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.QUERY_TYPE_ENUM.UPC.ordinal(), intent.getIntExtra(MainActivity.QUERY_TYPE, -1));
        assertEquals(TestProductServer.UPC, intent.getStringExtra(MainActivity.QUERY_CONTENT));
    }

    @Test
    public void historyIsSavedInOrderAndDeleteRemovesRowFromListAndDatabase() {
        search("paper towels");
        scan(TestProductServer.UPC);
        search("bath tissue");
        // Keyword rows have null UPC fields and a w_id of 0. The scanned row carries the details
        // the server answered.
        List<String> rows = describe(AppStart.history(main));
        assertEquals(Arrays.asList(
                "null|null|0|null|null|true|paper towels",
                TestProductServer.UPC + "|B00STUB001|10450114|Paper Towels, 6 Rolls|" + server.url() + "/images/towels.png|false|null",
                "null|null|0|null|null|true|bath tissue"), rows);
        assertEquals(rows, savedHistory());

        // Deleting the middle row leaves rows 0 and 2, in memory and on disk alike.
        longPressMenu(1, 0);
        assertEquals(Arrays.asList(rows.get(0), rows.get(2)), describe(AppStart.history(main)));
        assertEquals(describe(AppStart.history(main)), savedHistory());
        // After the first delete, row 0 is "paper towels", so this leaves only "bath tissue".
        longPressMenu(0, 0);
        assertEquals(Arrays.asList(rows.get(2)), savedHistory());
    }

    @Test
    public void editRenamesKeywordsOrProductNameAndCancelKeepsThem() {
        search("paper towels");
        scan(TestProductServer.UPC);
        // For each row, the text the edit box must show first, then the new text to save. The
        // keyword row edits its keywords and the UPC row edits its w_name.
        String[][] edits = {{"paper towels", "kitchen towels"}, {"Paper Towels, 6 Rolls", "Towels"}};
        for (int row = 0; row < 2; row++) {
            longPressMenu(row, 1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText edit = (EditText) dialog.findViewById(R.id.edit_description);
            assertEquals(edits[row][0], edit.getText().toString());
            // Typing and then pressing Cancel must change nothing. The final asserts see only the
            // text saved in the second pass.
            edit.setText("ignored");
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idleMainLooper();

            longPressMenu(row, 1);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.edit_description)).setText(edits[row][1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleMainLooper();
        }
        assertEquals("kitchen towels", AppStart.history(main).get(0).keyword_query);
        assertEquals("Towels", AppStart.history(main).get(1).w_name);
        // The database agrees with memory, so the keyword row was found by its old keywords.
        assertEquals(describe(AppStart.history(main)), savedHistory());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("kitchen towels", AppStart.text(row, R.id.keywords));
    }

    @Test
    public void shareSendsTitleStoreLinksAndFooter() {
        search("paper towels");
        scan(TestProductServer.UPC);
        scan("999999999993");
        String amazon = "Amazon: http://www.amazon.com/s/ref=nb_sb_noss?field-keywords=";
        // Each body has a title line, the store links and a footer. The keyword row encodes its
        // space as %20. The known product adds a Walmart link built from its w_id. The unknown UPC
        // is titled "Unknown product" and adds a UPC line.
        String[] bodies = {
                "paper towels\n" + amazon + "paper%20towels\nFound with ValviTro.\n",
                "Paper Towels, 6 Rolls\n" + amazon + TestProductServer.UPC + "\nWalmart: http://www.walmart.com/ip/10450114\nFound with ValviTro.\n",
                "Unknown product\n" + amazon + "999999999993\nUPC: 999999999993\nFound with ValviTro.\n"};
        for (int row = 0; row < 3; row++) {
            longPressMenu(row, 2);
            // Share wraps a text/plain ACTION_SEND intent in a chooser, so the send intent is read
            // from the chooser's EXTRA_INTENT.
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(bodies[row], send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
