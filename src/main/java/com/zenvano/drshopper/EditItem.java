package com.zenvano.drshopper;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;

import java.math.BigDecimal;

/**
 * Reuses the AddItems screen to edit one existing item, whose row id arrives under KEY_ITEM_ID in
 * the extras or the saved state.
 */
public class EditItem extends AddItems {
	
	public final static String KEY_ITEM_ID = "list_item_id";
	private ListItem mListItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Long  itemId = null;
		if (savedInstanceState != null) {
			itemId = savedInstanceState.getLong(KEY_ITEM_ID);
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				itemId = extras.getLong(KEY_ITEM_ID);
			}
		}
	    assert(itemId != null);
	    // getLong returns 0 when the key is absent, so 0 means no item was given. finish() only
	    // schedules closing, so each case returns.
	    if (itemId == 0) {
	    	finish();
	    	return;
	    }
	    mListItem = mDbHelper.getListItem(itemId);
	    if (mListItem == null) {
	    	finish();
	    	return;
	    }
	    
	    // Only on first creation. After a restore, the widget restores its own text.
	    if (savedInstanceState == null) {
	    	// Set the title without the adapter so no suggestions pop up
	    	mItemTitle.post(new Runnable() {
    			@Override
    			public void run() {
	    	    	mItemTitle.setAdapter(null);
	    	    	mItemTitle.setText(mListItem.getTitle());
	    	    	mItemTitle.setAdapter(mAutoCompleteAdapter);
    			}
    		});
	    }
	}
	
	/** A rename keeps what is being edited; a title of the list's own items fills the form. */
	@Override
	protected void setupFields(String title) {
		if (mDbHelper.searchItemInList(mListHeader.getRowId(), title) != null) {
			super.setupFields(title);
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_ITEM_ID, mListItem.getRowId());
    }
	
	@Override
	protected void addOrUpdate() {
		String title = mItemTitle.getText().toString();
		if (!TextUtils.isEmpty(title)) {
			// Check if the name of the item is changed to an existing one
			ListItem existingItem = mDbHelper.searchItemInList(mListHeader.getRowId(), title);
			// If no item in this list has the new title, the edited item is updated in place.
			// Otherwise the matching row takes the edits. Unless that row is the edited item
			// itself (titles equal ignoring case), the edited item's row is deleted, so the two
			// merge.
			if (existingItem == null) {
				existingItem = mListItem;
			} else if (!existingItem.getTitle().equalsIgnoreCase(mListItem.getTitle())) {
				mListItem.delete();
			}
			existingItem.setTitle(mItemTitle.getText().toString());
			try {
				// Empty or non-numeric input stores 0.
				existingItem.setQtty(new Double(mItemQtty.getText().toString()));
			} catch (NumberFormatException e) {
				existingItem.setQtty(0.0);
			}
			try {
				// Rounded half up to cents, e.g. "1.005" becomes 1.01.
				existingItem.setPrice(new BigDecimal(mItemPrice.getText().toString())
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			} catch (NumberFormatException e) {
				existingItem.setPrice(0.0);
			}
			mCategory = (Category)mCategoryWidget.getSelectedItem();
			existingItem.setCategoryId(mCategory.getId());
			existingItem.setNote(mItemNote.getText().toString());
			existingItem.save();
			if (!isFinishing()) {
				finish();	
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.findItem(ADD_ID).setIcon(android.R.drawable.ic_menu_save);
		return true;
	}
}
