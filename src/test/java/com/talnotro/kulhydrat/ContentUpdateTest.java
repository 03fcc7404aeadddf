/*
 * Checks how the app takes in card content from the web service. One test runs a full update
 * against the local HTTP service, one makes the sync fail on purpose, and one starts the app with
 * no service at all. `card()` reads the database again on every call, so every assertion sees the
 * state after the latest update. The sync test makes the database fail by adding a trigger. It
 * then checks that the failure callback fires just once and on the main looper, and that the
 * stored last-update date stays the same.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.talnotro.kulhydrat.activities.Cards;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.database.OnDatabaseHandled;
import com.talnotro.kulhydrat.database.SyncronizeHandler;
import com.talnotro.kulhydrat.helpers.SharedPrefConstants;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    /**
     * Finds a card by exact title among all cards. `orElseThrow` fails the test at once if the
     * title is missing.
     */
    private static ObjectCard card(String title) {
        return AppStart.db(DBAdapter::getAllCardsWithAllEntries).stream().filter(c -> c.getTitle().equals(title)).findFirst().orElseThrow();
    }

    @Test
    public void updateFromTheServiceKeepsOwnCardsAndFavouritesAndFetchesNewImages() throws Exception {
        // Starts the local content service on port 8787, the port the app's URLs name. It is
        // stopped in `finally` so the next test can bind the port again.
        HttpServer service = LocalService.start();
        try {
            AppStart app = new AppStart().launch();
            DBAdapter db = new DBAdapter(app.top()).open();
            // A favourite and an own card are stored before the update, so the test can show that
            // the update keeps both.
            db.setFavourite(card("Rosiner").getId());
            db.insertMyCard("Boller", 2.5, "stk", 30, "0");
            db.close();

            app.act("tap OK");
            // A local path holding "/" marks an image that has been downloaded to a file. The test
            // waits for two of them before it reads the results.
            app.waitUntil(() -> card("Chips").getLocalPath().contains("/") && card("Kartofler").getLocalPath().contains("/"));

            // After the update the card table holds 16 cards. Banan now has 21 g, and Rosiner has
            // new details.
            assertEquals(16, AppStart.db(DBAdapter::getAllCardsWithAllEntries).size());
            assertEquals(21.0, card("Banan").getCarbon(), 0.001);
            assertEquals("Tørrede, uden kerner", card("Rosiner").getTitleDetails());
            assertTrue(card("Rosiner").isFavourite());
            assertEquals(2.5, card("Boller").getUnitAmount(), 0.001);
            assertTrue(card("Boller").isMine());

            // a card without a local image fetches it when it is opened
            new File(card("Kartofler").getLocalPath()).delete();
            // The image file is deleted and its path cleared, so opening the card has to fetch the
            // image again.
            db.open().updateLocalPathOnCard(card("Kartofler").getId(), "");
            db.close();
            app.act("tap Kategorier");
            app.act("tap Grøntsager");
            app.act("tap Kartofler");
            app.waitUntil(() -> card("Kartofler").getLocalPath().contains("/"));
            assertTrue(new File(card("Kartofler").getLocalPath()).isFile());
            // The fetched image is 64 pixels wide, and the card view shows it.
            assertEquals(64, ((ImageView) app.top().findViewById(R.id.imageViewMyCard)).getDrawable().getIntrinsicWidth());

            app.act("back");
            app.act("back");
            app.act("back");
            // The second tab holds the settings, and version history is reached from there.
            app.act("tab 2");
            app.act("tap Versionshistorik");
            assertTrue(AppStart.page(app.top().findViewById(R.id.versionChanges_webView)).startsWith("Version 1.8.11"));

            // up to date now: the next start asks and shows no alert
            AppStart again = new AppStart().launch();
            // A second launch against the same service finds the content current, so no alert
            // opens.
            assertNull(again.dialog());
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void aDatabaseErrorInTheSyncIsReportedOnceAsAFailureOnTheMainThread() throws Exception {
        // No service is started. The handler below is fed the feed bundled in the app's assets.
        AppStart app = new AppStart().launch();
        AppStart.db(db -> db.setFavourite(card("Rosiner").getId()));
        SharedPreferences helper = app.top().getSharedPreferences(SharedPrefConstants.SHARED_PREF_KEY_HELPER, 0);
        // The last-update date is read before the failures, so the test can check that no failed
        // sync moves it forward.
        String lastUpdate = helper.getString(SharedPrefConstants.SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY, null);
        // the database refuses first to clear the cards, then to merge the favourites
        for (String refused : new String[]{"DELETE", "UPDATE"}) {
            AppStart.db(db -> {
                // The trigger is dropped first because the loop creates it twice, once for each
                // refused statement.
                db.getDatabase().execSQL("DROP TRIGGER IF EXISTS refuse");
                // `RAISE(ABORT)` makes SQLite reject every statement of the given kind on the card
                // table. The first pass fails the clearing of the cards, the second fails the
                // merge of the favourites.
                db.getDatabase().execSQL("CREATE TRIGGER refuse BEFORE " + refused + " ON tblKulhydrat BEGIN SELECT RAISE(ABORT, 'refused'); END");
                return null;
            });
            // The callbacks may run on another thread, so the list must be safe to write from any
            // thread.
            List<String> reports = new CopyOnWriteArrayList<>();
            SyncronizeHandler sync = new SyncronizeHandler(app.top().getAssets().open("xml/appcardfeed.xml"), app.top(), new OnDatabaseHandled() {
                public void onDatabaseHandledSuccess() {
                    reports.add("success");
                }

                public void onDatabaseHandledFailed(Throwable error) {
                    // The entry records which looper ran the callback, so a report sent from the
                    // worker thread fails the assertion below.
                    reports.add(Looper.myLooper() == Looper.getMainLooper() ? "failure" : "failure off the main thread");
                }
            });
            sync.execute(app.top());
            app.waitUntil(() -> !reports.isEmpty());
            // Settling after the first report gives any second report time to arrive, so "once" is
            // really tested.
            app.settle();
            sync.closeDatabase();
            // The message names the refused statement, so a failure points to the pass that broke.
            assertEquals(refused, List.of("failure"), reports);
            assertEquals(lastUpdate, helper.getString(SharedPrefConstants.SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY, null));
        }
    }

    @Test
    public void withTheServiceDownTheAppStillOpensMain() {
        // With nothing listening on the port, launch still ends on `Cards` and shows no alert.
        AppStart app = new AppStart().launch();
        assertTrue(app.top() instanceof Cards);
        assertNull(app.dialog());
    }
}
