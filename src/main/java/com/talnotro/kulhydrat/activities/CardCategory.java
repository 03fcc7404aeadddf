/*
 * Lists cards either as search results, when the "searchInput" extra is present, or as one
 * category picked by the "categoryId" extra. The list is rebuilt in onStart each time the screen
 * becomes visible. arrCards is shared by the loaders and the click handler, so a tapped position
 * maps to the same card that was listed there. A tap opens MyCard for the user's own cards and
 * Card for the others, passing the id as "cardid".
 */
package com.talnotro.kulhydrat.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.adapters.AdapterCardCategory;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.model.ObjectCard;

import java.util.ArrayList;

/*
 * Category screen
 */
public class CardCategory extends ListActivity implements AdapterView.OnItemClickListener  {
    /**
     * Backs the list adapter; onItemClick indexes it by list position.
     */
    private ArrayList<ObjectCard> arrCards;
    private HeaderSetter header;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_category);          
        
        header = new HeaderSetter();	              
    }    
	
	protected void onStart(){
		super.onStart();
	
	    Intent intent = getIntent(); 
	    String searchInput = intent.getStringExtra("searchInput");
    	    	
    	// The presence of a search string alone decides the mode; an empty string still counts as
    	// a search.
    	if(searchInput != null)
    	{
    	     header.SetHeaderText(this, getString(R.string.search_results));
    	     header.hideHelpButton(this);
    	     LoadSearchContent(searchInput);
    	}			
    	else 
    	{
		    header.SetupStandardHeader(this);
		    header.SetHelpUrl(this, getString(R.string.helpfile_cardcategory));
		    LoadCategoryContent();
    	}
	}

	private void LoadSearchContent(String searchInput) {	
		final DBAdapter db = new DBAdapter(this);
		try {
			db.open();			
			arrCards = db.searchCards(searchInput);
			ObjectCard[] cards = new ObjectCard[arrCards.size()];
			cards = arrCards.toArray(cards);			
			setListAdapter(new AdapterCardCategory(this, R.layout.card_category_entry, cards));				
			ListView lv = getListView();
			lv.setOnItemClickListener(this);											
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();			
		} finally {
			db.close();	
		}
	}

	private void LoadCategoryContent() {	
		final DBAdapter db = new DBAdapter(this);
		try {							
			db.open();
			Intent intent = getIntent(); 
		    Long catIdExtra = intent.getLongExtra("categoryId", 0);
		    ArrayList<String> categories = db.getAllCategories(); 
			int catId = catIdExtra.intValue();
			// categoryId is a 1-based position in the category name list, so 3 selects the name at
			// index 2. The default 0 gives index -1, whose IndexOutOfBoundsException is not one of
			// the caught types.
			String strCategoryName = categories.get(catId-1);
			header.SetHeaderText(this, strCategoryName);
		
			arrCards = db.getCardsByCategory(strCategoryName);
			ObjectCard[] cards = new ObjectCard[arrCards.size()];
			cards = arrCards.toArray(cards);			
			setListAdapter(new AdapterCardCategory(this, R.layout.card_category_entry, cards));	
			
			ListView lv = getListView();
			lv.setOnItemClickListener(this);											
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();			
		} finally {
			db.close();	
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{	
		   // isMine picks the screen for the user's own card versus a standard card.
		   Intent intent = (arrCards.get(position).isMine() ? new Intent(CardCategory.this, MyCard.class) : new Intent(CardCategory.this, Card.class)); 
		   intent.putExtra("cardid", arrCards.get(position).getId());
		   startActivity(intent);
	}
          
}
