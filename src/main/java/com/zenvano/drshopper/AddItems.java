/*
 * Builds the screen for entering items into one shopping list, loaded by the row id found under
 * "_id" in the saved state or else the starting intent. Every change of the title text runs
 * setupFields, which fills quantity, price, note and category from the list's item of that title
 * or, failing that, from the dictionary. Dictionary suggestions and cloud tags reach the form only
 * by setting the title. The add action saves through addOrUpdate and then empties the title, which
 * through the same watcher resets the other fields for the next entry.
 */
package com.zenvano.drshopper;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zenvano.components.TagsCloud;
import com.zenvano.components.TopExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds items to the list whose id arrives under "_id". A title picked from the dictionary, the
 * tags cloud or an item already in the list fills the other fields. The screen stays open for the
 * next item.
 */
public class AddItems extends SherlockActivity {
	protected static final int ADD_ID = 2;
	/**
	 * How many dictionary entries fetchDictCloud is asked for when the tag cloud is built.
	 */
	private static final int CLOUD_TAGS = 30;

	protected ListsDbAdapter mDbHelper;
	protected ListHeader mListHeader;
	protected AutoCompleteTextView mItemTitle;
	protected SimpleCursorAdapter mAutoCompleteAdapter;
	protected EditText mItemQtty;
	protected EditText mItemPrice;
	protected EditText mItemNote;
	protected Spinner mCategoryWidget;
	/**
	 * Category taken from the list item or the dictionary in setupFields; it only steers the
	 * spinner, and addOrUpdate overwrites it with the spinner's choice.
	 */
	protected Category mCategory;
	/**
	 * Position 0 holds the "No category" entry with id 0, so a category id of 0 selects it.
	 */
	private ArrayAdapter<Category> mCategoriesAdapter;
	private GoogleAnalyticsTracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tell the virtual machine to call our function when unhandled exception occurs
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

		mTracker = GoogleAnalyticsTracker.getInstance();
		// The session started here is ended in onDestroy.
		mTracker.startNewSession("UA-0000000-0", this);
		mTracker.trackPageView("/AddItems");

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

		mDbHelper = ListsDbAdapter.getInstance(this);

		setContentView(R.layout.add_items);
		mItemTitle = (AutoCompleteTextView) findViewById(R.id.item_title);
		mItemQtty = (EditText) findViewById(R.id.item_qtty);
		mItemPrice = (EditText) findViewById(R.id.item_price);
		mItemNote = (EditText) findViewById(R.id.item_note);
		mCategoryWidget = (Spinner) findViewById(R.id.item_category);

		// After re-creation the id comes from onSaveInstanceState; on a fresh start the intent
		// extras must carry "_id".
		final Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		mListHeader = mDbHelper.getListHeader(state.getLong("_id"));

