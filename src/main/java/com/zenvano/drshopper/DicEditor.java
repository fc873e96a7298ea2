/*
 * Shows the whole item dictionary as a multiple-choice list, sorted by qtty ascending then title.
 * Each row shows its title plus the quantity and a formatted price. Menu actions delete the
 * checked items, check all, uncheck all, or check only items whose qtty is 0. Back and the home
 * icon both go through checkAndClose, which asks whether to delete the checked items before
 * finishing when any row is checked. Deletion maps the list's checked positions to row ids, so the
 * list's choice state and the managed cursor must stay aligned.
 */
package com.zenvano.drshopper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zenvano.components.TopExceptionHandler;

import java.text.NumberFormat;

public class DicEditor extends SherlockListActivity {

	/**
	 * DEL_ID and DIALOG_DELETE share the value 1 but live in separate id spaces, menu items and
	 * dialogs.
	 */
	private static final int DEL_ID = Menu.FIRST;
	private static final int DIALOG_DELETE = 1;
	private static final int SELALL_ID = Menu.FIRST + 1;
	private static final int UNSELALL_ID = Menu.FIRST + 2;
	private static final int SELRARE_ID = Menu.FIRST + 3;
	private Cursor mCursor;
	private ListsDbAdapter mDbHelper;
	private ListView listView;
	private GoogleAnalyticsTracker mTracker;
	private NumberFormat currencyFormatter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tell the virtual machine to call our function when an 
		// unhandled exception occurs
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
				this));

		mTracker = GoogleAnalyticsTracker.getInstance();        
		mTracker.startNewSession("UA-0000000-0", this);
		mTracker.trackPageView("/DicEditor");

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

		// Prices in the rows are formatted as currency for the locale that AppLocale provides.
		currencyFormatter = NumberFormat.getCurrencyInstance(AppLocale.getInstance(this).getLocale());

		setTitle(R.string.dict_title);		

		mDbHelper = ListsDbAdapter.getInstance(this);
		// Sorting by qtty ascending lists the lowest quantities first, ahead of title order.
		mCursor = mDbHelper.fetchDict("", "qtty ASC,title");
		startManagingCursor(mCursor);

		// Now create a cursor adapter and set it to display using our row
		SimpleCursorAdapter adapter =
			new ListsCursorAdapter(this, mCursor);

		setListAdapter(adapter);

		listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// List items' children do not take focus, so a tap toggles the row's check state.
		listView.setItemsCanFocus(false);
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
	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean retValue;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here, so this key closes the activity only through checkAndClose.
			checkAndClose();
			retValue = true;
			break;
		default :
			retValue = super.onKeyDown(keyCode, event);
			break;
		}

		return retValue;
	}

	void checkAndClose() {
		// The array can hold positions that were checked and then unchecked, so each value is
		// tested, and one true value is enough to show the dialog; e.g. {3:false} finishes at
		// once.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		int cnt = checked.size();

		Log.w(getClass().getSimpleName(), "Checked array size = " + cnt);
		for (int i = 0; i < cnt; i++)
			if (checked.valueAt(i)) {
				showDialog(DIALOG_DELETE);
				return;
			}
		finish();
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, DEL_ID, 0, R.string.delete_list)
		.setIcon(android.R.drawable.ic_menu_delete)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, SELALL_ID, 1, R.string.check_all)
		.setIcon(android.R.drawable.star_on);
		menu.add(0, SELRARE_ID, 1, R.string.check_rare)
		.setIcon(android.R.drawable.star_on);
		menu.add(0, UNSELALL_ID, 2, R.string.uncheck_all)
		.setIcon(android.R.drawable.star_off);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case DEL_ID:
			deleteItems();
			// Requery reloads the rows after deletion, and clearChoices drops the old positions,
			// which would otherwise point at other items in the shorter list.
			mCursor.requery();
			listView.clearChoices();
			break;
		case SELALL_ID:
			int cnt = listView.getCount();
			for (int i = 0; i < cnt; i++)
				listView.setItemChecked(i, true);
			break;
		case UNSELALL_ID:
			cnt = listView.getCount();
			for (int i = 0; i < cnt; i++)
				listView.setItemChecked(i, false);
			break;
		case SELRARE_ID:
			Cursor c = mCursor;
			cnt = listView.getCount();
			for (int i = 0; i < cnt; i++) {
				// Reads the same cursor the adapter uses, so cursor row i matches list row i; a
				// failed move is only logged.
				if (!c.moveToPosition(i)) {
					Log.w("DrShopper", "Can't move cursor to the position " + i);
				}
				if (c.getLong(c.getColumnIndex("qtty")) == 0)
					listView.setItemChecked(i, true);
			}				
			break;

		case android.R.id.home:
			checkAndClose();
			break;

		default :
			retValue = false;
			break;
		}

		return retValue;
	}

	/**
	 * keyAt gives a list position, which getItemIdAtPosition turns into the item's row id through
	 * the adapter; only positions whose value is true are deleted. It must run before a requery
	 * changes what each position holds.
	 */
	private void deleteItems() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		int cnt = checked.size();
		for (int i = 0; i < cnt; i++)
			if (checked.valueAt(i))
				mDbHelper.deleteItemFromDict(listView.getItemIdAtPosition(checked.keyAt(i)));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_DELETE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dict_dlg_title)
			.setItems(R.array.dict_dlg_choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Choice 0 deletes the checked items and closes, and choice 1 closes without
					// deleting; the labels come from dict_dlg_choices in that order.
					switch(item) {
					case 0:
						deleteItems();
						finish();
						break;
					case 1:
						finish();
						break;
					default:
						break;
					}
				}
			})
			.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}


	class ListsCursorAdapter extends SimpleCursorAdapter {
		public ListsCursorAdapter(Context context, Cursor c) {
			super(context,  android.R.layout.simple_list_item_multiple_choice, c,
					new String[] { "title" }, new int[]{ android.R.id.text1 });
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter binds the title into text1 first, so a reused row starts from a
			// freshly bound title before the info is appended.
			View row = super.getView(position, convertView, parent);
			TextView title = (TextView) row.findViewById(android.R.id.text1);
			title.setTextSize(14.0f);

			Cursor cursor = getCursor();

			if (!cursor.moveToPosition(position)) {
				Log.w("DrShopper", "Can't move cursor to the position " + position);
			} else {
				long qtty = cursor.getLong(cursor.getColumnIndex("qtty"));
				double price = cursor.getDouble(cursor.getColumnIndex("price"));

				String info =  getResources().getString(R.string.dict_info);
				// dict_info serves as a format string that takes qtty and the currency-formatted
				// price, and the result is appended after the title.
				title.setText(title.getText() + " " + String.format(info, qtty, currencyFormatter.format(price)));
			}

			return row;
		}		
	}
}
