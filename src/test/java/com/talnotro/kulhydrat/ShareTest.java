/*
 * Tests sharing an own card through the content service and receiving a shared card from a link.
 * `shareOwnCard` builds a card with a 40×30 PNG photo and presses share and confirm. It waits for
 * either the chooser intent or the share error, so the success test and the failure test can both
 * use it. Received links are opened into `ReceiveCard`, and the test checks that saving copies the
 * photo to a new file and that rejecting deletes the downloaded one. Other cases cover a screen
 * turned during a download, which is held on the service's thread with two latches, an unknown
 * card, a refused upload and a missing link.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talnotro.kulhydrat.activities.Cards;
import com.talnotro.kulhydrat.activities.MyCard;
import com.talnotro.kulhydrat.activities.ReceiveCard;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.model.ObjectCard;

import contentservice.ContentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** An own card with a photo, opened in MyCard, with its share button pressed and confirmed. */
    private static AppStart shareOwnCard() throws Exception {
        AppStart app = new AppStart().launch();
        // A reachable service may open an alert at launch, and it has to be cancelled before the
        // tabs can be tapped.
        if (app.dialog() != null) app.act("tap Cancel");
        File photo = new File(app.top().getFilesDir(), "boller.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40×30 PNG is written, so the receiving side can be checked for those exact
            // sizes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DBAdapter db = new DBAdapter(app.top()).open();
        db.insertMyCard("Boller", 2, "stk", 30, photo.getPath());
        db.close();
        app.act("tap Mine kort og favoritter");
        app.act("tap Boller");
        app.act("tap Del");
        app.act("tap OK");
        // Success ends in an intent caught in `external`, failure in the error dialog. The test
        // waits for whichever comes first.
        app.waitUntil(() -> !app.external.isEmpty() || dialogText(app).contains("Kortet kunne ikke deles"));
        return app;
    }

    private static String dialogText(AppStart app) {
        Dialog dialog = app.dialog();
        // Returns "" when no dialog is open, so callers can use `contains` without checking for
        // null.
        return dialog == null ? "" : String.join(" ", AppStart.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void aSharedCardArrivesWholeWithItsPhotoAndIsSaved() throws Exception {
        HttpServer service = LocalService.start();
        try {
            AppStart app = shareOwnCard();
            Intent chooser = app.external.get(0);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // The link shared in the chooser's text points at the local service's cards API.
            assertTrue(link, link.startsWith("http://localhost:8787/api/cards/"));
            String sentPhoto = AppStart.db(db -> db.getMyCardById(db.getAllMyCardsAndFavourites().get(0).getId()).getImagePath());

            app.act("open " + link);
            app.waitUntil(() -> app.top() instanceof ReceiveCard && app.dialog() == null
                    && AppStart.texts(app.top().getWindow().getDecorView()).contains("30 g kulhydrat"));
            // The received card shows its title, the amount line and a 40×30 image, so it arrived
            // whole.
            assertTrue(AppStart.texts(app.top().getWindow().getDecorView()).containsAll(List.of("Boller", "Boller (2 stk)", "<image 40x30>")));
            app.act("tap Gem kortet");

            assertTrue(app.top() instanceof MyCard);
            List<ObjectCard> own = AppStart.db(DBAdapter::getAllMyCardsAndFavourites);
            assertEquals(2, own.size());
            String receivedPhoto = AppStart.db(db -> db.getMyCardById(own.get(1).getId()).getImagePath());
            // The saved copy has its own path but the same bytes as the photo that was sent.
            assertNotEquals(sentPhoto, receivedPhoto);
            assertArrayEquals(Files.readAllBytes(Path.of(sentPhoto)), Files.readAllBytes(Path.of(receivedPhoto)));

            // a rejected card leaves nothing behind
            app.act("open " + link);
            app.waitUntil(() -> app.dialog() == null && AppStart.texts(app.top().getWindow().getDecorView()).contains("30 g kulhydrat"));
            // The file count is taken while the downloaded image still exists, so the count after
            // rejecting must be one lower.
            File[] before = new File(app.top().getFilesDir(), "cardimages").listFiles();
            app.act("tap Afvis");
            assertTrue(app.top() instanceof Cards);
            assertEquals(before.length - 1, new File(app.top().getFilesDir(), "cardimages").listFiles().length);
            assertEquals(2, AppStart.db(DBAdapter::getAllMyCardsAndFavourites).size());

            // a screen turned while its card still downloads drops that download and its dialog;
            // the service's one thread is held until the screen has turned, so the card can't come sooner
            CountDownLatch held = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // This handler blocks the service's only thread until `release` opens, so the card
            // request below stays queued behind it.
            service.createContext("/hold", exchange -> {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            new Thread(() -> {
                try {
                    new URL("http://localhost:8787/hold").openStream().close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // Waiting on `held` makes sure the thread is blocked before the link is opened.
            held.await();
            app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Activity turned = app.top();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The top activity is swapped for its recreated instance while the download waits. The
            // old progress dialog must close.
            app.stack.set(app.stack.size() - 1, app.stack.get(app.stack.size() - 1).recreate());
            assertFalse(progress.isShowing());
            release.countDown();
            app.waitUntil(() -> app.dialog() == null && AppStart.texts(app.top().getWindow().getDecorView()).contains("30 g kulhydrat"));
            app.settle();
            // The old instance never receives the card, so its top text stays empty.
            assertEquals("", ((TextView) turned.findViewById(R.id.textViewTop)).getText().toString());
            app.act("tap Afvis");

            // An id the service does not know leads to the fetch error dialog, and OK returns to
            // `Cards`.
            app.act("open http://localhost:8787/api/cards/unknown");
            app.waitUntil(() -> dialogText(app).contains("Kortet kunne ikke hentes"));
            app.act("tap OK");
            assertTrue(app.top() instanceof Cards);
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void aRefusedOrFailedUploadShowsTheErrorAndSharesNothing() throws Exception {
        Path otherKey = Files.createTempFile("strings", ".xml");
        // A strings file holding a different upload key makes the service refuse the upload.
        Files.writeString(otherKey, "<string name=\"umbraco_service_upload_card_api_key\">another-key</string>");
        HttpServer refusing = ContentService.start(8787, Path.of("stubs/service/data"), otherKey);
        AppStart app;
        try {
            app = shareOwnCard();
        } finally {
            // The refusing service is stopped right after the first share, so the second share
            // below fails because nothing is listening.
            refusing.stop(0);
        }
        assertTrue(dialogText(app).contains("Kortet kunne ikke deles"));
        assertTrue(app.external.isEmpty());
        app.act("tap OK");

        app.act("tap Del");
        app.act("tap OK");
        app.waitUntil(() -> dialogText(app).contains("Kortet kunne ikke deles"));
        assertTrue(app.external.isEmpty());

        // with the service stopped a link can't be fetched either; no link at all goes home
        app.act("open http://localhost:8787/api/cards/anything");
        app.waitUntil(() -> dialogText(app).contains("Kortet kunne ikke hentes"));
        app.act("tap OK");
        // A `ReceiveCard` started with no link goes straight back to `Cards`.
        app.start(new Intent(app.top(), ReceiveCard.class));
        app.settle();
        assertTrue(app.top() instanceof Cards);
    }
}
