/*
 * Lists the user's own cards and favourites from DBAdapter in a fast-scrolling alphabetical list,
 * and routes taps and deletions. LoadList reopens the database, keeps the cards in arrCards and
 * swaps in a fresh AlphabeticalAdapter; onItemClick looks up arrCards by list position. The
 * adapter writes each own card's id onto its delete button, and DeleteMyCard reads that id back
 * from the clicked view, asks for confirmation, deletes the card and calls LoadList again. Tapping
 * an own card opens MyCard and any other card opens Card, both with the card id under "cardid".
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class MyCards extends ListActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Cards in display order; onItemClick relies on row position i matching index i here, which
     * holds because the adapter is built from this same list.
     */
    public ArrayList<ObjectCard> arrCards;

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so cards added in AddCard or deleted elsewhere
        // show up.
        LoadList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_cards);
        HeaderSetter hs = new HeaderSetter();
        hs.SetupStandardHeader(this);
        hs.SetHelpUrl(this, getString(R.string.helpfile_mycards));
        hs.showSearchButton(this);
    }

    /**
     * Opens AddCard; the new card appears when onResume reloads the list.
     */
    public void AddCard(View v) {
        startActivity(new Intent(this, AddCard.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs just before onResume, so a fresh start loads the list in both callbacks.
        LoadList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long rowId) {
        Intent intent = null;

        // Own cards open MyCard and every other card opens Card.
        if (arrCards.get(position).isMine()) {
            intent = new Intent(this, MyCard.class);
        } else {
            intent = new Intent(this, Card.class);
        }

        int id = arrCards.get(position).getId();
        intent.putExtra("cardid", id);
        startActivity(intent);
    }

    public void LoadList() {
        // A new adapter per call; if a query throws, arrCards and the list adapter keep their
        // previous contents, and finally still closes the database.
        DBAdapter db = new DBAdapter(this);
        try {
            db.open();
            arrCards = db.getAllMyCardsAndFavourites();

            // Populate list
            ListView listViewMain = getListView();
            listViewMain.setFastScrollEnabled(true);
            // Copied to an array because AlphabeticalAdapter indexes a plain array in getView.
            final ObjectCard[] arrCardsConverted = arrCards
                    .toArray(new ObjectCard[arrCards.size()]);

            AlphabeticalAdapter adapter = new AlphabeticalAdapter(this,
                    R.layout.mycards_entry, arrCardsConverted);
            listViewMain.setAdapter(adapter);

            listViewMain.setOnItemClickListener(this);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException NPEx) {
            NPEx.printStackTrace();
        } finally {
            db.close();
        }
    }

    public void DeleteMyCard(final View v) {
        // This view id is the card id that AlphabeticalAdapter.getView set on the delete button,
        // not a layout resource id.
        final int intCardIdToDelete = v.getId();

        final DBAdapter db = new DBAdapter(v.getContext());
        final AlertDialog.Builder dialog = new AlertDialog.Builder(
                v.getContext());

        // Not cancelable, so the dialog closes only through Yes or No.
        dialog.setCancelable(false)
                .setTitle(
                        v.getContext().getResources()
                                .getString(R.string.mycards_deletecard_title))
                .setMessage(
                        v.getContext()
                                .getResources()
                                .getString(R.string.mycards_deletecard_warning))
                .setPositiveButton(
                        v.getContext().getResources()
                                .getString(R.string.dictionary_yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    db.open();
                                    // Runs only after Yes; LoadList then rebuilds the list so the
                                    // deleted row disappears.
                                    db.deleteCard(intCardIdToDelete);
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                                db.close();
                                LoadList();
                            }
                        })
                .setNegativeButton(
                        v.getContext().getResources()
                                .getString(R.string.dictionary_no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });

        dialog.create();
        dialog.show();
    }

    /**
     * Array adapter that also serves the fast-scroll thumb through SectionIndexer, with one
     * section per distinct first letter of the titles.
     */
    public class AlphabeticalAdapter extends ArrayAdapter<ObjectCard> implements
            SectionIndexer {

        Context context;
        int layoutResourceId;
        ObjectCard data[] = null;
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections;

        public AlphabeticalAdapter(Context context, int layoutResourceId,
                                   ObjectCard[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;

            alphaIndexer = new HashMap<String, Integer>();
            for (int i = 0; i < data.length; i++) {
                // Records the first position for each upper-cased initial and skips later titles
                // with the same letter: titles "apple", "Avocado", "bread" give A→0 and B→2. Each
                // title must be non-empty for substring(0, 1).
                String ch = data[i].getTitle().substring(0, 1)
                        .toUpperCase();
                if (!alphaIndexer.containsKey(ch))
                    alphaIndexer.put(ch, i);
            }
            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>(
                    sectionLetters);
            // Sorted in natural String order, so the fast-scroll letters read A, B, … whatever
            // order the cards arrived in.
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            for (int i = 0; i < sectionList.size(); i++) {
                sections[i] = sectionList.get(i);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            MyCardHolder holder = null;

            // A row is inflated only when the ListView has none to recycle; recycled rows carry
            // their child views in the holder tag, so findViewById runs once per row.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new MyCardHolder();
                holder.txtTitle = (TextView) row
                        .findViewById(R.id.textViewMyCards);
                holder.btnDelete = (ImageButton) row
                        .findViewById(R.id.imageButtonDeleteMyCard);

                row.setTag(holder);
            } else {
                holder = (MyCardHolder) row.getTag();
            }

            ObjectCard c = data[position];
            holder.txtTitle.setText(c.getTitle());

            // Only own cards show the delete button; a recycled row is set invisible for any other
            // card, so a button from an earlier card does not stay visible.
            if (c.isMine()) {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setId(c.getId());
                holder.btnDelete.setImageResource(android.R.drawable.ic_delete);
                // Keeping the button unfocusable lets the row itself still receive onItemClick.
                holder.btnDelete.setFocusable(false);
            } else {
                holder.btnDelete.setVisibility(View.INVISIBLE);
            }

            return row;
        }

        @Override
        public int getPositionForSection(int section) {
            // Maps a section index to the first row with that letter, e.g. section 1 ("B") gives
            // row 2 in the example above.
            return alphaIndexer.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        class MyCardHolder {
            TextView txtTitle;
            ImageButton btnDelete;
        }
    }


}
