/*
 * Walks the app's screens to check that each one shows its header title and its help page, that
 * search works, and that the survey prompt behaves as expected. `helpPage` opens the Help screen
 * and returns from it, so a single `AppStart` can go on navigating after each check. The first
 * test also uses reflection to check that every `helpfile_` string resource names an HTML file
 * under the `www/` assets. The survey test seeds and reads the `DBFPREF` preferences around launch
 * and around a survey alert it shows on purpose.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talnotro.kulhydrat.activities.Card;
import com.talnotro.kulhydrat.activities.CardCategory;
import com.talnotro.kulhydrat.activities.Cards;
import com.talnotro.kulhydrat.activities.Help;
import com.talnotro.kulhydrat.activities.MyCard;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.SurveyHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderHelpSearchTest {

    private static String header(AppStart app) {
        // Reads the title bar text of whichever activity is on top.
        return ((TextView) app.top().findViewById(R.id.textViewHeader)).getText().toString();
    }

    /**
     * Taps the named button, checks that it opened `Help`, reads the page, then closes it with
     * Luk. Afterwards the app is back on the screen that opened the help.
     */
    private static String helpPage(AppStart app, String button) {
        app.act("tap " + button);
        assertTrue(app.top() instanceof Help);
        String page = AppStart.page(app.top().findViewById(R.id.webView));
        app.act("tap Luk");
        return page;
    }

    @Test
    public void everyScreenShowsItsOwnTitleAndHelpPage() throws Exception {
        AppStart app = new AppStart().launch();
        assertEquals("Kort", header(app));
        assertTrue(helpPage(app, "Hjælp").contains("Vælg Kategorier"));
        assertTrue(app.top() instanceof Cards);
        app.act("tap Kategorier");
        assertEquals("Kategorier", header(app));
        assertTrue(helpPage(app, "Hjælp").contains("Vælg en kategori"));
        app.act("back");
        app.act("tap Mine kort og favoritter");
        assertEquals("Mine kort", header(app));
        app.act("tap Nyt kort");
        assertEquals("Nyt kort", header(app));
        assertTrue(helpPage(app, "Hjælp").contains("Skriv navn, mængde"));
        app.act("back");
        app.act("back");
        // The first tab is the calculator, titled "Beregn", and its help sits behind "Info" rather
        // than "Hjælp".
        app.act("tab 1");
        assertEquals("Beregn", header(app));
        assertTrue(helpPage(app, "Info").contains("Insulinenheder = kulhydrat i måltidet / forhold + korrektion"));
        app.act("tab 2");
        assertEquals("Indstillinger", header(app));
        app.act("tap Forhold og insulin");
        assertEquals("Forhold", header(app));
        assertTrue(helpPage(app, "Hjælp").contains("500-reglen"));

        // every help file that a screen names has its page
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("helpfile_")) {
                app.top().getAssets().open("www/" + app.top().getString(field.getInt(null)) + ".html").close();
            }
        }
    }

    @Test
    public void searchFindsCardsByTitleOrDetailsAndABlankWordSearchesNothing() {
        AppStart app = new AppStart().launch();
        DBAdapter db = new DBAdapter(app.top()).open();
        // An own card is stored first, so the last search can show that own cards are found as
        // well.
        db.insertMyCard("Boller", 2, "stk", 30, "0");
        db.close();

        app.act("tap Søg");
        // A word of only spaces must not run a search, so the start screen stays on top.
        app.act("type _    ");
        app.act("tap Søg");
        assertTrue(app.top() instanceof Cards);

        app.act("tap Søg");
        // The lowercase word finds Rosiner through its details text, "Tørrede". The match looks at
        // the details as well as the title, and case does not count.
        app.act("type _ tørrede");
        app.act("tap Søg");
        assertTrue(app.top() instanceof CardCategory);
        assertEquals("Søgeresultater", header(app));
        assertEquals(List.of("- <image icon_unhealthy> Rosiner Tørrede"), AppStart.texts(app.top().findViewById(android.R.id.list)));
        app.act("tap Rosiner");
        assertTrue(app.top() instanceof Card);
        app.act("back");
        app.act("back");

        app.act("tap Søg");
        // A partial word finds the own card, and tapping it opens `MyCard`, not `Card`.
        app.act("type _ bol");
        app.act("tap Søg");
        app.act("tap Boller");
        assertTrue(app.top() instanceof MyCard);
    }

    @Test
    public void theSurveyCountsOpeningsBehindItsDateGateAndYesOpensTheBrowser() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DBFPREF", 0);
        // The count is seeded at 20 so the test can see launch raise it by one.
        prefs.edit().putInt("OpeningCount", 20).commit();
        AppStart app = new AppStart().launch();
        assertEquals(21, prefs.getInt("OpeningCount", 0));
        // Launch counts the opening but shows no survey, so ShowCount stays 0.
        assertEquals(0, prefs.getInt("ShowCount", 0));   // the survey ended on 18 October 2022
        assertNull(app.dialog());

        // The alert is shown directly, bypassing the date gate, which raises ShowCount to 1.
        new SurveyHelper(app.top()).showSurveyAlert();
        app.settle();
        assertEquals(1, prefs.getInt("ShowCount", 0));
        app.act("tap Ja");
        // Answering yes sets ShowCount to 5 and sends a VIEW intent to the survey host, caught in
        // `app.external`.
        assertEquals(5, prefs.getInt("ShowCount", 0));
        assertEquals(Intent.ACTION_VIEW, app.external.get(0).getAction());
        assertEquals("survey.example", app.external.get(0).getData().getHost());
    }
}
