/*
 * Shows one food card, read from the local database by the "cardid" intent extra, with its
 * nutrient rows, its carbon value for the card's default amount, an image, a favourite star and a
 * meal-count badge. LoadCard fills the shared fields calcTitle, calcUnit, calcAmount, doubleCarbon
 * and floRatio, which the wheel drawer handlers and AddToMeal later read, so onCreate must run
 * LoadCard before those handlers can work. The image comes from an external file, an app asset or
 * a download whose success callback saves the path on the card and then shows it. AddToMeal stores
 * a meal row, first asking for confirmation when the last stored meal is older than a configured
 * time, and then opens the options menu for a few seconds; any item in that menu leads to Main
 * with the "goToCalc" extra.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.helpers.AnimationFactory;
import com.talnotro.kulhydrat.helpers.BadgeView;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.Utils;
import com.talnotro.kulhydrat.model.ObjectCard;
import com.talnotro.kulhydrat.transport.ImageDownloader;
import com.talnotro.kulhydrat.transport.OnImageDownloaded;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/*
 * Card detail screen
 */
public class Card extends Activity implements OnImageDownloaded  {
	/**
	 * Card id taken from the "cardid" extra, or 0 when the extra is absent; used for the card
	 * lookup and for the favourite updates.
	 */
	public int intCardId;
	private ImageView imgView;	
	private ImageDownloader imgDownloader;
	private ObjectCard card;		
	private WheelView wheel;
	/**
	 * The four calc fields hold the title, unit, carbon per default amount and currently chosen
	 * amount; calcAmount starts as the card's unit amount and is replaced by the wheel value in
	 * CloseDrawer.
	 */
	public String calcUnit = "";
	public String calcTitle = "";		
	public double calcCarbonPerUnit = 0;	
	public double calcAmount = 0;
	/**
	 * Carbon for the current calcAmount; this is the value passed to insertMeal.
	 */
	public double doubleCarbon;
	public boolean isFavourite = false;
	/**
	 * Set by Arrows and cleared by CloseDrawer; FlipViewFlipper does nothing while it is true.
	 */
	public boolean DrawerIsOpen = false;

