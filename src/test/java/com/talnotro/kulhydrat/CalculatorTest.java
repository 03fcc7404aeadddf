/*
 * Drives the meal, insulin-ratio and back-key behaviour through AppStart, using the same action
 * words as -Dactions. Each test calls launch itself and then checks the screen texts, the latest
 * toast, Main.badge, the database and the settingsprefs preferences. The expected numbers follow
 * from the typed inputs, so the comments below trace each calculation.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.talnotro.kulhydrat.activities.AddMeal;
import com.talnotro.kulhydrat.activities.AddRatio;
import com.talnotro.kulhydrat.activities.Calc;
import com.talnotro.kulhydrat.activities.CalcDetails;
import com.talnotro.kulhydrat.activities.Main;
import com.talnotro.kulhydrat.activities.Ratio;
import com.talnotro.kulhydrat.database.DBAdapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * The top activity's screen in AppStart's text format, for contains checks.
     */
    private static List<String> screen(AppStart app) {
        return AppStart.texts(app.top().getWindow().getDecorView());
    }

    private static SharedPreferences settings() {
        // The preferences file whose values the tests set and check; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settingsprefs", 0);
    }

    /**
     * Opens AddMeal, fills both fields and saves. With invalid input the app stays on AddMeal,
     * which the first test relies on.
     */
    private static void addMeal(AppStart app, String name, String carbs) {
        app.act("tap Tilføj måltid");
        app.act("type editTextMealName " + name);
        app.act("type editTextCarbs " + carbs);
        app.act("tap Gem");
    }

    @Test
    public void mealsAreValidatedListedAndDeletedOneOrAll() {
        AppStart app = new AppStart().launch();
        app.act("tab 1");
        addMeal(app, "", "");
        // Empty input puts both messages into one toast, joined by a newline, and keeps AddMeal
        // open.
        assertEquals("Du mangler at skrive et navn.\nDu mangler at skrive kulhydrat i gram.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof AddMeal);
        app.act("type editTextMealName Frokost");
        app.act("type editTextCarbs 40");
        app.act("tap Gem");
        // '20,5' is typed with a decimal comma and is later listed as 20.5. The totals screen then
        // shows '60 g', and the badge counts two meals.
        addMeal(app, "Æble", "20,5");
        assertTrue(screen(app).contains("60 g"));
        assertEquals("2", Main.badge.getText().toString());

        app.act("tap Se måltidet");
        // Each row reads as the meal's text followed by the delete button, shown as its
        // description and drawable name.
        assertEquals(List.of("- Frokost (40g kulhydrat) (Slet ic_delete)", "- Æble (20.5g kulhydrat) (Slet ic_delete)"),
                AppStart.texts(app.top().findViewById(R.id.listViewMealListList)));
        // Delete asks first: Nej keeps the row and Ja removes it.
        app.act("tap Æble > ic_delete");
        app.act("tap Nej");
        app.act("tap Æble > ic_delete");
        app.act("tap Ja");
        assertEquals(List.of("- Frokost (40g kulhydrat) (Slet ic_delete)"),
                AppStart.texts(app.top().findViewById(R.id.listViewMealListList)));
        app.act("back");
        assertTrue(screen(app).contains("40 g"));
        assertEquals("1", Main.badge.getText().toString());

        // These values are set before 'Slet måltid' to show what clearing all meals resets: both
        // strings become empty and updatemeal becomes 0.
        settings().edit().putString("insulinunits", "3").putString("meassuredbloodglukoselevel", "9").commit();
        app.act("tap Slet måltid");
        app.act("tap Ja");
        // Counts the meals in the database directly, through an adapter opened on the top
        // activity.
        DBAdapter db = new DBAdapter(app.top()).open();
        assertEquals(0, db.getAllMealsCount());
        db.close();
        assertTrue(screen(app).contains("0 g"));
        assertEquals(View.GONE, Main.badge.getVisibility());
        assertEquals("", settings().getString("insulinunits", null));
        assertEquals("", settings().getString("meassuredbloodglukoselevel", null));
        assertEquals(0, settings().getLong("updatemeal", -1));
    }

    @Test
    public void insulinCalculationAddsTheCorrectionToTheChosenRatioAndShowsTheUnits() {
        AppStart app = new AppStart().launch();
        app.act("tab 1");
        addMeal(app, "Frokost", "40");
        addMeal(app, "Æble", "20");
        app.act("tap Beregn insulin");
        assertTrue(app.top() instanceof Ratio);
        assertEquals("Du skal indtaste din daglige insulindosis, før du kan beregne insulin.", ShadowToast.getTextOfLatestToast());
        app.act("back"); // still no dose: CalcDetails opens Ratio again as it resumes
        assertTrue(app.top() instanceof Ratio);
        app.act("type editTextSettingsInsulinDose 40");
        app.act("type editTextSettingsBloodGlukose 6");
        app.act("tap Tilføj forhold");
        app.act("type editTextAddRatioName Morgen");
        app.act("type editTextAddRatioRatio 10");
        app.act("tap Gem");
        app.act("back");

        // back on the screen that sent the user to Ratio, with what was set there
        assertTrue(app.top() instanceof CalcDetails);
        // The 500-reglen ratio is 500 / 40 = 12.5, so 60 g / 12.5 = 4.8 units.
        assertTrue(screen(app).containsAll(List.of("- 500-reglen (12.5)", "- Morgen (10)", "60g kulhydrat / 12.5", "4.8")));
        app.act("type editTextCalcDetailsMessuredBloodGlukose 12");
        // The correction is (measured 12 - wanted 6) / (100 / 40) = 6 / 2.5 = 2.4.
        assertTrue(screen(app).containsAll(List.of("Korrektion: (12-6) / (100/40)", "2.4")));
        app.act("tap Morgen (10)");
        // With the Morgen ratio: 60 / 10 = 6.
        assertTrue(screen(app).containsAll(List.of("60g kulhydrat / 10", "6")));

        app.act("type editTextCalcDetailsWantedBloodGlukose ");
        app.act("tap Resultat");
        // A measured value together with an empty wanted value is refused with a toast.
        assertEquals("Du skal enten udfylde ønsket blodglukose, eller fjerne målt blodglukose", ShadowToast.getTextOfLatestToast());
        app.act("type editTextCalcDetailsWantedBloodGlukose 6");
        app.act("tap 500-reglen (12.5)");
        app.act("tap Resultat");
        assertTrue(app.top() instanceof Calc);
        // With 500-reglen and the correction: 4.8 + 2.4 = 7.2 units, stored as the string
        // insulinunits.
        assertEquals("7.2", settings().getString("insulinunits", null));
        assertTrue(screen(app).contains("7.2"));

        // more ratios than the screen shows; with both glucose fields cleared, no correction
        AppStart.db(db -> {
            // Fifteen rows, Ekstra 1 to Ekstra 15 with ratios 21 to 35, are written straight to
            // the database. tap reaches 'Ekstra 15 (35)' through the adapter, not through the
            // laid-out rows.
            for (int i = 1; i <= 15; i++) db.insertRatio("Ekstra " + i, 20 + i);
            return null;
        });
        app.act("tap Beregn insulin");
        app.act("tap Ekstra 15 (35)");
        // The newly opened screen shows the correction with 12 and 6 again.
        assertTrue(screen(app).containsAll(List.of("Korrektion: (12-6) / (100/40)", "60g kulhydrat / 35")));
        app.act("type editTextCalcDetailsWantedBloodGlukose ");
        app.act("type editTextCalcDetailsMessuredBloodGlukose ");
        app.act("tap Resultat");
        // Without a correction: 60 / 35 = 1.714..., stored as '1.71'.
        assertEquals("1.71", settings().getString("insulinunits", null));
    }

    @Test
    public void ratiosStoreDoseAndGlucoseAsTypedAndOwnRatiosAreValidatedAndDeleted() {
        AppStart app = new AppStart().launch();
        app.act("tab 2");
        app.act("tap Forhold og insulin");
        // No 500-reglen row appears while no daily dose is set.
        assertTrue(screen(app).stream().noneMatch(line -> line.startsWith("500-reglen")));
        app.act("type editTextSettingsInsulinDose 37,5");
        app.act("type editTextSettingsBloodGlukose 5,5");
        // The dose is stored as the float 37.5 and the glucose as the string '5.5', with the comma
        // turned into a point.
        assertEquals(37.5f, settings().getFloat("insulindailydose", 0), 0.001);
        assertEquals("5.5", settings().getString("bloodglukoselevel", null));
        // 500 / 37.5 = 13.333..., shown as 13.33.
        assertTrue(screen(app).contains("500-reglen (13.33)"));

        app.act("tap Tilføj forhold");
        app.act("tap Gem");
        // All three messages appear together, since an empty ratio also counts as not a number.
        assertEquals("Du mangler at skrive et navn.\nDu mangler at skrive et forhold.\nForholdet skal være et tal.",
                ShadowToast.getTextOfLatestToast());
        app.act("type editTextAddRatioName Aften");
        app.act("type editTextAddRatioRatio otte");
        app.act("tap Gem");
        // 'otte' is not a number, so only that message appears and AddRatio stays open.
        assertEquals("Forholdet skal være et tal.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof AddRatio);
        app.act("type editTextAddRatioRatio 8,5");
        app.act("tap Gem");
        assertTrue(screen(app).contains("Aften (8.5)"));

        app.act("tap Aften (8.5) > ic_delete");
        app.act("tap Ja");
        assertTrue(screen(app).stream().noneMatch(line -> line.startsWith("Aften")));
    }

    @Test
    public void theFirstBackOnATabWarnsAndTheSecondLeaves() {
        AppStart app = new AppStart().launch();
        // The first back on a tab only shows the warning toast, and the Cards tab stays on top.
        app.act("back");
        assertEquals("Tryk tilbage igen for at lukke appen", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof com.talnotro.kulhydrat.activities.Cards);
        app.act("back");
        // The second back finishes the app and empties the stack, so top returns null.
        assertNull(app.top());
    }
}
