/*
 * Wraps one SQLite database with three tables: food cards with nutrition values and flags, meal
 * entries with carb amounts, and named ratios. Callers construct the adapter, call open() to store
 * the writable handle in db, then use the query, insert, update and delete methods, and finally
 * call close(). Every method that touches db depends on open() having run first. Cards travel as
 * ObjectCard in both directions. mapCursorToObjectCard turns a full row into an object and
 * getAllContentValuesOnCard turns an object into column values, while boolean flags are stored as
 * the strings YES and NO. The nested helper creates the schema on first use and adds the four
 * media and sync columns on upgrade.
 */
package com.talnotro.kulhydrat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talnotro.kulhydrat.model.ObjectCard;
import com.talnotro.kulhydrat.model.ObjectMeal;
import com.talnotro.kulhydrat.model.ObjectRatio;

import java.util.ArrayList;
import java.util.HashMap;

public class DBAdapter {

	// Fields for database:////////////////////////////////////////////////////
    private SQLiteDatabase db;
    /**
     * Passed to SQLiteOpenHelper. When an installed database has a lower version, onUpgrade runs,
     * and its ALTER statements assume that older schema lacks the four media and sync columns.
     */
    private static final int DB_VERSION = 2;
    /**
     * Static builders that onCreate appends the CREATE TABLE statements to before executing them.
     * Being static, they are shared by every adapter instance in the process.
     */
    private static StringBuilder strCreate = new StringBuilder();
    private static StringBuilder strCreateMeals = new StringBuilder();
    private static StringBuilder strCreateRatios = new StringBuilder();

	private final Context context;

	/**
	 * Owns the connection: getWritableDatabase opens the file and runs onCreate or onUpgrade first
	 * when needed.
	 */
	private DatabaseHelper DBHelper;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Stores the writable database in db, which every query and write method below uses. Returns
	 * this so construction and opening can be chained.
	 */
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Hands out the helper's writable database without assigning it to db, so callers of the other
	 * methods still need open().
	 */
	public SQLiteDatabase getDatabase() throws SQLException {
		return DBHelper.getWritableDatabase();
	}

	/**
	 * Closes the helper's database, the same one open() stored in db. The db field is not reset,
	 * so open() must run again before further use.
	 */
	public void close() {
		DBHelper.close();
	}

	/**
	 * Executes the string as a single SQL statement on the opened database. This suits statements
	 * that return no rows, such as INSERT or CREATE.
	 */
	public void fillDatabase(final String data) {

		db.execSQL(data);

	}

	// Fields for querying: ///////////////////////////////////////////////
	public static final String DB_NAME = "dbKulhydrat";
	/**
	 * Table and column names used to build every query. The CREATE statements in DatabaseHelper
	 * use the same constants, so renaming one changes the schema only for databases created
	 * afterwards.
	 */
	public static final String DB_TABLE = "tblKulhydrat";
	public static final String DB_TABLE_MEALS = "tblMeals";
	public static final String DB_TABLE_RATIOS = "tblRatios";
	/**
	 * _id is the autoincrement primary key in all three tables.
	 */
	public static final String colID = "_id";
	public static final String colTitle = "title";
	public static final String colTitleDetails = "titleDetails";
	public static final String colUnitAmount = "unitAmount";
	public static final String colUnit = "unit";
	public static final String colCarbon = "carbon";
	public static final String colEnergy = "energy";
	public static final String colFibreDietary = "fibreDietary";
	public static final String colSugar = "sugar";
	public static final String colFat = "fat";
	public static final String colFatSaturated = "fatSaturated";
	public static final String colImagePath = "imagePath";
	public static final String colCategory = "category";
	public static final String colIsHealthy = "isHealthy";
	public static final String colIsTempAddedCarb = "isTempAddedCarb";
	public static final String colIsMine = "isMine";
	public static final String colIsFavourite = "isFav";
    public static final String colImageMediaId = "mediaId";
    public static final String colImageMediaName = "mediaName";
	public static final String colLocalPath = "localpath";
    public static final String colUmbracoId = "umbracoId";
	public static final String colMealName = "mealName";
	public static final String colMealUnit = "mealUnit";
	public static final String colMealAmount = "mealAmount";
	public static final String colMealCarbon = "mealCarbs";
	public static final String colRatioName = "ratioName";
	public static final String colRatio = "ratio";

	// //////////////////////////// GET SINGLE CARD STATEMENTS

	// Card:

