/*
 * Checks the app's first start and browsing under Robolectric, driving it through AppStart:
 * launch() starts the app, act() performs a named tap, top() returns the foreground activity and
 * texts() gathers a view's visible text into strings. The first test inspects what the launch
 * leaves behind: the screen shown, the card rows in the database and the update date in shared
 * preferences. The second taps through Kategorier, Frugt and Banan, checking each list and the
 * card screen.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotro.kulhydrat.activities.Card;
import com.talnotro.kulhydrat.activities.Cards;
import com.talnotro.kulhydrat.activities.Main;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.SharedPrefConstants;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndBrowseTest {

    @Test
    public void firstStartImportsEveryBundledCardAndOpensMainOnTheCardsTab() {
        AppStart app = new AppStart().launch();

        assertTrue(app.top() instanceof Cards);
        assertEquals(View.GONE, Main.badge.getVisibility());
        // A separate DBAdapter is opened on the application context and closed after the read, so
        // the count comes from what the first start stored.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        List<ObjectCard> cards = db.getAllCardsWithAllEntries();
        db.close();
        assertEquals(13, cards.size());
        // the feed's last card, which has no following title to close its INSERT
        ObjectCard cola = cards.stream().filter(c -> c.getTitle().equals("Cola")).findFirst().get();
        assertEquals(35.0, cola.getCarbon(), 0.001);
        assertEquals("1013_cola.png", cola.getLocalPath());
        // Reading with a null default makes a missing entry fail the comparison rather than yield
        // some fallback string.
        assertEquals("20261101", RuntimeEnvironment.getApplication()
                .getSharedPreferences(SharedPrefConstants.SHARED_PREF_KEY_HELPER, 0)
                .getString(SharedPrefConstants.SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY, null));
    }

    @Test
    public void categoriesLeadToACardWithTheFeedsValuesAndBundledImage() {
        AppStart app = new AppStart().launch();
        app.act("tap Kategorier");
        // The list rows must appear in exactly this order, each one prefixed "- " as texts()
        // renders them.
        assertEquals(List.of("- Brød og korn", "- Drikke", "- Frugt", "- Slik og kager"),
                AppStart.texts(app.top().findViewById(android.R.id.list)));
        app.act("tap Frugt");
        // the healthy and unhealthy icons beside each card
        assertEquals(List.of("- <image icon_healthy> Appelsin Rå, uden skræl", "- <image icon_healthy> Banan Rå, uden skræl",
                "- <image icon_unhealthy> Rosiner Tørrede", "- <image icon_healthy> Æble Rå, med skræl"),
                AppStart.texts(app.top().findViewById(android.R.id.list)));
        app.act("tap Banan");

        Card card = (Card) app.top();
        List<String> texts = AppStart.texts(card.getWindow().getDecorView());
        // Passing the gathered texts as the message shows every string found when an expected
        // label is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Banan", "20 g kulhydrat", "Banan (100 g)")));
        assertEquals("371 KJ", ((TextView) card.findViewById(R.id.textViewEnergyResult)).getText().toString());
        ImageView image = card.findViewById(R.id.imageViewMyCard);
        // A bitmap width of 64 shows that the card's bundled image file was decoded into the
        // ImageView.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