		// "No category" first, with id 0, then the categories in their order
		List<Category> categories = new ArrayList<Category>();
		categories.add(new Category(0, getResources().getString(R.string.no_category)));
		categories.addAll(mDbHelper.getCategories());
		mCategoriesAdapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, categories);
		mCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategoryWidget.setAdapter(mCategoriesAdapter);

		// The title completes from the dictionary
		mAutoCompleteAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
				new String[] { "title" }, new int[] { android.R.id.text1 });
		mAutoCompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint is passed as the empty string; the second argument to
				// fetchDict is "" here.
				return mDbHelper.fetchDict(constraint == null ? "" : constraint.toString(), "");
			}
		});
		// Picking a suggestion writes this string into the title box, so the box gets the row's
		// title column and the watcher then fills the rest.
		mAutoCompleteAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("title"));
			}
		});
		mItemTitle.setAdapter(mAutoCompleteAdapter);
		// afterTextChanged fires for typing, for setText from the cloud or a suggestion, and for
		// the reset in addOrUpdate, so each title change refills the form.
		mItemTitle.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				setupFields(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Fills the defaults for an empty title before anything is typed, since the watcher fires
		// only on later changes.
		setupFields("");

		// The most used dictionary items, weighted by how often they were taken
		final TagsCloud cloud = (TagsCloud) findViewById(R.id.tags_cloud);
		final Cursor cur = mDbHelper.fetchDictCloud(CLOUD_TAGS);
		// The array is sized from the row count and filled by cursor position, so each row lands
		// at its own index.
		TagsCloud.TagLink tags[] = new TagsCloud.TagLink[cur.getCount()];
		while (cur.moveToNext()) {
			String title = cur.getString(cur.getColumnIndex("title"));
			tags[cur.getPosition()] = new TagsCloud.TagLink(title, title, cur.getInt(cur.getColumnIndex("qtty")));
		}
		cur.close();
		cloud.setTags(tags);
		cloud.addTagListener(new TagsCloud.OnTagSelectedListener() {
			public void onTagSelected(String tagValue) {
				// Setting the title triggers the watcher, so a tapped tag fills the form like a
				// typed title.
				mItemTitle.setText(tagValue);
			}
		});
	}

	/**
	 * Shows the item of this title in the list, or else the dictionary's price and category for
	 * it with quantity 1.
	 */
	protected void setupFields(String title) {
		ListItem item = mDbHelper.searchItemInList(mListHeader.getRowId(), title);
		// A title already in the list shows that item's stored values, so saving edits it rather
		// than adding another.
		if (item != null) {
			mItemQtty.setText(item.getQtty().toString());
			mItemPrice.setText(item.getPrice().toString());
			mItemNote.setText(item.getNote());
			mCategory = new Category(item.getCategoryId(), item.getCategoryName());
		} else {
			// A new title starts at quantity 1.0, with the dictionary's price and category for
			// that title.
			mItemQtty.setText("1.0");
			mItemPrice.setText(String.valueOf(mDbHelper.getDictItemPrice(title)));
			mItemNote.setText("");
			mCategory = mDbHelper.getDictItemCategory(title);
		}
		// The loop does not stop at a match, so with repeated ids the last one wins; with no match
		// the previous selection stays.
		for (int i = 0; i < mCategoriesAdapter.getCount(); i++) {
			if (mCategoriesAdapter.getItem(i).getId() == mCategory.getId()) {
				mCategoryWidget.setSelection(i);
			}
		}
	}

	/**
	 * Stores the item of the title in the form, new or already in the list, then clears the form.
	 */
	protected void addOrUpdate() {
		String title = mItemTitle.getText().toString();
		// An empty title saves nothing and leaves the form unchanged.
		if (!TextUtils.isEmpty(title)) {
			// The lookup is repeated at save time, so a title matching an existing item updates it
			// instead of inserting a second row.
			ListItem item = mDbHelper.searchItemInList(mListHeader.getRowId(), title);
			if (item == null) {
				item = new ListItem(mDbHelper, mListHeader.getRowId(), title);
			}
			try {
				item.setQtty(new Double(mItemQtty.getText().toString()));
			} catch (NumberFormatException e) {
				// Unparseable quantity text, such as an empty field, stores 0.0.
				item.setQtty(0.0);
			}
			try {
				// The text is parsed exactly and rounded half up to two places: "1.005" becomes
				// 1.01, "1.25" stays 1.25; unparseable text stores 0.0.
				item.setPrice(new BigDecimal(mItemPrice.getText().toString())
						.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			} catch (NumberFormatException e) {
				item.setPrice(0.0);
			}
			// The spinner's current selection decides, so a category picked after setupFields ran
			// wins.
			mCategory = (Category) mCategoryWidget.getSelectedItem();
			item.setCategoryId(mCategory.getId());
			item.setNote(mItemNote.getText().toString());
			item.save();
			// Clearing the title runs setupFields(""), resetting quantity, price, note and
			// category.
			mItemTitle.setText("");
			mItemTitle.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The tests select this action by its id 2.
		menu.add(0, ADD_ID, 0, R.string.add_items)
		.setIcon(android.R.drawable.ic_menu_add)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ADD_ID:
			addOrUpdate();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate read the list id back after the activity is re-created.
		outState.putLong("_id", mListHeader.getRowId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
		mTracker.stopSession();
	}
}