	// Get all cards with media information - Hand Pick columns:
	public ArrayList<ObjectCard> getAllCardsWithMediaInformation()
    {
        // Reads only the id, title and media fields, which is what updateLocalPathsOnCards needs
        // to match media ids to cards. Every other ObjectCard field is left unset.
        ArrayList<ObjectCard> lstCards = null;
        String[] cols = new String[]
                {
                        colID ,colTitle,colImageMediaId, colImageMediaName, colUmbracoId, colLocalPath
                };
        String order = null;
        // No selection and no order, so every card row comes back in whatever order SQLite
        // returns.
        Cursor cursorCards = db.query(DB_TABLE, cols, null, null, null, null, order);
        lstCards = new ArrayList<ObjectCard>();

        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs
        // and an empty list is returned.
        cursorCards.moveToFirst();

        while(cursorCards.isAfterLast() == false)
        {
            ObjectCard card = new ObjectCard();
            card.setId(cursorCards.getInt(cursorCards.getColumnIndexOrThrow(colID)));
            card.setTitle(cursorCards.getString(cursorCards.getColumnIndexOrThrow(colTitle)));
            card.setImageMediaId(cursorCards.getInt(cursorCards.getColumnIndexOrThrow(colImageMediaId)));
            card.setImageMediaName(cursorCards.getString(cursorCards.getColumnIndexOrThrow(colImageMediaName)));
            card.setLocalPath(cursorCards.getString(cursorCards.getColumnIndexOrThrow(colLocalPath)));
            card.setUmbracoId(cursorCards.getInt(cursorCards.getColumnIndexOrThrow(colUmbracoId)));


            lstCards.add(card);
            cursorCards.moveToNext();
        }

        cursorCards.close();

        return lstCards;
    }

	// Get all cards with all entries:
	public ArrayList<ObjectCard> getAllCardsWithAllEntries() throws SQLException {
		// A null projection returns every column. mapCursorToObjectCard needs all of them because
		// it looks each one up with getColumnIndexOrThrow.
		ArrayList<ObjectCard> lstCards = null;
		String[] colKeys = null;
		String selection = null;
		String order = null;
		Cursor cursorCards = db.query(DB_TABLE, colKeys, selection, null, null,
				null, order);
		lstCards = new ArrayList<ObjectCard>();

		cursorCards.moveToFirst();

		while (cursorCards.isAfterLast() == false) {

			// Each row becomes a full ObjectCard, including category and every flag.
			lstCards.add(mapCursorToObjectCard(cursorCards));
			cursorCards.moveToNext();
		}

		cursorCards.close();

		return lstCards;

	}

	public ArrayList<ObjectCard> getAllCardsReadyForImageDownload() throws SQLException {
		ArrayList<ObjectCard> lstCards = null;
		String[] colKeys = null;
		String order = null;
        // Matches only rows whose localpath is the empty string. Rows where it is NULL, the column
        // default, are not returned, because NULL compared with '' is not true in SQL.
        String selection = "localpath=''";
		Cursor cursorCards = db.query(DB_TABLE, colKeys, selection, null, null, null, order);
		lstCards = new ArrayList<ObjectCard>();

		cursorCards.moveToFirst();

		while (cursorCards.isAfterLast() == false) {

			lstCards.add(mapCursorToObjectCard(cursorCards));
			cursorCards.moveToNext();
		}

		cursorCards.close();

		return lstCards;
    }

	// get all MFs:
	public ArrayList<ObjectCard> getAllMyCardsAndFavourites()
			throws SQLException {
		// Returns cards flagged as the user's own or as favourites, sorted by title. Only the id,
		// the title and the two flags are copied onto each card.
		ArrayList<ObjectCard> lstCards = null;
		String[] cols = new String[] { colID, colTitle, colTitleDetails,
				colIsMine, colIsFavourite };
		// Flags are compared with the literal YES, matching how getAllContentValuesOnCard and the
		// favourite setters write them.
		String selection = colIsMine + "='YES' OR " + colIsFavourite + "='YES'";
		String order = colTitle + " ASC";
		Cursor cursorCards = db.query(DB_TABLE, cols, selection, null, null,
				null, order);
		lstCards = new ArrayList<ObjectCard>();

		cursorCards.moveToFirst();

		while (cursorCards.isAfterLast() == false) {
			ObjectCard card = new ObjectCard();
			card.setId(cursorCards.getInt(cursorCards
					.getColumnIndexOrThrow(colID)));
			card.setTitle(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colTitle)));
			card.setIsMine(cursorCards
					.getString(
                            cursorCards
							.getColumnIndexOrThrow(colIsMine)).equals("YES"));
			card.setIsFavourite(cursorCards
					.getString(
                            cursorCards
							.getColumnIndexOrThrow(colIsFavourite)).equals(
							"YES"));

