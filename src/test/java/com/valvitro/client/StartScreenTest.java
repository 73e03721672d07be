/*
 * Drives MainActivity through the AppStart helpers and judges each outcome from Robolectric
 * shadows: the next started intent, the latest toast, the latest alert dialog and the
 * "ValviTroSetting" preferences. Keyword searches are checked by the store URLs that they produce
 * and by the search history. Scans are checked by whether a warning shows and whether a UPC
 * product screen opens. JUnit runs the server rule's setup before start(), so each test gets a
 * fresh server and a freshly resumed activity.
 */
package com.valvitro.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Keyword searches and scans from the start screen, and the UPC warnings. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Rule
    public TestProductServer server = new TestProductServer();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so it can take input and
        // activity results at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** The scanned code that the next product screen is for, or null when none opens. */
    private String openedUpc() {
        // getNextStartedActivity removes the intent it returns, so each call sees only screens
        // opened since the previous call.
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null)
            return null;
        // Any screen reaching this helper must be a UPC query; a keyword intent fails the test
        // instead of having its text returned.
        assertEquals(MainActivity.QUERY_TYPE_ENUM.UPC.ordinal(), intent.getIntExtra(MainActivity.QUERY_TYPE, -1));
        return intent.getStringExtra(MainActivity.QUERY_CONTENT);
    }

    /** The warning that the scan shows, or null. */
    private AlertDialog scanWarning(String upc) {
        AppStart.scan(main, upc);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog from an earlier scan in the same test stays the latest one after it closes, so
        // only a showing dialog counts as this scan's warning.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void inlineKeywordSearchOpensFiveStoreSearches() {
        // An empty keyword gives a toast and opens no screen.
        AppStart.typeKeywords(main, "");
        assertEquals("Enter the Data", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        AppStart.typeKeywords(main, "paper towels");
        ProductActivity product = AppStart.openProductScreen(main);
        // Spaces become %20 in the first three URLs and + in the last two, so each store gets its
        // own encoding of the same keywords.
        assertEquals(Arrays.asList(
                "https://www.amazon.com/s/ref=nb_sb_noss?field-keywords=paper%20towels&tag=YOUR_ASSOCIATE_TAG",
                "https://www.walmart.com/search/?query=paper%20towels",
                "https://www.target.com/s/paper%20towels",
                "https://www.costco.com/CatalogSearch?dept=All&keyword=paper+towels",
                "https://www.walgreens.com/search/results.jsp?Ntt=paper+towels"), AppStart.tabUrls(product));
        assertEquals("paper towels", AppStart.history(main).get(0).keyword_query);
        // Keyword searches never reach the product server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void searchButtonDialogSearchesFromBothScreens() {
        AppStart.typeKeywords(main, "paper towels");
        ProductActivity product = AppStart.openProductScreen(main);
        // The "&" must be encoded as %26 in both styles, giving "towels%20%26%20tissue" and
        // "towels+%26+tissue"; the history count of 2 shows that the dialog search is recorded
        // too.
        AppStart.searchInDialog(product, "towels & tissue");
        List<String> urls = AppStart.tabUrls(product);
        assertEquals("https://www.walmart.com/search/?query=towels%20%26%20tissue", urls.get(1));
        assertEquals("https://www.costco.com/CatalogSearch?dept=All&keyword=towels+%26+tissue", urls.get(3));
        assertEquals(2, AppStart.history(main).size());

        // Pausing and resuming main stands for coming back to it from the product screen before
        // its own dialog is used.
        controller.pause().resume();
        AppStart.searchInDialog(main, "hand soap");
        // From the main screen, the dialog starts a KEYWORDS product screen carrying the text,
        // rather than changing tabs in place.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.QUERY_TYPE_ENUM.KEYWORDS.ordinal(), intent.getIntExtra(MainActivity.QUERY_TYPE, -1));
        assertEquals("hand soap", intent.getStringExtra(MainActivity.QUERY_CONTENT));
    }

    @Test
    public void cancelledScanShowsToastAndGoodUpcOpensProductScreen() {
        // A cancelled result with no data is what the scanner returns when no code was read.
        shadowOf(main).receiveResult(AppStart.scanRequest(main), Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.canceled), ShadowToast.getTextOfLatestToast());
        assertNull(openedUpc());

        // 12 or 13 digits, from the US (0) or a book (978): no warning
        for (String upc : new String[]{"012345678905", "0123456789012", "9781234567897"}) {
            assertNull(scanWarning(upc));
            assertEquals(upc, openedUpc());
        }
    }

    @Test
    public void invalidUpcWarnsAndTickedBoxSuppressesThatWarning() {
        // "12345" has 5 digits, neither 12 nor 13, so it is invalid.
        AlertDialog warning = scanWarning("12345");
        assertTrue(message(warning).contains(main.getString(R.string.invalid_upc_warning)));
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        // The negative button drops the scan, so no screen opens.
        assertNull(openedUpc());

        warning = scanWarning("12345");
        ((CheckBox) warning.findViewById(R.id.disable_upc_warning)).setChecked(true);
        // The positive button goes on with the scan, and the ticked box stores the suppression
        // flag.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("12345", openedUpc());
        assertTrue(main.getSharedPreferences("ValviTroSetting", 0).getBoolean("invalidUpcWarningSuppressed", false));

        // "1234567" is just as invalid, but the stored flag now skips the warning.
        assertNull(scanWarning("1234567"));
        assertEquals("1234567", openedUpc());
    }

    @Test
    public void foreignUpcWarnsAndEachWarningIsSuppressedOnItsOwn() {
        // The prefix 490 is neither 0 nor 978, so the code is foreign, and the warning quotes it.
        AlertDialog warning = scanWarning("4901234567894");
        assertTrue(message(warning).contains(main.getString(R.string.foreign_upc_warning)));
        assertTrue(message(warning).contains("4901234567894"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("4901234567894", openedUpc());

        // invalid and foreign: the invalid warning shows, and its box suppresses it alone
        warning = scanWarning("49012345678x4");
        assertTrue(message(warning).contains(main.getString(R.string.invalid_upc_warning)));
        ((CheckBox) warning.findViewById(R.id.disable_upc_warning)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        // Only the invalid flag was set; the foreign flag stays false.
        assertFalse(main.getSharedPreferences("ValviTroSetting", 0).getBoolean("foreignUpcWarningSuppressed", false));
        assertEquals("49012345678x4", openedUpc());

        warning = scanWarning("49012345678x4");
        // With the invalid warning suppressed, the same code now reaches the foreign check, so the
        // checks run invalid first, then foreign.
        assertTrue(message(warning).contains(main.getString(R.string.foreign_upc_warning)));
    }
}
