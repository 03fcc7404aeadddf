/*
 * Shows every category from the database as a plain text list and opens a CardCategory screen for
 * the tapped row. Each time the screen starts or resumes, the list is rebuilt from a newly opened
 * DBAdapter, and the activity registers itself again as the row click listener.
 */
package com.talnotro.kulhydrat.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;

import java.util.ArrayList;

public class CardsCategories extends ListActivity implements AdapterView.OnItemClickListener {
    /**
     * Android calls onStart and then onResume each time the screen becomes visible, so the
     * categories are queried and the adapter replaced twice on every return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LoadCategories();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoadCategories();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.cards_categories);

        HeaderSetter header = new HeaderSetter();
        header.SetupStandardHeader(this);
        header.SetHelpUrl(this,
                getString(R.string.helpfile_cardscategories));
        header.showSearchButton(this);
    }

    /**
     * ArrayAdapter reports each row's position as its id, so the first row sends categoryId 1 and
     * the third sends 3.
     */
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Intent cardsintent = new Intent(this, CardCategory.class);
        cardsintent.putExtra("categoryId", id + 1);
        startActivity(cardsintent);
    }

    public void LoadCategories() {
        DBAdapter mDbHelper = new DBAdapter(this);
        try {
            mDbHelper.open();

            ArrayList<String> categories = mDbHelper.getAllCategories();

            ArrayAdapter<String> listadapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories);
            setListAdapter(listadapter);
            this.getListView().setOnItemClickListener(this);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection after both a successful load and a caught
            // failure.
            mDbHelper.close();
        }
    }
}
