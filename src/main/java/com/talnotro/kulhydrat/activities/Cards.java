/*
 * Category overview screen with a search button in the header and two click handlers that open
 * MyCards and CardsCategories. The toaster is created in onCreate and is consulted on every back
 * press.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.ToastSetter;

/*
 * Category overview
 */

public class Cards extends Activity  {        

    public ToastSetter toaster;    
	
    /**
     * Leaves the screen only when HasPressedOnce returns true; otherwise the back press is
     * swallowed.
     */
    public void onBackPressed() {    	
    	if(toaster.HasPressedOnce(this)) super.onBackPressed(); 
    }    
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards);           
                       
	    HeaderSetter header = new HeaderSetter();	        
    	header.SetupStandardHeader(this);
    	header.SetHelpUrl(this, getString(R.string.helpfile_cards));   
    	header.showSearchButton(this);
    	
    	toaster = new ToastSetter();							    
    }    
    
    public void MyCards(View v) {
		Intent intent = new Intent(v.getContext(), MyCards.class);
		startActivity(intent);
    }
    
    public void CardCategories(View v) {    	
		Intent intent = new Intent(v.getContext(), CardsCategories.class);
		startActivity(intent);
	}    
}
