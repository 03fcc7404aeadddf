/*
 * Rebuilds the card table from an XML feed off the main thread and then reports the outcome.
 * Construction opens the database and maps file-name prefixes to image files. doInBackground saves
 * the existing cards, empties the table and turns each card in the XML into an INSERT statement.
 * It then restores the saved cards and sets local image paths from that map. onPostExecute stores
 * the feed's log text and next update time and calls the listener. The database stays open until
 * closeDatabase is called.
 */
package com.talnotro.kulhydrat.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;

import com.talnotro.kulhydrat.helpers.SharedPrefConstants;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SyncronizeHandler extends AsyncTask<Context, Void, Void> {
    private Context ctx;
    private List<InputStream> xmlStreams;

    private DBAdapter db;
    private OnDatabaseHandled mOnDatabaseHandled;
    private String mLoggedItem;
    private String mNextUpdateTime;
    /**
     * Set by any failed step in doInBackground and read on the main thread in onPostExecute. Once
     * true, it stays true for the rest of the task.
     */
    private Boolean isDbOperationFailed = false;

    /**
     * Maps the part of a file name before its first underscore to that file, so "123_apple.jpg"
     * gives the key "123". Asset entries hold the bare file name, while external-storage entries
     * hold the full path.
     */
    private HashMap<String, String> mapAssets;

    public SyncronizeHandler(InputStream xmlFile, Context _ctx, OnDatabaseHandled onDatabaseHandled) {

        setupStart(_ctx, onDatabaseHandled);

        xmlStreams = new ArrayList<>();
        xmlStreams.add(xmlFile);
    }

    private void setupStart(Context _ctx, OnDatabaseHandled onDatabaseHandled) {

        ctx = _ctx;
        db = new DBAdapter(ctx);
        db.open();

        mOnDatabaseHandled = onDatabaseHandled;

        // Fetch list of all primary assets and their path
        mapAssets = new HashMap<>();
        try {
            for (String filename : ctx.getAssets().list("umbracoimages")) {
                String[] splitFilename = filename.split("_");
                mapAssets.put(splitFilename[0], filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Fetch list of all primary asstets on device external storage
        File externalFilesDir = ctx.getApplicationContext().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            File[] f = externalFilesDir.listFiles();
            if (f != null) {
                for (File file : f) {
                    if (file.isFile()) {
                        String path = file.getPath();
                        String[] splitFilename = file.getName().split("_");
                        // External files are added after the bundled assets, so a file with the
                        // same prefix replaces the asset entry.
                        mapAssets.put(splitFilename[0], path);
                    }
                }
            }
        }
    }

    public void closeDatabase() {
        db.close();
    }

    @Override
    protected Void doInBackground(Context... params) {
        ArrayList<ObjectCard> alFavouritesAndMyCards;
        StringBuilder sbStatement;
        StringBuilder sbValue;
        XmlPullParser xpp;
        try {
            // Pre-save favourites and mycards
            alFavouritesAndMyCards = db.getAllCardsWithAllEntries();

            // Delete Table
            db.deleteAllCards();
        } catch (SQLException se) {
            isDbOperationFailed = true;
            return null;
        }

        for (InputStream xmlStream : xmlStreams) {
            try {
                sbStatement = new StringBuilder();
                sbValue = new StringBuilder();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                xpp = factory.newPullParser();
                xpp.setInput(xmlStream, null);

                // Each card starts at a title tag. The text after it becomes the first quoted
                // value, and later texts and tags append further quoted values to sbValue. The
                // next title closes the previous statement with an empty last value. For example,
                // title "Apple" followed by titleDetails "fresh" builds INSERT INTO tblKulhydrat
                // VALUES (null,"Apple","fresh",...,"");
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                    if (xpp.getEventType() == XmlPullParser.START_TAG) {

                        String tagName = xpp.getName();

                        if (tagName.equalsIgnoreCase("title")) {
                            if (sbStatement.length() > 0) {
                                sbValue.append('"');
                                sbValue.append('"');
                                sbStatement.append(sbValue.toString());
                                sbStatement.append(");");
                                db.fillDatabase(sbStatement.toString());
                                sbStatement.setLength(0);
                                sbValue.setLength(0);
                            }

                            sbStatement.append("INSERT INTO tblKulhydrat VALUES (")
                                    .append("null")
                                    .append(",")
                                    .append('"');
                        }

                        if (tagName.equalsIgnoreCase("titleDetails")) {
                            sbValue.append("\"" + escapeQuotes(xpp.nextText()) + "\",");
                        }  // Remember Tag

                        if (tagName.equalsIgnoreCase("log")) {
                            // The CDATA markers are stripped from the tag's text:
                            // "<![CDATA[abc]]>" loses its opening marker and then its last three
                            // characters, which leaves "abc".
                            mLoggedItem = xpp.nextText().replace("<![CDATA[", "");
                            mLoggedItem = mLoggedItem.substring(0, mLoggedItem.length() - 3);
                        }  // Remember Tag
                        if (tagName.equalsIgnoreCase("nextMobilePush"))
                            mNextUpdateTime = xpp.nextText();  // Remember Tag

                        // An image tag adds two "NO" values ahead of the tag's own text, if it has
                        // any.
                        if (tagName.equalsIgnoreCase("imageId")) {
                            sbValue.append("\"NO\"");
                            sbValue.append(",");
                            sbValue.append("\"NO\"");
                            sbValue.append(",");
                        }

                    } else if (xpp.getEventType() == XmlPullParser.TEXT) {

                        String text = xpp.getText();
                        // Text that contains a line break, such as indentation between tags, is
                        // skipped. The text right after a title gets no opening quote because the
                        // statement already ends with one.
                        if (!text.contains("\n")) {
                            if (sbValue.length() > 0)
                                sbValue.append("\"" + escapeQuotes(text) + "\",");
                            else
                                sbValue.append(escapeQuotes(text) + "\",");
                        }
                    }
                    xpp.next();
                }
                // The last card has no following title to close its statement.
                if (sbStatement.length() > 0) {
                    db.fillDatabase(sbStatement.append(sbValue).append("\"\");").toString());
                }
            } catch (SQLException se) {

                isDbOperationFailed = true;
            } catch (XmlPullParserException xppe) {

                isDbOperationFailed = true;
            } catch (IOException ioe) {

                isDbOperationFailed = true;
            } catch (UnsupportedOperationException uoe) {

                isDbOperationFailed = true;
            } finally {

                // This runs after every stream, whether or not parsing succeeded, so the saved
                // cards are written back even on failure.
                try {
                    handleSyncronizeDB(alFavouritesAndMyCards, isDbOperationFailed);
                } catch (SQLException se) {

                    // onPostExecute reports the failure on the main thread.
                    isDbOperationFailed = true;
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Preferences are written only on success, so a failed sync keeps the previous log text
        // and update time.
        if (!isDbOperationFailed) {
            // Save the update and last checked date
            SharedPreferences.Editor editor = ctx.getSharedPreferences(SharedPrefConstants.SHARED_PREF_KEY_HELPER, Context.MODE_PRIVATE).edit();
            editor.putString(SharedPrefConstants.SHARED_PREF_KEY_VERSION_HISTORY_ENTRY, mLoggedItem);
            editor.putString(SharedPrefConstants.SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY, mNextUpdateTime);
            editor.apply();

            mOnDatabaseHandled.onDatabaseHandledSuccess();
        } else {

            mOnDatabaseHandled.onDatabaseHandledFailed(new Throwable("Sync af db fejlede.."));
        }
    }

    /**
     * Doubles each double quote so the text stays inside one quoted SQL value: a"b becomes a""b.
     */
    private static String escapeQuotes(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * When isFreshInserts is false, meaning every step succeeded, only cards that are the user's
     * own or favourites go to syncronizeMyCardsAndFavourites. When it is true, meaning a step
     * failed, every saved card is inserted back with insertAllCards. Either way, image paths are
     * then updated from mapAssets.
     */
    private void handleSyncronizeDB(ArrayList<ObjectCard> alFavouritesAndMyCards, boolean isFreshInserts) throws SQLException {

        if (!isFreshInserts) {
            ArrayList<ObjectCard> arrMerges = new ArrayList<>();
            for (ObjectCard oc : alFavouritesAndMyCards) {

                if (oc.isMine() || oc.isFavourite()) {
                    arrMerges.add(oc);
                }
            }

            db.syncronizeMyCardsAndFavourites(arrMerges);
        } else {

            db.insertAllCards(alFavouritesAndMyCards);
        }

        db.updateLocalPathsOnCards(mapAssets);
    }
}
