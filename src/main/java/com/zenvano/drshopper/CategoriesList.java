/*
 * Shows the stored categories in a list the user can reorder by dragging. Tapping a row opens it
 * in CategoryEdit, the action bar creates a new one, and a long-press menu deletes one. The
 * in-memory list mCategories is shared by the ArrayAdapter and the database helper. Drags reorder
 * it in place, onPause hands it to saveCategories, and onResume reloads it from getCategories.
 * Because the adapter wraps this same list object, refreshData changes its contents instead of
 * replacing it.
 */
package com.zenvano.drshopper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.tlv.TouchListView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zenvano.components.TopExceptionHandler;

import java.util.List;

public class CategoriesList extends SherlockActivity {
	public static final int ADD_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private GoogleAnalyticsTracker mTracker;
	private ListsDbAdapter mDbHelper;
	/**
	 * Backing list of the adapter; it is assigned once in onCreate and afterwards only cleared,
	 * refilled or reordered, so the adapter always sees its current contents.
	 */
	List<Category> mCategories;
	private TouchListView mListView;
	private ArrayAdapter<Category> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tell the virtual machine to call our function when unhandled exception occurs
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
				this));
		
        // The tracker session opened here is closed in onDestroy, and onPause dispatches the
        // events queued in between.
        mTracker = GoogleAnalyticsTracker.getInstance();        
        mTracker.startNewSession("UA-0000000-0", this);
        mTracker.trackPageView("/CategoriesList");

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

		mDbHelper = ListsDbAdapter.getInstance(this);

		setContentView(R.layout.categories_list);
		mListView = (TouchListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(onListItemClick);
		// This first load is repeated by refreshData in onResume, which the lifecycle runs right
		// after onCreate.
		mCategories = mDbHelper.getCategories();	
		// The text1 view of each row shows a Category through its toString, which returns the
		// title.
		mAdapter = new ArrayAdapter<Category>(this, R.layout.categories_row, R.id.text1, mCategories);
		mListView.setAdapter(mAdapter);
		mListView.setDropListener(onDrop);
		mListView.setRemoveListener(onRemove);

		// Attaches the menu built in onCreateContextMenu, so a long-press on a row can offer
		// deletion.
		registerForContextMenu(mListView);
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
		// Persists the current order of mCategories, including drags made since the last load,
		// before the screen leaves the foreground.
		mDbHelper.saveCategories(mCategories);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume makes changes made in CategoryEdit, such as a new or renamed
		// category, show up on return.
		refreshData();
	}



	/**
	 * Moves the dragged Category inside the adapter, which also changes mCategories; e.g. dragging
	 * row 0 to 2 in [A,B,C] removes A to give [B,C], then inserts it at 2 to give [B,C,A]. The new
	 * order reaches the database only in onPause.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Category item = mAdapter.getItem(from);

			mAdapter.remove(item);
			mAdapter.insert(item, to);
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};

	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent i = new Intent (CategoriesList.this, CategoryEdit.class);
			// CategoryEdit reads this extra as the category to edit and finishes if it cannot look
			// the id up.
			i.putExtra("_id", mAdapter.getItem(position).getId());
			startActivity(i);
		}

	};

	private void refreshData() {
		// Clearing and refilling the same list object keeps the adapter bound to it; assigning a
		// new list to the field would leave the adapter showing the old one.
		mCategories.clear();
		mCategories.addAll(mDbHelper.getCategories());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, ADD_ID, 0, R.string.new_category)
		.setIcon(android.R.drawable.ic_menu_add)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {
		case ADD_ID:
			// Starting CategoryEdit without an "_id" extra makes it create a fresh category.
			Intent i = new Intent(this, CategoryEdit.class);
			startActivity(i);
			retValue = true;
			break;

		// The home icon was enabled as up in onCreate; selecting it just closes this screen.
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row at position 0 never gets a delete entry, so that category cannot be removed from
		// this menu.
		if (info.position != 0)
			menu.add(0, DELETE_ID, 1, R.string.delete_list);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row is resolved before the switch, so every context item reaching this method looks
		// up the category under the long-press.
		long categoryId = mAdapter.getItem(info.position).getId();
		boolean retValue;
		switch(item.getItemId()) {
		case DELETE_ID:
			// After the delete the list is rebuilt from the database, so the removed row
			// disappears from the adapter.
			mDbHelper.deleteCategory(categoryId);
			refreshData();
			retValue = true;
			break;
		default:
			retValue = super.onContextItemSelected(item);
			break;
		}

		return retValue;
	}


	class CategoriesCursorAdapter extends SimpleCursorAdapter {


		public CategoriesCursorAdapter(Context context, Cursor c) {
			super(context,  R.layout.categories_row, c,
					new String[] { "title" }, new int[]{ R.id.text1 });
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			return row;
		}		
	}
}
