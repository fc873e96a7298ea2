/*
 * Reuses the list-of-lists screen as a picker. When it is launched for ACTION_CREATE_SHORTCUT, a
 * tap builds a home-screen shortcut that opens ShoppingList on the chosen list. Otherwise a tap
 * returns the chosen list id together with the item id the screen was started with. Context and
 * options menus are turned off and a cancel button is appended.
 */
package com.zenvano.drshopper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;

public class ListSelector extends DrShopper {

	/**
	 * Item id passed in by the caller and echoed back unchanged in the result; it is 0 when none
	 * was given and is kept across recreation through the saved state.
	 */
	private long mItemId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		
		mListView.setOnItemClickListener(onListItemClick);
		seeAdd = false;
		
		mItemId = 0;
		if (savedInstanceState != null) {
			mItemId = savedInstanceState.getLong("_id");
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mItemId = extras.getLong("_id");
			}
		}
		
		// add cancel button at the bottom of the screen
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.main_layout);
		Button btn = new Button(this);
		btn.setText(android.R.string.cancel);
		btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}});
		// The button becomes the last child of main_layout and cancels with no result data.
		mainLayout.addView(btn);
		
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			    // Shortcut creation
				setupShortcut(position);
				finish();
			} else {
				Intent intent = new Intent();
			    // The list id is taken from the adapter by position rather than from the click's
			    // id argument.
			    intent.putExtra("list_id", mAdapter.getItemId(position));
			    intent.putExtra("_id", mItemId);
			    setResult(RESULT_OK, intent);
				finish();
			}     
		}
	};
	
	private void setupShortcut(int position) {
	    // Get the selected list
	    long list_id = mAdapter.getItemId(position);
	    
	    ListHeader listHeader = mDbHelper.getListHeader(list_id);
		
	    // Create the shortcut intent
	    final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
	    shortcutIntent.setClassName(this, ShoppingList.class.getName());
	    shortcutIntent.putExtra("_id", list_id);
	    shortcutIntent.putExtra("activity_mode", false);
	    
	    // Create result
	    final Intent resultIntent = new Intent();
	    // Only the result is set here; the click handler calls finish so that the launcher
	    // receives it.
	    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, listHeader.getTitle());
	    final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	    resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

	    // Set the intent result
	    setResult(RESULT_OK, resultIntent);
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putLong("_id", mItemId);
	}
}
