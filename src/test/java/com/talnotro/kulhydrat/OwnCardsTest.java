/*
 * Makes an own card from start to end: the form rejects bad input, then the card is saved with a
 * camera photo, shown, edited and deleted. The camera never runs. The test reads the capture
 * intent that `app.external` caught, and answers it through `AppStart`. A rotation before saving
 * checks that the photo's thumbnail survives the activity being recreated. The saved image path is
 * then followed through the database, and an edit whose camera is cancelled keeps that path.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageButton;

import com.talnotro.kulhydrat.activities.AddCard;
import com.talnotro.kulhydrat.activities.MyCard;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.ImageCapture;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnCardsTest {

    @Test
    public void ownCardWithPhotoIsValidatedSavedShownEditedAndDeleted() {
        AppStart app = new AppStart().launch();
        app.act("tap Mine kort og favoritter");
        app.act("tap Nyt kort");
        app.act("type editTextTitle Boller");
        app.act("type editTextAmount to");
        app.act("tap Gem kort");
        String toast = ShadowToast.getTextOfLatestToast();
        // Saving with amount "to" and no unit or carbohydrate shows one toast that names every
        // problem, and the screen stays on `AddCard`.
        assertTrue(toast, toast.contains("mængde er ugyldig") && toast.contains("enhed") && toast.contains("kulhydrat i gram"));
        assertTrue(app.top() instanceof AddCard);

        app.act("type editTextAmount 2,5");
        app.act("type editTextUnit stk");
        app.act("type editTextCarbon 30");
        app.act("tap Tag billede");
        // The camera intent carries an output URI from the app's own file provider, and the
        // authority shows that.
        Uri output = app.external.get(0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ImageCapture.AUTHORITY, output.getAuthority());
        app.act("camera");
        // Rotating recreates `AddCard`. The thumbnail is checked after that, so the photo must
        // survive the recreation.
        app.act("rotate");
        // the thumbnail of the photo, still there after recreation
        assertEquals(64, ((ImageButton) app.top().findViewById(R.id.imageButtonCamera)).getDrawable().getIntrinsicWidth());
        app.act("tap Gem kort");

        assertEquals(List.of("- Boller (Slet ic_delete)"), AppStart.texts(app.top().findViewById(android.R.id.list)));
        ObjectCard card = AppStart.db(DBAdapter::getAllMyCardsAndFavourites).get(0);
        String photo = AppStart.db(db -> db.getMyCardById(card.getId()).getImagePath());
        // The saved photo lies under the app's files directory and exists as a file there.
        assertTrue(photo, photo.startsWith(app.top().getFilesDir().getPath()) && new File(photo).isFile());

        app.act("tap Boller");
        // The card screen shows the 64x48 photo and the 30 g given in the form.
        assertTrue(AppStart.texts(app.top().getWindow().getDecorView()).containsAll(List.of("<image 64x48>", "30 g kulhydrat")));
        app.act("tap Ret kort");
        app.act("type editTextCarbon 32");
        app.act("tap Tag billede");
        // The camera is cancelled during the edit, so saving must keep the earlier photo path.
        app.answerCamera(Activity.RESULT_CANCELED);
        app.act("tap Gem kort");
        assertTrue(app.top() instanceof MyCard);
        assertTrue(AppStart.texts(app.top().getWindow().getDecorView()).contains("32 g kulhydrat"));
        assertEquals(photo, AppStart.db(db -> db.getMyCardById(card.getId()).getImagePath()));

        app.act("back");
        app.act("tap Boller > Slet");
        // Answering no to the delete question leaves the card stored.
        app.act("tap Nej");
        assertEquals(1, AppStart.db(DBAdapter::getAllMyCardsAndFavourites).size());
        app.act("tap Boller > Slet");
        app.act("tap Ja");
        assertTrue(AppStart.db(DBAdapter::getAllMyCardsAndFavourites).isEmpty());
        // Answering yes removes the card from the database and from the list on screen.
        assertTrue(AppStart.texts(app.top().findViewById(android.R.id.list)).isEmpty());
    }
}
