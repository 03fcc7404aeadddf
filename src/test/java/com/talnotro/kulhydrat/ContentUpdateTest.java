package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.talnotro.kulhydrat.activities.Cards;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    private static ObjectCard card(String title) {
        return AppStart.db(DBAdapter::getAllCardsWithAllEntries).stream().filter(c -> c.getTitle().equals(title)).findFirst().orElseThrow();
    }

    @Test
    public void updateFromTheServiceKeepsOwnCardsAndFavouritesAndFetchesNewImages() throws Exception {
        HttpServer service = LocalService.start();
        try {
            AppStart app = new AppStart().launch();
            DBAdapter db = new DBAdapter(app.top()).open();
            db.setFavourite(card("Rosiner").getId());
            db.insertMyCard("Boller", 2.5, "stk", 30, "0");
            db.close();

            app.act("tap OK");
            app.waitUntil(() -> card("Chips").getLocalPath().contains("/") && card("Kartofler").getLocalPath().contains("/"));

            assertEquals(16, AppStart.db(DBAdapter::getAllCardsWithAllEntries).size());
            assertEquals(21.0, card("Banan").getCarbon(), 0.001);
            assertTrue(card("Rosiner").isFavourite());
            assertEquals(2.5, card("Boller").getUnitAmount(), 0.001);
            assertTrue(card("Boller").isMine());

            // a card without a local image fetches it when it is opened
            new File(card("Kartofler").getLocalPath()).delete();
            db.open().updateLocalPathOnCard(card("Kartofler").getId(), "");
            db.close();
            app.act("tap Kategorier");
            app.act("tap Grøntsager");
            app.act("tap Kartofler");
            app.waitUntil(() -> card("Kartofler").getLocalPath().contains("/"));
            assertTrue(new File(card("Kartofler").getLocalPath()).isFile());
            assertEquals(64, ((ImageView) app.top().findViewById(R.id.imageViewMyCard)).getDrawable().getIntrinsicWidth());

            app.act("back");
            app.act("back");
            app.act("back");
            app.act("tab 2");
            app.act("tap Versionshistorik");
            assertTrue(AppStart.page(app.top().findViewById(R.id.versionChanges_webView)).startsWith("Version 1.8.11"));

            // up to date now: the next start asks and shows no alert
            AppStart again = new AppStart().launch();
            assertNull(again.dialog());
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void withTheServiceDownTheAppStillOpensMain() {
        AppStart app = new AppStart().launch();
        assertTrue(app.top() instanceof Cards);
        assertNull(app.dialog());
    }
}
