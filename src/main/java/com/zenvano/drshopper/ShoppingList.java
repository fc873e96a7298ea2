/*
 * Shows one stored shopping list and lets the user edit it, switching between an edit layout and a
 * view layout over the same item cursor. onCreate takes the list id and mode from saved state or
 * intent extras, creating a new list when none is given, builds both adapters on one managed
 * cursor and lets setListMode attach one. After each data change, refreshAll requeries that cursor
 * and rebuilds the bought/total price subtitle. Menus, dialogs and activity results drive deletes,
 * moves, bought flags and renames, while e-mail sending runs on a worker thread and posts its
 * toast back through mHandler.
 */
package com.zenvano.drshopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zenvano.components.SectionCursorAdapter;
import com.zenvano.components.ShakeListener;
import com.zenvano.components.TopExceptionHandler;

import java.text.NumberFormat;
import java.util.List;

public class ShoppingList extends SherlockActivity {
	/**
	 * Request codes for ListSelector; onActivityResult tells a single-item move from a move-all by
	 * these values.
	 */
	private static final int MOVE_ITEM_CODE = 0;
	private static final int MOVE_ALL_ITEM_CODE = 1;
	/**
	 * Handled together with android.R.id.home in onOptionsItemSelected, so both return to
	 * DrShopper.
	 */
	private static final int MAIN_SCREEN_ID = 12;

	public static final int MAX_SLIDER_VALUE = 10;
	public static final int ADD_ID = 1;

	/**
	 * Menu item ids shared by the context menu and options menu handlers, which switch on them.
	 */
	private static final int DELETE_ID = 2;
	private static final int SWITCH_MODE_ID = 3;
	private static final int EDIT_ID = 4;
	private static final int CLEAR_ID = 5;
	private static final int CHECKALL_ID = 6;
	private static final int UNCHECKALL_ID = 7;
	private static final int SEND_LIST_ID = 8;
	private static final int MOVE_ID = 9;
	private static final int MOVE_ALL_ID = 10;
	private static final int SEND_SMS_ID = 11;

	/**
	 * Preference keys; tap_row defaults to true and use_shake to false when read in onCreate, and
	 * KEY_EDIT_MODE is also the Bundle key for the mode in extras and saved state.
	 */
	public static final String TAP_ROW_KEY = "tap_row";
	public static final String USE_SHAKE_KEY = "use_shake";
	public static final String KEY_EDIT_MODE = "activity_mode";

	/**
	 * Both adapters wrap the same mItemsCursor, and setListMode attaches only one of them at a
	 * time.
	 */
	private ListAdapter mEditAdapter;
	private ListAdapter mViewAdapter;
	private ListsDbAdapter mDbHelper;
	private Cursor mItemsCursor;
	private ShakeListener mShaker;
	private boolean mEditMode;
	private EditText mTitleText;
	private ListView mListView;
	/**
	 * Boxed so onCreate can tell "not given" (null) apart; null or 0 both lead to creating a new
	 * list.
	 */
	private Long mListId;
	private ListHeader mListHeader;
	private NumberFormat mCurrencyFormatter;
	private ViewFlipper mFlipper;
	/**
	 * When true, list position 0 is treated as an add row: the context menu is suppressed there
	 * and other positions are shifted down by one.
	 */
	protected boolean mSeeAddRow = false;
	private AdView mAdView;

	/**
	 * True means tapping a row in view mode toggles its bought flag; false moves that toggle onto
	 * the row's bought image instead.
	 */
	private Boolean mTapRow;
	private boolean mUseShake;

	private GoogleAnalyticsTracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any other setup so exceptions thrown later in onCreate also reach this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		mTracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker in manual dispatch mode...
		mTracker.startNewSession("UA-00000000-0", this);
		mTracker.trackPageView("/ShoppingList");
		ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

		// The activity keeps this helper and closes it in onDestroy.
		mDbHelper = ListsDbAdapter.getInstance(this);