			lstCards.add(card);
			cursorCards.moveToNext();
		}

		cursorCards.close();

		return lstCards;
	}

	// Get card by id:
	public ObjectCard getCardById(int id) throws SQLException {
		String selection = colID + "=" + id;
		Cursor cursorCards = db.query(DB_TABLE,
                                      null,
                                      selection,
                                      null,
                                      null,
                                      null,
                                      null);
		// Expects a row with this id to exist. The result of moveToFirst is not checked, and
		// reading from an empty cursor throws.
		cursorCards.moveToFirst();
		// Copies the nutrition, image and sync columns plus the healthy and favourite flags.
		// Category, isMine and isTempAddedCarb are not read here.
		ObjectCard card = new ObjectCard();
		card.setId(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colID)));
		card.setTitle(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colTitle)));
		card.setTitleDetails(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colTitleDetails)));
		// unitAmount and carbon are declared INTEGER in the schema. SQLite's INTEGER affinity
		// still keeps a non-integral value such as 2.5 as REAL, so getDouble returns it unchanged.
		card.setUnitAmount(cursorCards.getDouble(cursorCards
				.getColumnIndexOrThrow(colUnitAmount)));
		card.setUnit(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colUnit)));

		card.setCarbon(cursorCards.getDouble(cursorCards
				.getColumnIndexOrThrow(colCarbon)));
		card.setEnergy(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colEnergy)));
		card.setFat(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colFat)));
		card.setFatSaturated(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colFatSaturated)));
		card.setFibreDietary(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colFibreDietary)));
		card.setImagePath(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colImagePath)));

		card.setSugar(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colSugar)));
		card.setLocalPath(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colLocalPath)));
        card.setImageMediaId(cursorCards.getInt(cursorCards
                .getColumnIndexOrThrow(colImageMediaId)));
        card.setImageMediaName(cursorCards.getString(cursorCards
                .getColumnIndexOrThrow(colImageMediaName)));
        card.setUmbracoId(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colUmbracoId)));
		card.setIsHealthy(cursorCards
				.getString(
                        cursorCards
						.getColumnIndexOrThrow(colIsHealthy))
				.equals("YES"));
		card.setIsFavourite(cursorCards
				.getString(
                        cursorCards
						.getColumnIndexOrThrow(colIsFavourite))
				.equals("YES"));

		cursorCards.close();
		return card;
	}

	// get my card by id:
	public ObjectCard getMyCardById(int id) throws SQLException {
		// Reads only the fields a user-entered card carries, as written by insertMyCard and
		// updateMyCard. Like getCardById, it expects the id to exist.
		String[] cols = new String[] { colID, colTitle, colTitleDetails,
				colUnitAmount, colUnit, colCarbon, colImagePath };
		String selection = colID + "=" + id;
		Cursor cursorCards = db.query(DB_TABLE, cols, selection, null, null,
				null, null);
		cursorCards.moveToFirst();
		ObjectCard card = new ObjectCard();
		card.setId(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colID)));
		card.setTitle(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colTitle)));
		card.setTitleDetails(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colTitleDetails)));
		card.setUnitAmount(cursorCards.getDouble(cursorCards
				.getColumnIndexOrThrow(colUnitAmount)));
		card.setUnit(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colUnit)));

		card.setCarbon(cursorCards.getDouble(cursorCards
				.getColumnIndexOrThrow(colCarbon)));
		card.setImagePath(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colImagePath)));

		cursorCards.close();
		return card;
	}

	// Categories - get distinct category:
	public ArrayList<String> getAllCategories() throws SQLException {
		ArrayList<String> lstCategories = null;
		String[] cols = new String[] { colID, colCategory };
		// Excludes empty categories. NULL categories drop out as well, since NULL <> '' is not
		// true.
		String selection = colCategory + " <> ''";
		// Grouping by category yields one row per distinct value: three cards in Fruit and two in
		// Bread give two strings. No ORDER BY is given, so the list order is whatever SQLite
		// produces.
		Cursor cursorCards = db.query(DB_TABLE, cols, selection, null,
				colCategory, null, null);
		lstCategories = new ArrayList<String>();

		cursorCards.moveToFirst();

		while (cursorCards.isAfterLast() == false) {
			String category = cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colCategory));
			lstCategories.add(category);

			cursorCards.moveToNext();
		}

		cursorCards.close();

		return lstCategories;
	}

	// Get card by category:
	public ArrayList<ObjectCard> getCardsByCategory(String category)
			throws SQLException {
		ArrayList<ObjectCard> lstCards = null;
		String[] cols = new String[] { colID, colTitle, colTitleDetails,
				colIsHealthy, colIsMine };
		// The category is bound as a parameter, so quotes in it are matched literally.
		// String.valueOf turns a null argument into the text null.
		String selection = colCategory + "= ?";
		String[] parameters = new String[] { String.valueOf(category) };
		String order = colTitle + " ASC";
		Cursor cursorCards = db.query(DB_TABLE, cols, selection, parameters, null,
				null, order);
		cursorCards.moveToFirst();
		lstCards = new ArrayList<ObjectCard>();

		cursorCards.moveToFirst();

		while (cursorCards.isAfterLast() == false) {
			ObjectCard card = new ObjectCard();
			card.setId(cursorCards.getInt(cursorCards
					.getColumnIndexOrThrow(colID)));
			card.setTitle(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colTitle)));
			card.setTitleDetails(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colTitleDetails)));
			// Calling equals on the YES literal makes a NULL flag map to false instead of
			// throwing.
			card.setIsHealthy("YES"
					.equals(cursorCards.getString(cursorCards
							.getColumnIndexOrThrow(colIsHealthy))));
			card.setIsMine("YES".equals(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colIsMine))));

			lstCards.add(card);
			cursorCards.moveToNext();
		}

		cursorCards.close();

		return lstCards;
	}

	// Search for card based on title and titledetails:
	public ArrayList<ObjectCard> searchCards(String searchWord)
			throws SQLException {
		ArrayList<ObjectCard> lstCards = null;
		String[] cols = new String[] { colID, colTitle, colTitleDetails,
				colIsHealthy, colIsMine };
		// A card matches when the word appears anywhere in its title or its details. SQLite's LIKE
		// ignores ASCII case, so rice finds Rice, and any % or _ in the search word acts as a
		// wildcard.
		String selection = colTitle + " LIKE ? OR " + colTitleDetails
				+ " LIKE ?";
		String[] parameters = new String[] { "%" + searchWord + "%",
				"%" + searchWord + "%" };
		String order = colTitle + " ASC";
		Cursor cursorCards = db.query(DB_TABLE, cols, selection, parameters,
				null, null, order);
		cursorCards.moveToFirst();
		lstCards = new ArrayList<ObjectCard>();

		cursorCards.moveToFirst();

		while (cursorCards.isAfterLast() == false) {
			ObjectCard card = new ObjectCard();
			card.setId(cursorCards.getInt(cursorCards
					.getColumnIndexOrThrow(colID)));
			card.setTitle(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colTitle)));
			card.setTitleDetails(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colTitleDetails)));
			card.setIsHealthy("YES"
					.equals(cursorCards.getString(cursorCards
							.getColumnIndexOrThrow(colIsHealthy))));
			card.setIsMine("YES".equals(cursorCards.getString(cursorCards
					.getColumnIndexOrThrow(colIsMine))));

			lstCards.add(card);
			cursorCards.moveToNext();
		}

		cursorCards.close();

		return lstCards;
	}

	// ///////////////////////////////// USERINPUT AND SETTINGS STATEMENTS

	// Insert all cards:
	public void insertAllCards(ArrayList<ObjectCard> cards)
            throws SQLException
    {
        // Each card is inserted as its own statement, outside any transaction. A failed insert
        // returns -1, which is not checked, and the loop moves on to the next card.
        for(ObjectCard card : cards)
        {
            ContentValues newCardValues = getAllContentValuesOnCard(card);
            db.insert(DB_TABLE, null, newCardValues);
        }
	}

	// insert myCard:
	public long insertMyCard(String a_Title, double a_unitAmount,
			String a_unit, double a_carb, String a_imagePath) {
		// Creates a user-owned card: isMine is set to YES and isFav falls back to its column
		// default NO. Returns the new row id, or -1 if the insert fails.
		ContentValues newCardValue = new ContentValues();
		newCardValue.put(colTitle, a_Title);
		newCardValue.put(colUnitAmount, a_unitAmount);
		newCardValue.put(colUnit, a_unit);
		newCardValue.put(colCarbon, a_carb);
		newCardValue.put(colImagePath, a_imagePath);
		newCardValue.put(colIsMine, "YES");

		return db.insert(DB_TABLE, null, newCardValue);
	}

	// update myCard:
	public int updateMyCard(int a_id, String a_Title, double a_unitAmount,
			String a_unit, double a_carb, String a_imagePath) {
		ContentValues newCardValue = new ContentValues();
		newCardValue.put(colTitle, a_Title);
		newCardValue.put(colUnitAmount, a_unitAmount);
		newCardValue.put(colUnit, a_unit);
		newCardValue.put(colCarbon, a_carb);
		// The string 0 means keep the current image path, so only the other four columns are
		// written. Any other value, including the empty string, replaces the path. Returns the
		// number of rows changed, which is 0 when the id is absent.
		if (!a_imagePath.equalsIgnoreCase("0")) {
			newCardValue.put(colImagePath, a_imagePath);
		}
		String where = colID + "=" + a_id;
		return db.update(DB_TABLE, newCardValue, where, null);
	}

	/**
	 * Sets localpath on the single card with this row id.
	 */
	public void updateLocalPathOnCard(int id, String localPath) throws SQLException {

		String where = colID + "=" + id;
		ContentValues updaterValue = new ContentValues();
		updaterValue.put(colLocalPath, localPath);
		db.update(DB_TABLE, updaterValue, where, null);

	}

	public void updateLocalPathsOnCards(HashMap<String, String> pairDict) throws SQLException {

		// pairDict maps a media id, written as a decimal string, to a local file path. Every card
		// whose mediaId equals a key gets that path. For example, with 42 mapped to /files/a.jpg,
		// all cards sharing media id 42 are updated, while cards whose id is not a key keep their
		// localpath.
		ArrayList<ObjectCard> lstCards = getAllCardsWithMediaInformation();

		if (lstCards != null) {

			for (ObjectCard aCard : lstCards) {

				// The int media id is turned into a string so it can be compared as text with the
				// map keys. A key written as 042 therefore would not match 42.
				if (pairDict.containsKey(String.valueOf(aCard.getImageMediaId()))) {

					String localPath = pairDict.get(String.valueOf(aCard.getImageMediaId()));
					String where = colID + "=" + aCard.getId();
					ContentValues updaterValue = new ContentValues();
					updaterValue.put(colLocalPath, localPath);
					db.update(DB_TABLE, updaterValue, where, null);

				}

			}

		}

	}

	// Insert my cards and update favourite flags based on cards downloaded from umbraco:
	public void syncronizeMyCardsAndFavourites(ArrayList<ObjectCard> myCards)
            throws SQLException
    {
        // For each downloaded card, the code finds the local row it refers to. Own cards are then
        // inserted as new rows, while other cards only have their favourite and own flags
        // overwritten on the matched rows.
        if(myCards != null)
        {
            for(ObjectCard myCard : myCards)
            {
                String whereClause = null;
                String[] dataToBeUpdated;

                boolean bhasSpecifiedTitleDetails = false;

                boolean bHasItem = false;

                // Only a positive umbracoId is looked up, since 0 is the column default for rows
                // that arrived without one.
                if (myCard.getUmbracoId() > 0) {

                    try {
                        // The feed's rows carry umbracoId, so a row with this id is the same card
                        // even when its title has changed.
                        if (DatabaseUtils.queryNumEntries(db, DB_TABLE, colUmbracoId + "=?",
                                new String[]{String.valueOf(myCard.getUmbracoId())}) > 0) {
                            bHasItem = true;
                        }
                    } catch (Exception exX) {
                        // a failed lookup falls back to matching on title
                    }

                }

                // Matches by umbracoId when that id exists locally. Otherwise it matches by title,
                // and adds titleDetails to the condition only when the details are non-empty. For
                // example, umbracoId 0 with title Apple and empty details selects every row titled
                // Apple.
                if (bHasItem) {
                    whereClause = colUmbracoId + "=?";
                    dataToBeUpdated = new String[]{String.valueOf(myCard.getUmbracoId())};
                } else {
                    if (myCard.getTitleDetails() != null && myCard.getTitleDetails().isEmpty() == false) {
                        bhasSpecifiedTitleDetails = true;
                    }
                    if (bhasSpecifiedTitleDetails) {
                        whereClause = colTitle + "=?" + " AND " + colTitleDetails + " =?";
                        dataToBeUpdated = new String[]{myCard.getTitle(), myCard.getTitleDetails()};
                    } else {
                        whereClause = colTitle + "=?";
                        dataToBeUpdated = new String[]{myCard.getTitle()};
                    }
                }
                // These flag values are used only by the update branch below.
                ContentValues values = new ContentValues();
                values.put(colIsFavourite, myCard.isFavourite() == true ? "YES" : "NO");
                values.put(colIsMine, myCard.isMine() == true ? "YES" : "NO");

                // Own cards are inserted with all their fields whether or not a matching row was
                // found, so the where clause is not used for them. Other cards only change flags
                // on rows that already exist, and an update matching no row does nothing.
                if (myCard.isMine()) {
                    ContentValues newCardValues = getAllContentValuesOnCard(myCard);
                    db.insert(DB_TABLE, null, newCardValues);
                } else {
                    db.update(DB_TABLE, values, whereClause, dataToBeUpdated);
                }
            }
        }
	}

	/**
	 * Requires a cursor holding every column of tblKulhydrat, as a null projection returns.
	 * getColumnIndexOrThrow throws IllegalArgumentException for any missing column.
	 */
	private ObjectCard mapCursorToObjectCard(Cursor cursorCards) {

		ObjectCard card = new ObjectCard();

		card.setId(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colID)));
		card.setTitle(cursorCards
				.getString(cursorCards
						.getColumnIndexOrThrow(colTitle)));
		card.setTitleDetails(cursorCards
				.getString(cursorCards
						.getColumnIndexOrThrow(colTitleDetails)));
		card.setUnitAmount(cursorCards.getDouble(cursorCards
				.getColumnIndexOrThrow(colUnitAmount)));
		card.setUnit(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colUnit)));

		card.setCarbon(cursorCards.getDouble(cursorCards
				.getColumnIndexOrThrow(colCarbon)));
		card.setEnergy(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colEnergy)));
		card.setFibreDietary(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colFibreDietary)));
		card.setSugar(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colSugar)));
		card.setFat(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colFat)));
		card.setFatSaturated(cursorCards.getFloat(cursorCards
				.getColumnIndexOrThrow(colFatSaturated)));

		card.setImagePath(cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colImagePath)));
		card.setCategory(cursorCards
				.getString(cursorCards
						.getColumnIndexOrThrow(colCategory)));

		// Each flag is true only when the stored text is exactly YES. NULL or any other value
		// gives false.
		if (cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colIsHealthy)) != null
				&& cursorCards
						.getString(
                                cursorCards
										.getColumnIndexOrThrow(colIsHealthy))
						.equals("YES"))
        {
			card.setIsHealthy(true);
		} else
        {
			card.setIsHealthy(false);
		}

		if (cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colIsTempAddedCarb)) != null
				&& cursorCards
						.getString(
                                cursorCards
										.getColumnIndexOrThrow(colIsTempAddedCarb))
						.equals("YES")) {
			card.setIsTempAddedCarb(true);
		} else {
			card.setIsTempAddedCarb(false);
		}

		if (cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colIsMine)) != null
				&& cursorCards
						.getString(
                                cursorCards
										.getColumnIndexOrThrow(colIsMine))
						.equals("YES")) {
			card.setIsMine(true);
		} else {
			card.setIsMine(false);
		}

		if (cursorCards.getString(cursorCards
				.getColumnIndexOrThrow(colIsFavourite)) != null
				&& cursorCards
						.getString(
                                cursorCards
										.getColumnIndexOrThrow(colIsFavourite))
						.equals("YES")) {
			card.setIsFavourite(true);
		} else {
			card.setIsFavourite(false);
		}

        card.setImageMediaId(cursorCards.getInt(cursorCards
                .getColumnIndexOrThrow(colImageMediaId)));
        card.setImageMediaName(cursorCards.getString(cursorCards
                .getColumnIndexOrThrow(colImageMediaName)));
		card.setLocalPath(cursorCards
				.getString(cursorCards
						.getColumnIndexOrThrow(colLocalPath)));
        card.setUmbracoId(cursorCards.getInt(cursorCards
				.getColumnIndexOrThrow(colUmbracoId)));

		return card;
	}

	/**
	 * Builds the column values for a full card insert. _id and umbracoId are not included, so
	 * SQLite assigns _id and umbracoId takes its default 0. Booleans are written as YES or NO.
	 */
	private ContentValues getAllContentValuesOnCard(ObjectCard card) {
		ContentValues newValues = new ContentValues();

		newValues.put(colTitle, card.getTitle());
		newValues.put(colTitleDetails, card.getTitleDetails());
		newValues.put(colUnitAmount, card.getUnitAmount());
		newValues.put(colUnit, card.getUnit());
		newValues.put(colCarbon, card.getCarbon());
		newValues.put(colEnergy, card.getEnergy());

		newValues.put(colFibreDietary, card.getFibreDietary());
		newValues.put(colSugar, card.getSugar());
		newValues.put(colFat, card.getFat());
		newValues.put(colFatSaturated, card.getFatSaturated());
		newValues.put(colImagePath, card.getImagePath());

		newValues.put(colCategory, card.getCategory());
		newValues.put(colIsHealthy, card.isHealthy() == true ? "YES" : "NO");
		newValues.put(colIsTempAddedCarb,
                      card.isTempAddedCarb() == true ? "YES" : "NO");
		newValues.put(colIsMine, card.isMine() == true ? "YES" : "NO");
		newValues.put(colIsFavourite, card.isFavourite() == false ? "NO"
				: "YES");

        newValues.put(colImageMediaId, card.getImageMediaId());
        newValues.put(colImageMediaName, card.getImageMediaName());
		newValues.put(colLocalPath, card.getLocalPath());

		return newValues;

	}

	// set favourite for myCard:
	public int setFavourite(int a_id) {
		// Marks one card as favourite and returns how many rows changed, which is 0 when no card
		// has this id.
		ContentValues newCardValue = new ContentValues();
		newCardValue.put(colIsFavourite, "YES");
		String where = colID + "=" + a_id;
		return db.update(DB_TABLE, newCardValue, where, null);
	}

	// checks if myCard:
	public boolean IsMine(int a_id) {
		// Expects the row to exist with a non-NULL isMine value, because the first row is read and
		// equals is called on it directly.
		String[] cols = new String[] { colIsMine };
		String selection = colID + "=" + a_id;
		Cursor cursorCards = db.query(DB_TABLE, cols, selection, null, null,
				null, null);
		cursorCards.moveToFirst();
		boolean isMine = cursorCards
				.getString(cursorCards
						.getColumnIndexOrThrow(colIsMine))
				.equals("YES");
		cursorCards.close();

		return isMine;
	}

	// set not favourite for myCard:
	public int setNotFavourite(int a_id) {
		// Counterpart of setFavourite: writes NO and returns the number of rows changed.
		ContentValues newCardValue = new ContentValues();
		newCardValue.put(colIsFavourite, "NO");
		String where = colID + "=" + a_id;
		return db.update(DB_TABLE, newCardValue, where, null);
	}

	public int deleteCard(int id) throws SQLException {

		// Returns the number of deleted rows, which is 0 if the id is absent.
		String where = colID + "=" + id;
		return db.delete(DB_TABLE, where, null);
	}

	public int deleteAllCards() throws SQLException {
		// A null where clause removes every card, including the user's own cards and favourites.
		return db.delete(DB_TABLE, null, null);
	}

	// //////////////////////////// MEAL STATEMENTS

	public ArrayList<ObjectMeal> getAllMeals() throws SQLException {
		// Loads every meal sorted by name; the amount and carbon values are read as doubles.
		ArrayList<ObjectMeal> lstMeals = null;
		String[] cols = new String[] { colID, colMealName, colMealAmount,
				colMealCarbon, colMealUnit };
		Cursor cursorMeals = db.query(DB_TABLE_MEALS, cols, null, null, null,
				null, colMealName + " ASC");
		cursorMeals.moveToFirst();
		lstMeals = new ArrayList<ObjectMeal>();

		cursorMeals.moveToFirst();

		while (cursorMeals.isAfterLast() == false) {
			ObjectMeal meal = new ObjectMeal();
			meal.setMealId(cursorMeals.getInt(cursorMeals
					.getColumnIndexOrThrow(colID)));
			meal.setMealName(cursorMeals.getString(cursorMeals
					.getColumnIndexOrThrow(colMealName)));
			meal.setMealUnit(cursorMeals.getString(cursorMeals
					.getColumnIndexOrThrow(colMealUnit)));
			meal.setMealAmount(cursorMeals.getDouble(cursorMeals
					.getColumnIndexOrThrow(colMealAmount)));
			meal.setMealCarbon(cursorMeals.getDouble(cursorMeals
					.getColumnIndexOrThrow(colMealCarbon)));

			lstMeals.add(meal);

			cursorMeals.moveToNext();
		}

		cursorMeals.close();

		return lstMeals;
	}

	public int getAllMealsCount() throws SQLException {
		// queryNumEntries returns a long count, which is narrowed to int here.
		return (int) DatabaseUtils
				.queryNumEntries(db, DB_TABLE_MEALS);
	}

	public double getCarbonCount() throws SQLException {
		// SUM over mealCarbs is computed by SQLite in one aggregate row. For example, meals of
		// 12.5 and 30 give 42.5.
		String[] cols = new String[] { "SUM(" + colMealCarbon + ")" };
		Cursor cursorMeals = db.query(DB_TABLE_MEALS, cols, null, null, null,
				null, null);
		cursorMeals.moveToFirst();
		double count = 0;
		// An aggregate without GROUP BY always yields exactly one row, so this branch runs even
		// when the table is empty, where SUM is NULL.
		if (cursorMeals.getCount() > 0) {
			count = cursorMeals.getDouble(0);
		}
		cursorMeals.close();

		return count;
	}

	public int deleteMeal(int id) throws SQLException {

		// Deletes one meal by id and returns the number of rows removed.
		String where = colID + "=" + id;
		return db.delete(DB_TABLE_MEALS, where, null);
	}

	public int deleteAllMeals() throws SQLException {
		return db.delete(DB_TABLE_MEALS, null, null);
	}

	public long insertMeal(String mealName, String mealUnit,
			double a_mealAmount, double a_mealCarbon) {
		// Adds one meal row and returns its id, or -1 on failure.
		ContentValues newMealValue = new ContentValues();
		newMealValue.put(colMealName, mealName);
		newMealValue.put(colMealUnit, mealUnit);
		newMealValue.put(colMealAmount, a_mealAmount);
		newMealValue.put(colMealCarbon, a_mealCarbon);

		return db.insert(DB_TABLE_MEALS, null, newMealValue);
	}

	// //////////////////////////// RATIO STATEMENTS

	public ArrayList<ObjectRatio> getAllRatios() throws SQLException {
		// Loads every ratio sorted by name, reading the ratio value as a float.
		ArrayList<ObjectRatio> lstRatios = null;
		String[] cols = new String[] { colID, colRatioName, colRatio };
		Cursor cursorRatios = db.query(DB_TABLE_RATIOS, cols, null, null, null,
				null, colRatioName + " ASC");
		cursorRatios.moveToFirst();
		lstRatios = new ArrayList<ObjectRatio>();

		cursorRatios.moveToFirst();

		while (cursorRatios.isAfterLast() == false) {
			ObjectRatio ratio = new ObjectRatio();
			ratio.setRatioId(cursorRatios.getInt(cursorRatios
					.getColumnIndexOrThrow(colID)));
			ratio.setRatioName(cursorRatios.getString(cursorRatios
					.getColumnIndexOrThrow(colRatioName)));
			ratio.setRatio(cursorRatios.getFloat(cursorRatios
					.getColumnIndexOrThrow(colRatio)));

			lstRatios.add(ratio);

			cursorRatios.moveToNext();
		}

		cursorRatios.close();

		return lstRatios;
	}

	public float getRatioById(int ratioId) throws SQLException {
		float val = 0;

		String[] cols = new String[] { colID, colRatioName, colRatio };
		String selection = colID + "=" + ratioId;
		Cursor cursorRatios = db.query(DB_TABLE_RATIOS, cols, selection, null,
				null, null, null);
		cursorRatios.moveToFirst();

		// Reads by position: index 2 is colRatio because of the order in cols above, so reordering
		// cols changes which column is returned. The id must exist, as the first row is read
		// without a check.
		val = cursorRatios.getFloat(2);
		cursorRatios.close();

		return val;
	}

	public int getAllRatiosCount() throws SQLException {
		// Counts all ratio rows, narrowing the long result to int.
		return (int) DatabaseUtils
				.queryNumEntries(db, DB_TABLE_RATIOS);
	}

	public int deleteRatio(int id) throws SQLException {

		// Deletes one ratio by id and returns the number of rows removed.
		String where = colID + "=" + id;
		return db.delete(DB_TABLE_RATIOS, where, null);
	}

	public int deleteAllRatios() throws SQLException {
		// Removes every ratio row.
		return db.delete(DB_TABLE_RATIOS, null, null);
	}

	public long insertRatio(String ratioName, float a_ratio) {
		// Adds one named ratio and returns its row id, or -1 on failure.
		ContentValues newRatioValue = new ContentValues();
		newRatioValue.put(colRatioName, ratioName);
		newRatioValue.put(colRatio, a_ratio);

		return db.insert(DB_TABLE_RATIOS, null, newRatioValue);
	}

	// //////////////////////// HELP STATEMENTS
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Opens dbKulhydrat at DB_VERSION with the default cursor factory.
		 */
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs only when the database file does not yet exist. It builds the current schema
		 * directly, media and sync columns included, so new installs never pass through onUpgrade.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {

				strCreate.append("create table if not exists ");
				strCreate.append(DB_TABLE);
				strCreate.append("(");
				strCreate.append(colID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
				strCreate.append(colTitle + " VARCHAR,");
				strCreate.append(colTitleDetails + " VARCHAR,");
				strCreate.append(colUnitAmount + " INTEGER,");
				strCreate.append(colUnit + " VARCHAR,");
				strCreate.append(colCarbon + " INTEGER,");
				strCreate.append(colEnergy + " INTEGER,");
				strCreate.append(colFibreDietary + " FLOAT,");
				strCreate.append(colSugar + " FLOAT,");
				strCreate.append(colFat + " FLOAT,");
				strCreate.append(colFatSaturated + " FLOAT,");
				strCreate.append(colImagePath + " VARCHAR,");
				strCreate.append(colCategory + " VARCHAR,");
				strCreate.append(colIsHealthy + " VARCHAR,");
				strCreate.append(colIsTempAddedCarb + " VARCHAR,");
				strCreate.append(colIsMine + " VARCHAR,");
				// isFav defaults to NO, so rows inserted without it, as in insertMyCard, read as
				// not favourite.
				strCreate.append(colIsFavourite + " VARCHAR DEFAULT 'NO',");
                // These four columns are the same ones onUpgrade adds, so fresh and upgraded
                // databases end up with one schema.
                strCreate.append(colImageMediaId +" INTEGER DEFAULT 0,");
                strCreate.append(colImageMediaName + " VARCHAR DEFAULT NULL,");
                strCreate.append(colUmbracoId +" INTEGER DEFAULT 0,");
                strCreate.append(colLocalPath + " VARCHAR DEFAULT NULL");

				strCreate.append(");");

				strCreateMeals.append("create table if not exists ");
				strCreateMeals.append(DB_TABLE_MEALS);
				strCreateMeals.append("(");
				strCreateMeals.append(colID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
				strCreateMeals.append(colMealName + " VARCHAR, ");
				strCreateMeals.append(colMealUnit + " VARCHAR, ");
				strCreateMeals.append(colMealAmount + " INTEGER, ");
				strCreateMeals.append(colMealCarbon + " INTEGER");
				strCreateMeals.append(");");

				strCreateRatios.append("create table if not exists ");
				strCreateRatios.append(DB_TABLE_RATIOS);
				strCreateRatios.append("(");
				strCreateRatios.append(colID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
				strCreateRatios.append(colRatioName + " VARCHAR, ");
				strCreateRatios.append(colRatio + " FLOAT");
				strCreateRatios.append(");");

				// Writes the three generated statements to the debug log before they run.
				Log.d("strbuild: ", strCreate.toString());
				Log.d("strbuild: ", strCreateMeals.toString());
				Log.d("strbuild: ", strCreateRatios.toString());

				// The tables are created in order. An SQLException from any statement is caught
				// and printed, and the statements after it are skipped.
				db.execSQL(strCreate.toString());
				db.execSQL(strCreateMeals.toString());
				db.execSQL(strCreateRatios.toString());

			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Runs when the stored version is lower than DB_VERSION. Each ALTER adds one column
			// with its default, so existing rows get mediaId 0, umbracoId 0, and NULL for the
			// media name and local path. The four statements assume the old table has none of
			// these columns, which holds only when oldVersion is 1.
			if (newVersion > oldVersion) {

                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + colImageMediaId +" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + colImageMediaName + " VARCHAR DEFAULT NULL");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + colUmbracoId + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + colLocalPath + " VARCHAR DEFAULT NULL");

			}

		}


	}

}
