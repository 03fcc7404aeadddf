/*
 * Drives the app through its card screen in Robolectric, by tapping and reading visible text the
 * way a user would. `openCard` always enters through the category list, so every test begins on a
 * `Card` that sits three screens above the start screen. Some tests write to the database directly
 * through `db()` between taps, and the screens are expected to show those rows when they are next
 * built. The three tests cover the card's look and the amount wheel, the favourite star as seen in
 * the own-cards list, and adding to the meal.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talnotro.kulhydrat.activities.Calc;
import com.talnotro.kulhydrat.activities.Card;
import com.talnotro.kulhydrat.activities.Main;
import com.talnotro.kulhydrat.activities.MyCard;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.model.ObjectMeal;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Opens a fresh adapter on the shared test application, so writes made here reach the same
     * database that the activities read. Callers close it when they are done.
     */
    private static DBAdapter db() {
        return new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    /**
     * Collects every visible text of the top activity's whole window, so assertions can look for a
     * value without knowing which view holds it.
     */
    private static List<String> screen(AppStart app) {
        return AppStart.texts(app.top().getWindow().getDecorView());
    }

    /**
     * Launch lands on the start screen, then three taps reach the card: Kategorier, the category
     * and the title. That is why the tests later need three backs to return to the start.
     */
    private static AppStart openCard(String category, String title) {
        AppStart app = new AppStart().launch();
        app.act("tap Kategorier");
        app.act("tap " + category);
        app.act("tap " + title);
        return app;
    }

    @Test
    public void cardShowsItsLookFlipsAndTheWheelRescalesTheCarbs() {
        AppStart app = openCard("Frugt", "Banan");
        Card card = (Card) app.top();
        // The healthy look is checked in two places: the window background resource and the colour
        // of the sugar row.
        assertEquals(R.drawable.bg_card_healthy, shadowOf(card.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        assertEquals(card.getColor(R.color.card_row_healthy_bg),
                ((ColorDrawable) card.findViewById(R.id.textViewSugarResult).getBackground()).getColor());

        app.act("tap Vend kortet");
        assertEquals(1, ((ViewFlipper) card.findViewById(R.id.viewFlipperCard)).getDisplayedChild());
        // After flipping, the back of the card lists energy, carbohydrate and another value, each
        // in Danish number format with a decimal comma.
        assertTrue(screen(app).containsAll(List.of("371 KJ", "15,0 g", "0,3 g")));

        app.act("tap Vælg mængde");
        assertTrue(((SlidingDrawer) card.findViewById(R.id.slidingDrawerNumber)).isOpened());
        // The wheel is set to 150 while the drawer is open, and "Brug mængden" then applies that
        // amount to the front text.
        app.act("wheel 150");
        app.act("tap Brug mængden");
        // The expected 30 g at 150 g means the card carries 0.2 g of carbohydrate per gram, or 20
        // g per 100 g. The bottom line names the chosen amount.
        assertEquals("30 g kulhydrat", ((TextView) card.findViewById(R.id.textViewTop)).getText().toString());
        assertEquals("Banan (150 g)", ((TextView) card.findViewById(R.id.textViewBottom)).getText().toString());

        // an unhealthy card without an image, while the service is out of reach
        DBAdapter db = db();
        // An empty local path leaves Cola with no stored image. No service is started here, so the
        // card has to fall back to the question-mark image.
        db.updateLocalPathOnCard(db.searchCards("Cola").get(0).getId(), "");
        // Sugar is written straight into the table as 10.05, so the back of the card must show
        // both decimals, as "10,05 g".
        db.getDatabase().execSQL("UPDATE tblKulhydrat SET sugar = ? WHERE title = ?", new Object[]{10.05, "Cola"});
        db.close();
        app = openCard("Drikke", "Cola");
        app.settle();
        assertEquals(R.drawable.bg_card_unhealthy, shadowOf(app.top().getWindow().getDecorView().getBackground()).getCreatedFromResId());
        assertTrue(screen(app).contains("<image product_questionmark>"));
        app.act("tap Vend kortet");
        assertTrue(screen(app).contains("10,05 g"));
    }

    @Test
    public void theStarSetsAndClearsAFavouriteThatMyCardsListsBesideOwnCards() {
        // Rosiner is starred while its card is open, and the button's image switches to the "on"
        // star at once.
        AppStart app = openCard("Frugt", "Rosiner");
        app.act("tap Favorit");
        assertTrue(screen(app).contains("(Favorit btn_star_big_on)"));
        DBAdapter db = db();
        // This own card is written behind the open screens. It only appears because the own-cards
        // list is built after the three backs.
        db.insertMyCard("Boller", 2, "stk", 30, "0");
        db.close();

        app.act("back");
        app.act("back");
        app.act("back");
        app.act("tap Mine kort og favoritter");
        // Rows are compared in order: the own card first, with its delete button, then the
        // favourite, which has no delete button.
        assertEquals(List.of("- Boller (Slet ic_delete)", "- Rosiner"), AppStart.texts(app.top().findViewById(android.R.id.list)));
        app.act("tap Boller");
        assertTrue(app.top() instanceof MyCard);
        app.act("back");
        app.act("tap Rosiner");
        assertTrue(app.top() instanceof Card);
        app.act("tap Favorit");
        // Tapping the star again clears the favourite, and the button shows the "off" image.
        assertTrue(screen(app).contains("(Favorit btn_star_big_off)"));
        app.act("back");
        // Coming back rebuilds the list, so the cleared favourite has gone and only the own card
        // is left.
        assertEquals(List.of("- Boller (Slet ic_delete)"), AppStart.texts(app.top().findViewById(android.R.id.list)));
    }

    @Test
    public void addingToTheMealFromCardAndMyCardWarnsOfAnOldMealAndGoesToTheCalculator() {
        // Cola is added straight from its card. The stored meal takes the card's name and its
        // carbohydrate value of 35.
        AppStart app = openCard("Drikke", "Cola");
        app.act("tap Tilføj til måltid");
        assertEquals("Tilføjet til måltidet", ShadowToast.getTextOfLatestToast());
        // The screen is expected to show the count 1 after the first add.
        assertTrue(screen(app).contains("1"));
        DBAdapter db = db();
        ObjectMeal meal = db.getAllMeals().get(0);
        assertEquals("Cola", meal.getMealName());
        assertEquals(35.0, meal.getMealCarbon(), 0.001);

        // the last meal is two hours old: the add waits for a yes
        app.top().getSharedPreferences("settingsprefs", 0).edit()
                .putLong("updatemeal", System.currentTimeMillis() - 7_200_000).commit();
        app.act("tap Tilføj til måltid");
        // The count is still 1 while the question is open. Nothing is added until it is answered.
        assertEquals(1, db.getAllMealsCount());
        app.act("tap Ja");
        assertEquals(2, db.getAllMealsCount());

        // The adapter stays open while the UI runs, so this own card is there when the list is
        // built after the three backs.
        db.insertMyCard("Boller", 2, "stk", 30, "0");
        app.act("back");
        app.act("back");
        app.act("back");
        app.act("tap Mine kort og favoritter");
        app.act("tap Boller");
        app.act("tap Tilføj til måltid");
        // Adding from `MyCard` goes through the same meal table, which brings the count to 3.
        assertEquals(3, db.getAllMealsCount());
        db.close();
        app.act("menu gotocalc");
        assertTrue(app.top() instanceof Calc);
        // The static badge on `Main` shows the same count of 3 that the database holds.
        assertEquals("3", Main.badge.getText().toString());
        assertTrue(screen(app).contains("100 g"));
    }
}