	public boolean isFlipped = false;
	/**
	 * Default amount divided by carbon, so the carbon for any amount a is a / floRatio. For
	 * example, an amount of 100 with carbon 20 gives a ratio of 5, and 250 then gives 50.
	 */
	public double floRatio;
	public BadgeView badge;
	private SharedPreferences sp;
	/**
	 * Reference to this activity for use inside the anonymous timer and the download callback.
	 */
	private Activity actThis;		

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.card);	
		
		HeaderSetter header = new HeaderSetter();
		header.SetupStandardHeader(this);
		header.SetHelpUrl(this, getString(R.string.helpfile_card));
		sp = getSharedPreferences("settingsprefs", MODE_PRIVATE);
		
		intCardId = this.getIntent().getIntExtra("cardid", 0); 
		
		actThis = this;
		
		LoadCard();
	}

	/**
	 * Opens the database, reads the card and fills every view from it. A SQLException or
	 * NullPointerException, for example from a null card or a missing view, is only printed and
	 * leaves the screen partly filled. The database is closed in finally on every path.
	 */
	private void LoadCard() {	
		final DBAdapter db = new DBAdapter(this);
		try {
			db.open();
			card = db.getCardById(intCardId);
			TextView textViewTop = (TextView) findViewById(R.id.textViewTop);
			TextView textViewBottom = (TextView) findViewById(R.id.textViewBottom);
			TextView textViewEnergy = (TextView) findViewById(R.id.textViewEnergyResult);		
			TextView textViewFibreDietary = (TextView) findViewById(R.id.textViewFibreDietaryResult);		
			TextView textViewSugar = (TextView) findViewById(R.id.textViewSugarResult);
			TextView textViewFat = (TextView) findViewById(R.id.textViewFatResult);
			TextView textViewFatSaturated = (TextView) findViewById(R.id.textViewFatSaturatedResult);
			imgView = (ImageView) findViewById(R.id.imageViewMyCard);		
			
			String strEnergy = card.getEnergy() + " KJ";
			String strFibreDietary = card.getFibreDietary() + " g"; 
			String strSugar = card.getSugar() + " g";
			String strFat = card.getFat() + " g";			
			String strFatSaturated = card.getFatSaturated() + " g";		
			
			View view = textViewEnergy.getRootView();
			// Unhealthy cards get the unhealthy background only. Healthy cards also tint the
			// energy, sugar and saturated fat rows together with their labels.
			if(!card.isHealthy()) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_card_unhealthy));
			} else {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_card_healthy));																				
			    TextView txtLabel = (TextView) findViewById(R.id.textViewEnergy);
						
				textViewEnergy.setBackgroundColor(getResources().getColor(R.color.card_row_healthy_bg));
				txtLabel.setBackgroundColor(getResources().getColor(R.color.card_row_healthy_bg));
				
				txtLabel = (TextView) findViewById(R.id.textViewSugar);			
				textViewSugar.setBackgroundColor(getResources().getColor(R.color.card_row_healthy_bg));
				txtLabel.setBackgroundColor(getResources().getColor(R.color.card_row_healthy_bg));
				
				txtLabel = (TextView) findViewById(R.id.textViewFatSaturated);			
				textViewFatSaturated.setBackgroundColor(getResources().getColor(R.color.card_row_healthy_bg));
				txtLabel.setBackgroundColor(getResources().getColor(R.color.card_row_healthy_bg));
			}
						
			LoadTextIntoTextView(textViewEnergy, strEnergy);
			LoadTextIntoTextView(textViewFibreDietary, strFibreDietary);
			LoadTextIntoTextView(textViewSugar, strSugar);
			LoadTextIntoTextView(textViewFat, strFat);
			LoadTextIntoTextView(textViewFatSaturated, strFatSaturated);
			
			calcTitle = card.getTitle();
			HeaderSetter header = new HeaderSetter();
			header.SetHeaderText(this, calcTitle);
		
			calcUnit = card.getUnit();
			calcCarbonPerUnit = card.getCarbon();
			doubleCarbon = calcCarbonPerUnit;
			
			calcAmount = card.getUnitAmount();
			// This is double division, so a carbon of 0 gives Infinity (or NaN when the amount is
			// also 0) rather than an exception.
			floRatio = calcAmount / calcCarbonPerUnit;

			// Bottom label: the title, then the rounded amount and unit in parentheses.
			String tvText = calcTitle + " (" + Utils.Companion.round(calcAmount) + " " + calcUnit + ")";
			
			String localPath = card.getLocalPath();

			// A stored local path means the image is already available, either as a downloaded
			// file or as an asset. Otherwise the image is downloaded into the cache under the card
			// id, named mediaId_mediaName, and onImageDownLoadSuccess takes over when it finishes.
			if(localPath != null && !localPath.isEmpty())										
				setLocalImage(localPath);
			else 
			{				
				imgDownloader = new ImageDownloader(this, this);
				String url = getString(R.string.umbraco_service_baseUrl) + card.getImagePath();
				String fileName = card.getImageMediaId() + "_" + card.getImageMediaName();		
				imgDownloader.downloadImageToCache(String.valueOf(card.getId()), url, fileName);
			}
			
			textViewTop.setText(getString(R.string.dictionary_carbon_value, Utils.Companion.round(doubleCarbon)));
			textViewBottom.setText(tvText);
			
			View addToMealButton = findViewById(R.id.imageButtonAddToMeal);
			
			// The badge is attached to the add-to-meal button only when none exists yet.
			if(badge == null)
			{
				badge = new BadgeView(this, addToMealButton);
				
			}			
			updateBadge(db);
			
			if(card.isFavourite()) {
				isFavourite = true;
			}
			else isFavourite = false;
			
			SetFavouriteStatus();		
			
			wheel = (WheelView) findViewById(R.id.numericscroller);			
			// The wheel offers values 0 to 500, and an item's index equals its value. The cast
			// truncates, so a default amount of 12.7 starts the wheel at 12.
			NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, 0, 500);
			numericWheelAdapter.setItemResource(R.layout.numeric_wheel_item);
			
			wheel.setViewAdapter(numericWheelAdapter);
			wheel.setCurrentItem((int)calcAmount);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();						
		} finally {
			db.close();	
		}
	}
	
	/**
	 * Needs an open database. Shows the stored meal count when it is above 0; with 0 meals the
	 * badge is left as it is.
	 */
	private void updateBadge(final DBAdapter db)
	{
		if(badge == null) return;
		int mealsCount = db.getAllMealsCount();
		if(mealsCount > 0)
		{
			badge.setText(Integer.toString(mealsCount));
			badge.show();
		}
	}
	
	/**
	 * A path that contains "/" is treated as a downloaded file, but the file that gets read is
	 * mediaId_mediaName in the app's external files directory, not the path itself. Any other path
	 * is an asset name under "umbracoimages/". A missing directory or an undecodable file shows
	 * the question-mark image. A missing asset is only logged, and the view keeps its current
	 * image.
	 */
	private void setLocalImage(String localPath) {		
		if(localPath.contains("/"))
		{
			final File root = getApplication().getExternalFilesDir(null);
			if(root != null) {
			  String myFileName =  card.getImageMediaId() + "_" + card.getImageMediaName();
	          Bitmap bitmap = BitmapFactory.decodeFile(root.getPath() + "/" + myFileName);
	          
	          if(bitmap == null)
	          {
	        	  imgView.setImageDrawable(getResources().getDrawable(R.drawable.product_questionmark));
	          }
	          else 
	        	  imgView.setImageBitmap(bitmap);
			}
			else imgView.setImageDrawable(getResources().getDrawable(R.drawable.product_questionmark));
		}
		else 
		{
			AssetManager assetManager = getAssets();
			try {				
			    InputStream fileInputStream = assetManager.open("umbracoimages/" + localPath);
			    if(fileInputStream == null) imgView.setImageDrawable(getResources().getDrawable(R.drawable.product_questionmark));
			    else
			    {
				    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);				    
				    imgView.setImageBitmap(bitmap);	
				    fileInputStream.close();
			    } 	
			} catch (FileNotFoundException e) 
			{
				Log.d("card-image", "not found");				
			} catch (IOException e) 
			{				
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Sets the star icon on or off to match isFavourite.
	 */
	private void SetFavouriteStatus() {
		ImageButton favouriteIcon = (ImageButton) findViewById(R.id.imageButtonFavourite);		
		if(isFavourite) {
			favouriteIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
		} else favouriteIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));			
	}

	private void LoadTextIntoTextView(TextView tv, String text){
		// Decimal points become commas. "12.5 g" shows as "12,5 g", "0.0 g" as "0 g" and "10.05 g"
		// as "10,05 g". Any text starting with "-1" shows "?".
		text = text.replace(".", ",");
		text = text.replaceAll("0,0(?!\\d)", "0");
		if(text.startsWith("-1"))
			tv.setText("?");
		else tv.setText(text);
	}
	
	/**
	 * Flips the card's favourite flag in the database. The field and the icon change only when the
	 * database call returns 1; otherwise, or on a SQLException, the screen keeps its old state.
	 */
	public void ToggleFavourite(View viewFavouriteButton) {	
		final DBAdapter db = new DBAdapter(this);		
		
		if(isFavourite) {
			try {
				db.open();
				if(db.setNotFavourite(intCardId) == 1)
				{
					isFavourite = false;
					SetFavouriteStatus();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		else {
			try {
				db.open();
				if(db.setFavourite(intCardId) == 1) {
					isFavourite = true;
					SetFavouriteStatus();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}		
	}

	/**
	 * Flips the card view and resets the help URL, but only while the number drawer is closed.
	 */
	public void FlipViewFlipper(View view) {	
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.viewFlipperCard);
					
		if(!DrawerIsOpen) {
			HeaderSetter header = new HeaderSetter();
			AnimationFactory.flipTransition(vf, AnimationFactory.FlipDirection.LEFT_RIGHT);
			isFlipped = false;
			header.SetHelpUrl(view.getContext(), getString(R.string.helpfile_card));
		}
	}	
	
	public void Arrows(View v) {		
		SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerNumber);
		slider.animateOpen();		
		DrawerIsOpen = true;
	}


	/**
	 * Takes the wheel's current item as the new amount before closing the drawer.
	 */
	public void CloseDrawer(View v) {	
		SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerNumber);
		
		int current = wheel.getCurrentItem();
		updateCalculatedAmount(current);
		
		slider.animateClose();		
		DrawerIsOpen = false;
	}

	
	/**
	 * Recomputes the carbon from the new amount and the fixed floRatio. With a ratio of 5,
	 * choosing 250 sets doubleCarbon to 50.
	 */
	private void updateCalculatedAmount(int current) {
		
		calcAmount = current;
		
	    String tvText = calcTitle + " (" + Utils.Companion.round(calcAmount) + " " + calcUnit + ")";		
		TextView tvBottom = (TextView) findViewById(R.id.textViewBottom);
		tvBottom.setText(tvText);
		
		TextView tvTop = (TextView) findViewById(R.id.textViewTop);
		doubleCarbon = current / this.floRatio;
		tvTop.setText(getString(R.string.dictionary_carbon_value, Utils.Companion.round(doubleCarbon)));	
	}
	
	/**
	 * When the last meal is older than the limit, a dialog is shown and the insert happens only if
	 * Yes is tapped. Because show() returns at once, the menu and timer below start before that
	 * answer. Each successful insert refreshes the badge, shows a toast and stores the current
	 * time under "updatemeal", which restarts the age check.
	 */
	public void AddToMeal(final View v)
	{		
		final DBAdapter db = new DBAdapter(this);
	
		try {									
			
			if(MealIsUpdatedMoreThanOneHourAgo())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Card.this);
				builder.setCancelable(false)
				.setTitle(getString(R.string.dictionary_old_meal_title))
				.setMessage(getString(R.string.dictionary_old_meal_warning))
				.setPositiveButton(getString(R.string.dictionary_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {											
							db.open();
							if(db.insertMeal(calcTitle, calcUnit, calcAmount, doubleCarbon) > 0)
							{	
								updateBadge(db);								
								Toast.makeText(v.getContext(), getString(R.string.dictionary_meal_added), Toast.LENGTH_SHORT).show();
								
								Calendar calendar = Calendar.getInstance();	
								sp.edit().putLong("updatemeal", calendar.getTimeInMillis()).commit();							
							}						
							db.close();
					}
					})
				.setNegativeButton(getString(R.string.dictionary_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					    dialog.cancel();
					}
				});
				builder.create();
				builder.show();
			}
			else {
				db.open();
				if(db.insertMeal(calcTitle, calcUnit, calcAmount, doubleCarbon) > 0)
				{	
					updateBadge(db);								
					db.close();
					Toast.makeText(this, getString(R.string.dictionary_meal_added), Toast.LENGTH_SHORT).show();
					
					Calendar calendar = Calendar.getInstance();	
					sp.edit().putLong("updatemeal", calendar.getTimeInMillis()).commit();							
				}						
			}
			
			// Opens the options menu, and the timer closes it after 4 seconds. Its interval equals
			// its length, so it does nothing until onFinish.
			actThis.openOptionsMenu();
			
			CountDownTimer timer = new CountDownTimer(4000,4000) {
				@Override
				public void onTick(long arg0) {
					
				}
				@Override
				public void onFinish() {
					actThis.closeOptionsMenu();
				}};
			timer.start();
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
		
	/**
	 * Every menu item returns to Main with the "goToCalc" extra. CLEAR_TOP removes the screens
	 * above Main, and this card is finished.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		Intent intentCalculator;
		intentCalculator = new Intent(this, Main.class);
		intentCalculator.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentCalculator.putExtra("goToCalc", true);			
		startActivity(intentCalculator);							
		this.finish();
		
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gotocalc, menu);
        return true;
    }
	
	/**
	 * Returns true only when a meal time has been stored (above 0) and more milliseconds have
	 * passed than the string resource parsed as a long. For example, with a limit of 3600000 and a
	 * last insert 2 hours ago, it returns true. Before the first meal it never warns.
	 */
	private boolean MealIsUpdatedMoreThanOneHourAgo()
	{
		Calendar calendar = Calendar.getInstance();	
		Long lastUpdate = sp.getLong("updatemeal", 0);
		return (lastUpdate > 0 && calendar.getTimeInMillis() - lastUpdate > Long.parseLong(getString(R.string.MealTimeBeforeAlertInMilis)));
	}

	/**
	 * Saves the downloaded path on the card so the next visit takes the local branch, then
	 * displays the image.
	 */
	@Override
	public void onImageDownLoadSuccess(String key, String path) 
	{
		final DBAdapter db = new DBAdapter(actThis);
		db.open();		
		db.updateLocalPathOnCard(card.getId(), path);		
		db.close();	
		setLocalImage(path);
	}

	/**
	 * Download failures are ignored, and the image view stays unchanged.
	 */
	@Override
	public void onImageDownLoadFailed(Throwable e, String key) {
		
	}		
	
}
