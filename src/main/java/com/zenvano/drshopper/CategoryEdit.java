/*
 * Edits one category: its title and which dictionary items belong to it, shown as a
 * multiple-choice list. onCreate takes the category id from saved state or the "_id" intent extra,
 * and creates a new category when none is given. loadData then fills in the title and checks each
 * row whose category_id is not null. onPause calls saveData, which writes a changed title and, for
 * each position the list has recorded, assigns the item to this category or resets it to 0.
 */
package com.zenvano.drshopper;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zenvano.components.TopExceptionHandler;

public class CategoryEdit extends SherlockListActivity {
	private EditText mTitleView;
	/**
	 * Boxed so that null can mean no id was supplied; the check below treats 0 the same way.
	 */
	private Long mCategoryId;
	private Category mCategory;
	private ListView mListView;

	private ListsDbAdapter mDbHelper;
	private SimpleCursorAdapter mAdapter;
	private Cursor mItemsCursor;
	private GoogleAnalyticsTracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tell the virtual machine to call our function when unhandled exception occurs
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
				this));
		
        mTracker = GoogleAnalyticsTracker.getInstance();        
        mTracker.startNewSession("UA-0000000-0", this);
        mTracker.trackPageView("/CategoryEdit");

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

		mDbHelper = ListsDbAdapter.getInstance(this);

		setContentView(R.layout.category_edit);
		mTitleView = (EditText) findViewById(R.id.title);
		mListView = getListView();
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		assert mTitleView != null;

		mCategoryId = null;

		if (savedInstanceState != null) {
			// Restoring the id from state keeps the same category across recreation, so one
			// created on first launch is not created again.
			mCategoryId = savedInstanceState.getLong("_id");
		} else {
			// Check out incoming intent: new list to create?  existing to edit?
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				mCategoryId = extras.getLong("_id", 0);
		}

		// Create a new category if needed
		if (mCategoryId == null || mCategoryId == 0) {
			String new_title = getResources().getString(R.string.new_category);
			// The new row's id becomes mCategoryId, which onSaveInstanceState stores so later
			// recreations edit this same category.
			mCategoryId = mDbHelper.createCategory(new_title, 1000L);
			mCategory = new Category(mCategoryId, new_title);
		} else {
			try {
				// getCategoryName signals a missing category with CursorIndexOutOfBoundsException;
				// the handler finishes the activity, and the return stops setup while mCategory is
				// still null.
				mCategory = new Category(mCategoryId, mDbHelper.getCategoryName(mCategoryId));
			} catch (CursorIndexOutOfBoundsException e) {
				// Unable to fetch the name of the category
				finish();
				return;
			}
		}

		assert mCategoryId != null;
		mItemsCursor = mDbHelper.fetchDictItemsByCategory(mCategoryId);
		// The activity manages this cursor's lifecycle, while loadData opens its own cursor over
		// the same query and closes it itself.
		startManagingCursor(mItemsCursor);

		// Now create a cursor adapter and set it to display using a multiple choice row
		mAdapter =
			new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, mItemsCursor,
					new String[] { "title" }, new int[]{ android.R.id.text1 });
		mListView.setAdapter(mAdapter);

		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		

		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDbHelper.close();
		mTracker.stopSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mTracker.dispatch();
		saveData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", mCategoryId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retValue = true;
			break;
		default :
			retValue = false;
			break;
		}

		return retValue;
	}

	private void loadData() {
		// Populate controls, check the items belonging to the category
		mTitleView.setText(mCategory.getTitle());

		Cursor cursor = mDbHelper.fetchDictItemsByCategory(mCategoryId);
		// Steps through positions 0 to count-1 in step with a second cursor of the same query, so
		// list row i and cursor row i are the same item; the row is checked when category_id holds
		// any non-null value.
		int cnt = mListView.getCount();
		for (int i = 0; i < cnt; i++) {
			cursor.moveToPosition(i);
			int catIndex = cursor.getColumnIndex("category_id");
			if ( !cursor.isNull(catIndex) )
				mListView.setItemChecked(i, true);
		}
		cursor.close();
	}

	private void saveData() {
		// Save the title if it was changed
		if (mCategory.getTitle().compareTo(mTitleView.getText().toString()) != 0) {
			mCategory.setTitle(mTitleView.getText().toString());
			mDbHelper.updateCategory(mCategory);
		}

		// The array holds only positions the list has recorded, whether still checked or later
		// unchecked; keyAt gives the position and valueAt its state. E.g. entries {2:true,
		// 5:false} assign the item at row 2 to this category and set the item at row 5 to 0.
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		int cnt = checked.size();
		for (int i = 0; i < cnt; i++)
			if (checked.valueAt(i))
				mDbHelper.updateDictCategory(mListView.getItemIdAtPosition(checked.keyAt(i)), mCategoryId);
			else
				mDbHelper.updateDictCategory(mListView.getItemIdAtPosition(checked.keyAt(i)), 0);
	}
}