		setContentView(R.layout.shopping_list);
		mCurrencyFormatter = NumberFormat.getCurrencyInstance(AppLocale.getInstance(this).getLocale());
		mTapRow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TAP_ROW_KEY, true);
		mUseShake = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(USE_SHAKE_KEY, false);

		mTitleText = (EditText) findViewById(R.id.list_title);
		mListView = (ListView) findViewById(android.R.id.list);

		registerForContextMenu(mListView);
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(onListItemClick);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);

		mListId = null;
		// Saved state takes priority over intent extras so a recreated activity reopens the same
		// list and mode; with neither present the activity starts in edit mode.
		if (savedInstanceState != null) {
			// Восстанавливаем состояние
			mListId = savedInstanceState.getLong("_id");
			mEditMode = savedInstanceState.getBoolean(KEY_EDIT_MODE);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mListId = extras.getLong("_id");
				mEditMode = extras.getBoolean(KEY_EDIT_MODE);
			} else {
				mEditMode = true;
			}
		}

		// A fresh ListHeader with the default title supplies the row id that becomes mListId for
		// everything below.
		if (mListId == null || mListId == 0) {
			mListHeader = new ListHeader(mDbHelper,
					getResources().getString(R.string.new_list_title));
			mListId = mListHeader.getRowId();
		} else {
			// A missing list row shows up here as CursorIndexOutOfBoundsException: the user gets a
			// centred toast and is sent back to DrShopper with CLEAR_TOP, and this activity
			// finishes.
			try {
				mListHeader = mDbHelper.getListHeader(mListId);
			} catch (CursorIndexOutOfBoundsException e) {
				Toast toast = Toast.makeText(this, R.string.list_deleted, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
				toast.show();

				Intent i = new Intent(this, DrShopper.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				this.finish();
			}
		}

		// A NullPointerException while building the price subtitle finishes the activity instead
		// of crashing it.
		try {
			setupTitle();
		} catch (NullPointerException e) {
			this.finish();
		}

		assert mListId != null;
		// The unbought list hides the add row, and both options menu callbacks then return false.
		if (mListId == ListHeader.UNBOUGHT_ID) {
			mSeeAddRow = false;
		}

		// Managed by the activity so the framework deactivates and requeries it with the
		// lifecycle.
		mItemsCursor = mDbHelper.fetchListItems(mListId);
		startManagingCursor(mItemsCursor);

		mEditAdapter = new EditListCursorAdapter(this, mItemsCursor);
		mViewAdapter = new ViewListSectionCursorAdapter(this, mItemsCursor);

		setListMode();

		mAdView = (AdView) findViewById(R.id.ad);
		if (DrShopper.isPayed(this)) {
			mAdView.setVisibility(View.GONE);
		}

		// mShaker exists only when the preference is on, which is why onPause and onResume test
		// the same flag before touching it; a shake opens the clear dialog.
		if (mUseShake) {
			mShaker = new ShakeListener(this);
			mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
				public void onShake() {
					showDialog(DIALOG_CLEAR);
				}
			});
		}

		// Created on the UI thread, so Runnables posted to it by the worker thread in sendList run
		// on the UI thread.
		mHandler = new Handler();
	}

	/**
	 * Sets the action bar subtitle to the getListPrice result for true, then "/", then the result
	 * for false, each formatted in the app locale's currency, e.g. 3.5 and 10 under a US locale
	 * give "$3.50/$10.00".
	 */
	protected void setupTitle() {
		String price_total = mCurrencyFormatter.format(mDbHelper
				.getListPrice(mListId, false));
		String price_bought = mCurrencyFormatter.format(mDbHelper
				.getListPrice(mListId, true));
		ActionBar bar = getSupportActionBar();
		bar.setSubtitle(new StringBuilder(price_bought).append("/").append(price_total).toString());
	}

	/**
	 * One requery updates whichever adapter is attached, since both share the cursor; called after
	 * every change to items so rows and totals stay in step.
	 */
	protected void refreshAll() {
		mItemsCursor.requery();
		setupTitle();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
		mTracker.stopSession();

		// Closes the last suggestion cursor that mFilter stopped managing, which the activity no
		// longer closes on its own.
		if (mCursorForClose != null) {
			mCursorForClose.close();
			mCursorForClose = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshing on every start picks up changes made in EditItem, AddItems or ListSelector
		// while this activity was stopped.
		refreshAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTracker.dispatch();
		if (mUseShake) {
			mShaker.pause();
		}
		// Writes any edited title so a rename survives leaving the screen.
		saveState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mUseShake) {
			mShaker.resume();
		}
		// Copies the stored title into the edit field and window title, so the field shows what
		// saveState last stored.
		setupFields();
		if (!DrShopper.isPayed(this)) {
			AdRequest adRequest = new AdRequest();
			mAdView.loadAd(adRequest);
		}
	}

	private void setListMode() {
		// Recreates the item cursor if it has been dropped, before an adapter over it is attached.
		if (mItemsCursor == null) {
			mItemsCursor = mDbHelper.fetchListItems(mListId);
			startManagingCursor(mItemsCursor);
		}
		if (mEditMode) {
			mListView.setAdapter(mEditAdapter);
			mTitleText.setVisibility(View.VISIBLE);
		} else {
			mListView.setAdapter(mViewAdapter);
			mTitleText.setVisibility(View.GONE);
		}
		// invalidateOptionsMenu after the mode change makes onPrepareOptionsMenu relabel the
		// switch-mode item.
		refreshAll();
		invalidateOptionsMenu();
	}

	private void setupFields() {
		mTitleText.setText(mListHeader.getTitle());
		setTitle(mListHeader.getTitle());
	}

	/**
	 * In edit mode a tap opens EditItem with the list id and the tapped row's _id; in view mode,
	 * only when tap_row is on, it flips that item's bought flag, saves it and refreshes.
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mEditMode) { // Редактирование
				Cursor c = (Cursor) mListView.getAdapter().getItem(position);
				Intent i = new Intent(ShoppingList.this, EditItem.class);
				i.putExtra("_id", mListId);
				i.putExtra("list_item_id", c
						.getLong(c
								.getColumnIndex("_id")));
				startActivity(i);
			} else { // нажатие
				if (mTapRow) {
					Cursor c = (Cursor) mListView.getAdapter()
							.getItem(position);
					ListItem item = new ListItem(mDbHelper, c.getLong(c
							.getColumnIndex("_id")));
					item.setBought(!item.getBought());
					item.save();
					refreshAll();
				}
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate; mListId is unboxed here and is non-null by this
		// point because onCreate always assigns it.
		outState.putLong("_id", mListId);
		outState.putBoolean(KEY_EDIT_MODE, mEditMode);
	}

	private void saveState() {
		// Only a changed title is written, so pausing without edits causes no database write.
		if (mListHeader.getTitle().compareTo(mTitleText.getText().toString()) != 0) {
			// список переименовали
			mListHeader.setTitle(mTitleText.getText().toString());
			mListHeader.save();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// With an add row shown, position 0 gets no menu.
		if (!mSeeAddRow || info.position != 0) {
			menu.add(0, EDIT_ID, 0, R.string.edit_list);
			menu.add(0, DELETE_ID, 1, R.string.delete_list);
			menu.add(0, MOVE_ID, 2, R.string.move_item);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (!mSeeAddRow || info.position != 0) {
			// Adapter positions are shifted by one when the add row is shown, e.g. menu position 3
			// maps to item 2.
			int pos = mSeeAddRow ? info.position - 1 : info.position;
			long itemId;
			// Edit mode takes the row id from the adapter; view mode reads the _id column of the
			// cursor row at that position.
			if (mEditMode) {
				itemId = mEditAdapter.getItemId(pos);
			} else {
				Cursor c = (Cursor) mViewAdapter.getItem(pos);
				itemId = c.getLong(c
						.getColumnIndex("_id"));
			}

			switch (item.getItemId()) {
			case DELETE_ID:
				mDbHelper.deleteItem(itemId);
				refreshAll();
				return true;

			case EDIT_ID:
				Intent i = new Intent(this, EditItem.class);
				i.putExtra("_id", mListId);
				i.putExtra("list_item_id", itemId);
				startActivity(i);
				return true;

			case MOVE_ID:
				// The item id goes out as "_id" and comes back the same way in the MOVE_ITEM_CODE
				// branch of onActivityResult.
				Intent iMove = new Intent(this, ListSelector.class);
				iMove.putExtra("_id", itemId);
				startActivityForResult(iMove, MOVE_ITEM_CODE);
				return true;
			}
			// Unhandled ids fall through to the framework.
			return super.onContextItemSelected(item);
		}
		// The add row consumes the selection without doing anything.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean result = false;
		// The switch-mode item starts with the view-list title; onPrepareOptionsMenu corrects it
		// for the current mode before display. For the unbought list no items are added and false
		// is returned.
		if (mListId != ListHeader.UNBOUGHT_ID) {
			// switch mode
			menu.add(
					0,
					SWITCH_MODE_ID,
					0,
					R.string.view_list)
					.setIcon(
							android.R.drawable.ic_menu_view)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// add
			menu.add(
					0,
					ADD_ID,
					0,
					R.string.add_items)
					.setIcon(
							android.R.drawable.ic_menu_add)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// send by e-mail
			menu.add(
					0,
					SEND_LIST_ID,
					0,
					R.string.send_list)
					.setIcon(
							android.R.drawable.ic_dialog_email);

			// clear list
			menu.add(
					0,
					CLEAR_ID,
					0,
					R.string.delete_items)
					.setIcon(
							android.R.drawable.ic_menu_delete);

			// move all to list
			menu.add(
					0,
					MOVE_ALL_ID,
					0,
					R.string.move_all)
					.setIcon(
							android.R.drawable.ic_menu_directions);

			// check all items
			menu.add(
					0,
					CHECKALL_ID, 0,
					R.string.check_all).
					setIcon(
							android.R.drawable.star_on);

			// uncheck all items
			menu.add(
					0,
					UNCHECKALL_ID,
					0,
					R.string.uncheck_all).
					setIcon(
							android.R.drawable.star_off);

			menu.add(
					Menu.NONE,
					SEND_SMS_ID,
					Menu.NONE,
					R.string.send_sms).
					setIcon(
							android.R.drawable.ic_menu_share);

			menu.add(
					Menu.NONE,
					MAIN_SCREEN_ID,
					Menu.NONE,
					R.string.mainscreen_menu)
					.setIcon(
							android.R.drawable.ic_menu_revert);

			result = true;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		if (mListId == ListHeader.UNBOUGHT_ID) {
			result = false;
		} else {
			com.actionbarsherlock.view.MenuItem itemSwitchMode = menu.findItem(SWITCH_MODE_ID);
			// The item offers the other mode: view while editing, edit while viewing.
			if (mEditMode) {
				itemSwitchMode.setTitle(R.string.view_list);
				itemSwitchMode.setIcon(android.R.drawable.ic_menu_view);
			} else {
				itemSwitchMode.setTitle(R.string.edit_list);
				itemSwitchMode.setIcon(android.R.drawable.ic_menu_edit);
			}
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case ADD_ID:
			Intent i = new Intent(this, AddItems.class);
			i.putExtra("_id", mListId);
			startActivity(i);
			break;
		// Order matters: the pending title is saved and reloaded before the mode flips, then
		// setListMode swaps adapters and the flipper advances; showNext has no index tied to the
		// mode, so the shown child stays matched to mEditMode only through this toggle.
		case SWITCH_MODE_ID:
			saveState();
			setupFields();
			mEditMode = !mEditMode;
			setListMode();
			mFlipper.showNext();
			break;
		case CLEAR_ID:
			showDialog(DIALOG_CLEAR);
			break;
		case SEND_LIST_ID:
			showDialog(DIALOG_SEND_MAIL);
			break;
		case MOVE_ALL_ID:
			Intent iMove = new Intent(this, ListSelector.class);
			startActivityForResult(iMove, MOVE_ALL_ITEM_CODE);
			break;
		case CHECKALL_ID:
			// Sets the bought flag on every item of this list in one call, then refreshes totals
			// and rows.
			mListHeader.setItemsBought(true);
			refreshAll();
			break;
		case UNCHECKALL_ID:
			mListHeader.setItemsBought(false);
			refreshAll();
			break;
		case SEND_SMS_ID:
			sendSms();
			break;
		case MAIN_SCREEN_ID:
		// Returns to DrShopper with CLEAR_TOP and finishes this screen.
		case android.R.id.home:
			i = new Intent(this, DrShopper.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
			break;
		default:
			// False lets the framework handle ids this menu does not own.
			result = false;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The extras default to 0, and the move happens only when both the target list id and item
		// id are positive.
		if (requestCode == MOVE_ITEM_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				long list_id = intent.getLongExtra("list_id", 0);
				long sel_item_rowId = intent.getLongExtra("_id", 0);
				if (list_id > 0 && sel_item_rowId > 0) {
					mDbHelper.moveItem(sel_item_rowId, list_id);
					refreshAll();
				}
			}
		} else if (requestCode == MOVE_ALL_ITEM_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				long list_id = intent.getLongExtra("list_id", 0);
				if (list_id > 0) {
					// A separate cursor walks this list's items and moves each to the chosen list;
					// it is closed here, and the screen refreshes once after the loop.
					Cursor cur = mDbHelper.fetchListItems(mListId);
					while (cur.moveToNext()) {
						mDbHelper.moveItem(cur.getLong(cur.getColumnIndex("_id")), list_id);
					}
					cur.close();
					refreshAll();
				}
			}
		}
	}

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once per id, and later calls
	 * reuse it.
	 */
	private static final int DIALOG_CLEAR = 1;
	private static final int DIALOG_SEND_MAIL = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CLEAR:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.clear_dialog_title)
					.setItems(R.array.clear_dialog_choices,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int item) {
									// Choice indexes follow R.array.clear_dialog_choices: 0
									// deletes every item, 1 only bought ones.
									switch (item) {
									case 0: // Удалить все
										mListHeader.deleteItems();
										refreshAll();
										break;
									case 1: // Удалить купленное
										mListHeader.deleteBoughtItems();
										refreshAll();
										break;
									}
								}
							}).create();
			break;
		case DIALOG_SEND_MAIL:

			LayoutInflater li = LayoutInflater.from(this);
			View dialogView = li.inflate(R.layout.send_mail_dialog, null);

			final AutoCompleteTextView addr = (AutoCompleteTextView) dialogView
					.findViewById(R.id.email_addr);
			// Suggestions start after the first typed character.
			addr.setThreshold(1);

			SharedPreferences settings = getSharedPreferences(
					"drShopperPrefs", MODE_PRIVATE);
			// Pre-fills the address stored under last_email in the drShopperPrefs preferences, if
			// there is one.
			String last_email = settings.getString("last_email", "");

			if (!TextUtils.isEmpty(last_email)) {
				addr.setText(last_email);
			}

			// Starts with no cursor; mFilter supplies a new contacts cursor each time the filter
			// runs.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_dropdown_item_1line, null,
					new String[] { Email.DATA1 },
					new int[] { android.R.id.text1 });

			adapter.setFilterQueryProvider(mFilter);

			// Makes a picked suggestion insert the plain address text into the field.
			adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
				@Override
				public CharSequence convertToString(Cursor cursor) {
					return (cursor == null) ? "" : cursor.getString(cursor
							.getColumnIndex(Email.DATA1));
				}
			});

			addr.setAdapter(adapter);

			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_email)
					.setTitle(R.string.send_mail_title)
					.setView(dialogView)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean result = false;
							// Enter sends only when the field has text, but the key is consumed
							// either way.
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								if (!TextUtils.isEmpty(addr.getText())) {
									mEMail = addr.getText().toString();
									new Thread(sendList).start();
									dialog.dismiss();
								}
								result = true;
							}
							return result;
						}
					})
					.setPositiveButton(R.string.send_list, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Stores the field text for sendList and starts it on a new thread;
							// the button closes the dialog by default.
							mEMail = addr.getText().toString();
							new Thread(sendList).start();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			break;
		}
		return dialog;
	}

	/**
	 * mEMail is written on the UI thread before each worker thread starts, and sendList reads it
	 * there.
	 */
	private Handler mHandler;
	private String mEMail;

	/**
	 * Runs off the UI thread; each outcome posts a centred toast through mHandler, since a Toast
	 * must be shown from the UI thread.
	 */
	private final Runnable sendList = new Runnable() {
		@Override
		public void run() {
			if (mListHeader.sendList(mEMail)) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(ShoppingList.this, R.string.send_mail_success, Toast.LENGTH_LONG);
						((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(ShoppingList.this, R.string.send_mail_fail, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
						toast.show();
					}
				});
			}
		}
	};

	/**
	 * Groups rows under headers from the category_title column, whose index is read from the
	 * cursor at construction; subclasses pass the row layout.
	 */
	private class ListCursorAdapterBase extends SectionCursorAdapter {

		private final int mLayoutId;

		/**
		 * Caches each row's child views; bought is used only by the view adapter, and the plus,
		 * minus and delete views only by the edit adapter.
		 */
		class ViewHolder {
			TextView title;
			TextView note;
			TextView qtty;
			TextView price;
			ImageView bought;
			Button button_plus;
			Button button_minus;
			ImageView delete_img;
		}

		protected ListCursorAdapterBase(Context context, Cursor c, int layout) {
			super(context, c,
					R.layout.category_header, c
							.getColumnIndex("category_title"));
			mLayoutId = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = getLayoutInflater().inflate(mLayoutId, null);
			ViewHolder holder = new ViewHolder();
			holder.title = ((TextView) row.findViewById(R.id.item_title));
			holder.note = ((TextView) row.findViewById(R.id.item_note));
			holder.qtty = ((TextView) row.findViewById(R.id.item_qtty));
			holder.price = ((TextView) row.findViewById(R.id.item_price));
			holder.bought = ((ImageView) row.findViewById(R.id.item_bought));
			holder.button_plus = ((Button) row.findViewById(R.id.button_plus));
			holder.button_minus = ((Button) row
					.findViewById(R.id.button_minus));
			holder.delete_img = ((ImageView) row.findViewById(R.id.item_delete));

			row.setTag(holder);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			// Builds the item from the current cursor row.
			ListItem item = new ListItem(mDbHelper, cursor);

			// Shows the line total, e.g. price 2.5 times qtty 3 gives 7.5 in the locale's
			// currency.
			holder.price.setText(mCurrencyFormatter.format(item.getPrice()
					* item.getQtty()));
			holder.title.setText(item.getTitle());
			holder.qtty.setText(item.getQtty().toString());

			// Both branches set visibility because rows are recycled and may carry the previous
			// row's state.
			if (TextUtils.isEmpty(item.getNote())) {
				holder.note.setVisibility(View.GONE);
			} else {
				holder.note.setText(item.getNote());
				holder.note.setVisibility(View.VISIBLE);
			}

			// Both branches set the style, again because of row recycling.
			if (item.getBought()) {
				holder.title.setTextAppearance(context, R.style.BoughtItemTextAppearance);
				holder.qtty.setTextAppearance(context, R.style.BoughtItemTextAppearance);
			} else {
				holder.title.setTextAppearance(context, R.style.TitleTextAppearance);
				holder.qtty.setTextAppearance(context, R.style.TitleTextAppearance);
			}

		}
	}

	private class EditListCursorAdapter extends ListCursorAdapterBase {

		public EditListCursorAdapter(Context context, Cursor c) {
			super(context, c, R.layout.item_edit_row);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			// Listeners are replaced on every bind so a recycled row always acts on the item it
			// now shows.
			final ListItem item = new ListItem(mDbHelper, cursor);
			final ViewHolder holder = (ViewHolder) view.getTag();

			holder.button_plus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeQtty(item, 1);
				}
			});

			holder.button_minus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeQtty(item, -1);
				}
			});

			holder.delete_img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					item.delete();
					refreshAll();
				}
			});

		}

		/**
		 * Rejects a result below zero: qtty 1 minus 1 gives 0 and is saved, while 0 minus 1 gives
		 * -1 and nothing changes.
		 */
		private void changeQtty(ListItem item, int amount) {
			Double qtty = item.getQtty() + amount;

			if (!(qtty < 0)) {
				item.setQtty(qtty);
				item.save();
				refreshAll();
			}
		}

	}

	private class ViewListSectionCursorAdapter extends ListCursorAdapterBase {

		public ViewListSectionCursorAdapter(Context context, Cursor c) {
			super(context, c, R.layout.item_view_row);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			final ListItem item = new ListItem(mDbHelper, cursor);

			ViewHolder holder = (ViewHolder) view.getTag();
			// The image is set in both branches so a recycled row never keeps another item's check
			// state.
			if (item.getBought()) {
				holder.bought.setImageResource(R.drawable.check);
			} else {
				holder.bought.setImageResource(R.drawable.uncheck);
			}

			// With tap_row on, onListItemClick handles the toggle instead, and no listener is set
			// here.
			if (!mTapRow) {
				holder.bought.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						item.setBought(!item.getBought());
						item.save();
						refreshAll();
					}
				});
			}

		}
	}

	/**
	 * The previous suggestion cursor, kept open until the next query or onDestroy closes it.
	 */
	private Cursor mCursorForClose = null;

	/**
	 * For a non-empty constraint, queries contact e-mail addresses containing it, e.g. "an"
	 * becomes the argument "%an%", sorted by address; an empty constraint returns null. The prior
	 * cursor stops being managed and is parked in mCursorForClose, and the one parked before it is
	 * closed.
	 */
	private FilterQueryProvider mFilter = new FilterQueryProvider() {
		Cursor mCursor = null;

		public Cursor runQuery(CharSequence constraint) {
			Cursor result = null;
			if (!TextUtils.isEmpty(constraint)) {
				String selection = Email.DATA1 + " like ?";

				if (mCursorForClose != null) {
					mCursorForClose.close();
					mCursorForClose = null;
				}

				if (mCursor != null) {
					stopManagingCursor(mCursor);
					mCursorForClose = mCursor;
				}

				mCursor = getContentResolver().query(
						Email.CONTENT_URI,
						null,
						selection,
						new String[] { "%" + constraint.toString() + "%" },
						Email.DATA1);
				startManagingCursor(mCursor);
				result = mCursor;
			}
			return result;
		}
	};

	/**
	 * Joins unbought items as "title" or "title: qtty" separated by "; ", e.g. Milk with qtty 1
	 * and Eggs with qtty 12 give "Milk; Eggs: 12.0".
	 */
	private void sendSms() {
		StringBuilder sb = new StringBuilder();
		Cursor cur = mDbHelper.fetchListItems(mListId);
		while (cur.moveToNext()) {
			ListItem item = new ListItem(mDbHelper, cur);
			if (!item.getBought()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(item.getTitle());
				if (item.getQtty() != 1) {
					sb.append(": ").append(item.getQtty());
				}
			}
		}
		cur.close();
		// With no unbought items a short toast is shown instead of opening a messaging app.
		if (sb.length() == 0) {
			Toast.makeText(this, R.string.empty_sms, Toast.LENGTH_SHORT).show();
		} else {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", sb.toString());
			sendIntent.setType("vnd.android-dir/mms-sms");

			// Resolving the intent first avoids an ActivityNotFoundException when no app handles
			// the SMS type.
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> activities = packageManager
					.queryIntentActivities(sendIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			boolean isIntentSafe = activities.size() > 0;
			if (isIntentSafe) {
				startActivity(sendIntent);
			} else {
				Toast.makeText(this, "No activity for sending sms",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the header's row id, which onCreate also copied into mListId when it created a new
	 * list.
	 */
	public long getListId() {
		return mListHeader.getRowId();
	}

}
