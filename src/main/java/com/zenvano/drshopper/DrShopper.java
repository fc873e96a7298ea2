/*
 * Main screen activity that shows the saved shopping lists from ListsDbAdapter in a ListView and
 * opens ShoppingList to view, edit or add a list, with sort, backup, settings and about actions in
 * the options menu. A launch URI switches it to import mode: the URI host is the import id, and
 * ImporterTask runs XmlImporter off the UI thread, then requeries the shared listsCursor and shows
 * a result dialog. Long-press actions delete, clone or edit a list or set an alarm. For alarms,
 * selectedId carries the chosen list from onContextItemSelected through the managed alarm and date
 * dialogs to setupListAlarm, which schedules or cancels an AlarmManager broadcast. The static
 * helpers isPayed and getCurrencyDigits cache their answers in static fields.
 */
package com.zenvano.drshopper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.zenvano.components.TopExceptionHandler;
import com.zenvano.components.ZUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrShopper extends SherlockActivity {
	public static final String BUYDLG_SHOWED = "buydlg_showed";
	public static final String USE_SENSOR_KEY = "use_sensor";
	public static final String CHECK_UPDATE_KEY = "check_update";
	public static final String SORT_ORDER_PREF = "list_sort";
	public static final String PREFS_NAME = "drShopperPrefs";
	/**
	 * Request code checked in onActivityResult, followed by the ids of the managed dialogs built
	 * in onCreateDialog.
	 */
	private static final int SETTINGS_REQUEST_CODE = 0;
	private static final int DIALOG_IMPORT_DONE = 1;
	private static final int DIALOG_IMPORT_ERROR = 2;
	private static final int DIALOG_IMPORT_EXIST = 3;
	private static final int DIALOG_SELECT_ALERT = 4;
	private static final int DIALOG_SELECT_DATE = 5;
	/**
	 * Context menu item ids, added in onCreateContextMenu and switched on in
	 * onContextItemSelected.
	 */
	public static final int DELETE_ID = 2;
	public static final int CLONE_ID = 4;
	public static final int EDIT_ID = 3;
	public static final int ALARM_ID = 5;
	protected ListView mListView;
	protected SimpleCursorAdapter mAdapter;
	protected ListsDbAdapter mDbHelper;
	private Cursor listsCursor;
	private Long mImportedList;
	protected boolean seeAdd = true;
	private XmlImporter mImporter;
	private UpdateNotifier mNotifier;
	private ImporterTask mImportTask = null;
	private SharedPreferences mSettings;
	private GoogleAnalyticsTracker mTracker;
	/**
	 * -2 is the sentinel meaning not yet computed; getCurrencyDigits replaces it on first call.
	 */
	private static int currencyDigits = -2; // Unknown currency
	/**
	 * null means not yet determined; it stays null while the key provider cannot be queried, so
	 * isPayed retries on later calls.
	 */
	private static Boolean mPayed = null; // Unknown payment state
	/**
	 * When true, onCreate switches the update check preference off and no UpdateNotifier is
	 * created.
	 */
	public static final Boolean VODAFON = false;
	/**
	 * Assigned only in setupAlarmDialog, so the date dialog paths that read it work only after the
	 * alarm dialog has been created.
	 */
	private Button mDateButton;
	/**
	 * Row id of the list whose alarm is being edited; 0 means none, and onPrepareDialog then
	 * leaves the alarm dialog untouched.
	 */
	private long selectedId;
	private DateFormat dateFormat, timeFormat;
	/**
	 * A tap opens the list in view mode, since activity_mode is false; the edit action passes true
	 * instead.
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(DrShopper.this, ShoppingList.class);
			intent.putExtra("_id", mAdapter.getItemId(position));
			intent.putExtra("activity_mode", false);
			startActivity(intent);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The crash handler is installed first so that exceptions thrown later in setup reach it.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		TopExceptionHandler.checkTraceFile(this);
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.startNewSession("UA-XXXXXXX-X", this);
		mTracker.trackPageView("/DrShopper");
		ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));
		mDbHelper = ListsDbAdapter.getInstance(this);
		setContentView(R.layout.main);
		mListView = (ListView) findViewById(android.R.id.list);
		this.registerForContextMenu(mListView);
		mListView.setOnItemClickListener(onListItemClick);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so update checks run until the user turns them off.
		Boolean check_update = mSettings.getBoolean(CHECK_UPDATE_KEY, true);
		if (VODAFON && check_update) {
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putBoolean(CHECK_UPDATE_KEY, false);
			editor.commit();
		}
		// Restores the list chosen for the alarm dialog so a recreated activity keeps targeting
		// the same list.
		if (savedInstanceState != null) {
			selectedId = savedInstanceState.getLong("_id");
		}
		// The screen follows the sensor only when the use_sensor preference is true;
		// onActivityResult repeats this after the settings screen.
		setRequestedOrientation(mSettings.getBoolean(USE_SENSOR_KEY, false)
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR
				: ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mImportedList = null;
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri == null) {
			// Check updates
			if (!VODAFON && check_update)
				mNotifier = new UpdateNotifier(this);
		} else {
			// Import list
			mTracker.trackEvent("Import", "Import", "import list", 1);
			// The URI host is the import id used both to detect duplicates and to build the
			// importer.
			String imp_id = uri.getHost();
			if (mDbHelper.isImportedListExist(imp_id)) {
				// Already imported list with this ID
				showDialog(DIALOG_IMPORT_EXIST);
			} else {
				mImporter = new XmlImporter(this, imp_id);
				mImportTask = new ImporterTask();
				mImportTask.execute();
			}
		}
		// An empty string is the order that the ascending sort menu item stores.
		String list_order = mSettings.getString(SORT_ORDER_PREF, "");
		Log.w(getClass().getSimpleName(), "List sorting = " + list_order);

		// The cursor is managed by the activity and requeried in onResume, so edits made in
		// ShoppingList show on return.
		listsCursor = mDbHelper.fetchAllLists(list_order);
		startManagingCursor(listsCursor);
		mAdapter = new ListsCursorAdapter(this, listsCursor);
		mListView.setAdapter(mAdapter);
		// Date and time formats follow the user's system settings and are shared by the adapter
		// and the alarm dialogs.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
		if (null != mNotifier)
			mNotifier.stopChecking();
		mTracker.stopSession();
		getWindow().setBackgroundDrawable(null);
		System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes rows after returning from ShoppingList or after an alarm reset.
		listsCursor.requery();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTracker.dispatch();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate() if the activity is
		// re-initialized after a screen rotation.
		outState.putLong("_id", selectedId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the settings screen result matters; the orientation preference is reread because it
		// may have changed there.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			setRequestedOrientation(mSettings.getBoolean(USE_SENSOR_KEY, false)
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR
					: ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for unknown ids.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_IMPORT_DONE : {
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.import_dialog_title).setMessage(R.string.import_done)
						.setPositiveButton(R.string.dialog_show, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked OK so do some stuff */
								Intent viewIntent = new Intent(DrShopper.this, ShoppingList.class);
								// mImportedList is the row id set in onPostExecute before this
								// dialog is shown.
								viewIntent.putExtra("_id", mImportedList);
								viewIntent.putExtra("activity_mode", false);
								startActivity(viewIntent);
							}
						}).create();
				break;
			}
			case DIALOG_IMPORT_ERROR : {
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.import_dialog_title).setMessage(R.string.import_error)
						.setPositiveButton(android.R.string.ok, null)
						.setNeutralButton(R.string.send_error, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								String subject = "Error report";
								// The report body carries the importer's error text so the failure
								// details reach the mail.
								String body = "Please mail this to support@mail.example\n\n" + mImporter.getError()
										+ "\n\n";
								sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
								sendIntent.putExtra(Intent.EXTRA_TEXT, body);
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
								sendIntent.setType("plain/text");
								startActivity(Intent.createChooser(sendIntent, "Send report..."));
							}
						}).create();
				break;
			}
			case DIALOG_IMPORT_EXIST : {
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.import_dialog_title).setMessage(R.string.import_exist)
						.setPositiveButton(android.R.string.ok, null).create();
				break;
			}
			case DIALOG_SELECT_ALERT : {
				dialog = setupAlarmDialog();
				break;
			}
			case DIALOG_SELECT_DATE : {
				// Managed dialogs are created only once per id, so this starting date applies to
				// the first showing only; onPrepareDialog later resets it from the date button
				// text.
				ListHeader list = new ListHeader(mDbHelper, selectedId);
				long time = list.getAlarmTime();
				Date date;
				if (time == 0) {
					date = new Date();
				} else {
					date = new Date(time);
				}
				dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The deprecated Date constructor takes years since 1900, so the picker
						// year is shifted back by 1900; months are zero-based in both APIs.
						mDateButton.setText(dateFormat.format(new Date(year - 1900, monthOfYear, dayOfMonth)));
					}
				}, date.getYear() + 1900, date.getMonth(), date.getDate());
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		switch (id) {
			case DIALOG_SELECT_ALERT : {
				if (selectedId != 0) {
					ListHeader list = new ListHeader(mDbHelper, selectedId);
					long time = list.getAlarmTime();
					Date date;
					if (time == 0) {
						date = new Date();
					} else {
						date = new Date(time);
					}
					// Fills the date button from the stored alarm, or today when the alarm is 0.
					mDateButton.setText(dateFormat.format(date));
					TimePicker timePicker = (TimePicker) dlg.findViewById(R.id.time_picker);
					timePicker.setCurrentHour(date.getHours());
					timePicker.setCurrentMinute(date.getMinutes());
					// Only hour and minute matter in Date(0, 0, 0, h, m), because timeFormat
					// prints just the time for the title.
					dlg.setTitle(timeFormat.format(new Date(0, 0, 0, timePicker.getCurrentHour(), timePicker
							.getCurrentMinute())));
				}
				break;
			}
			case DIALOG_SELECT_DATE : {
				Date currentDate;
				// The date button text is parsed back to a Date; unparseable text falls back to
				// today.
				try {
					currentDate = dateFormat.parse(mDateButton.getText().toString());
				} catch (ParseException e) {
					currentDate = new Date();
				}
				DatePickerDialog dateDlg = (DatePickerDialog) dlg;
				dateDlg.updateDate(currentDate.getYear() + 1900, currentDate.getMonth(), currentDate.getDate());
				break;
			}
		}
		super.onPrepareDialog(id, dlg);
	}

	/**
	 * Builds the custom alarm dialog with a date button, time picker, set and clear buttons, and
	 * keeps the date button in mDateButton for the date dialog.
	 */
	private Dialog setupAlarmDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.date_time_picker);
		mDateButton = (Button) dlg.findViewById(R.id.date_button);
		final TimePicker timePicker = (TimePicker) dlg.findViewById(R.id.time_picker);
		Button setButton = (Button) dlg.findViewById(R.id.set_button);
		Button clearButton = (Button) dlg.findViewById(R.id.clear_button);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date currentDate;
				try {
					currentDate = dateFormat.parse(mDateButton.getText().toString());
				} catch (ParseException e) {
					currentDate = new Date();
				}
				Calendar calendar = Calendar.getInstance();
				// Combines the date from the button with the picker's hour and minute, with
				// seconds set to 0.
				calendar.set(currentDate.getYear() + 1900, currentDate.getMonth(), currentDate.getDate(), timePicker
						.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				// The time must be stored first, because setupListAlarm reads the alarm time back
				// from the database.
				mDbHelper.setListAlarm(selectedId, calendar.getTimeInMillis());
				setupAlarm(selectedId);
				// Reset the stored alarm shortly after it fires
				Handler handler = new Handler();
				// For an alarm 60000 ms ahead the delay is 60500 ms; a past time gives a negative
				// value, clamped to 500 so the reset runs almost at once.
				long delay = calendar.getTimeInMillis() - System.currentTimeMillis() + 500;
				if (delay < 0)
					delay = 500;
				// Copies selectedId so the delayed reset clears the list chosen now, even if
				// selectedId changes before it runs.
				final long listId = selectedId;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// An IllegalStateException from this database call is ignored so the
						// requery below still runs.
						try {
							mDbHelper.setListAlarm(listId, 0);
						} catch (IllegalStateException e) {
						}
						listsCursor.requery();
					}
				}, delay);
				dlg.dismiss();
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing 0 makes setupListAlarm cancel the pending broadcast.
				mDbHelper.setListAlarm(selectedId, 0);
				setupAlarm(selectedId);
				dlg.dismiss();
			}
		});
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Keeps the dialog title showing the time as the user changes it.
				dlg.setTitle(timeFormat.format(new Date(0, 0, 0, hourOfDay, minute)));
			}
		});
		mDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The date dialog's prepare step reads this button's text to set its initial date.
				showDialog(DIALOG_SELECT_DATE);
			}
		});
		return dlg;
	}

	/**
	 * Schedules or cancels the alarm, then requeries so the row shows the alarm time or the
	 * created date.
	 */
	private void setupAlarm(long id) {
		setupListAlarm(this, mDbHelper, id);
		listsCursor.requery();
	}

	/**
	 * Static so other callers with their own Context and adapter can reschedule a list; time and
	 * title come from ListHeader.
	 */
	public static void setupListAlarm(Context context, ListsDbAdapter dbAdapter, long id) {
		ListHeader list = new ListHeader(dbAdapter, id);
		long time = list.getAlarmTime();
		Intent intent = new Intent(context, AlarmReceiver.class);
		// PendingIntent matching ignores extras, so the package name plus list id in the action
		// gives each list its own PendingIntent; without it every list would share one alarm.
		intent.setAction(context.getPackageName() + "." + id);
		intent.putExtra("list_id", id);
		intent.putExtra("title", list.getTitle());
		// With flags 0 an existing matching PendingIntent is reused, so cancel finds the one set
		// earlier for this list.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// An alarm time of 0 means no alarm, so any scheduled broadcast is cancelled.
		if (time == 0) {
			am.cancel(pendingIntent);
		} else {
			// RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
			am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.drshopper, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set to false only for items this switch does not handle.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.sort_asc :
				// Each sort choice passes its order string to setSorting, which stores it under
				// SORT_ORDER_PREF so onCreate reuses it.
				setSorting("");
				break;
			case R.id.sort_desc :
				setSorting("created DESC");
				break;
			case R.id.sort_by_title :
				setSorting("title,created");
				break;
			case R.id.add : {
				Intent intent = new Intent(this, ShoppingList.class);
				startActivity(intent);
				break;
			}
			case R.id.unbought : {
				Intent intent = new Intent(this, ShoppingList.class);
				// UNBOUGHT_ID is passed in place of a real list row id.
				intent.putExtra("_id", ListHeader.UNBOUGHT_ID);
				intent.putExtra("activity_mode", false);
				startActivity(intent);
				break;
			}
			case R.id.backup : {
				String msg;
				// backup reports success as a boolean; the list is requeried afterwards.
				if (mDbHelper.backup()) {
					msg = getResources().getString(R.string.backup_done);
				} else {
					msg = getResources().getString(R.string.backup_fail);
				}
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				listsCursor.requery();
				break;
			}
			case R.id.settings : {
				Intent intent = new Intent(this, AppSettings.class);
				startActivityForResult(intent, SETTINGS_REQUEST_CODE);
				break;
			}
			case R.id.about : {
				final String curVer = ZUtils.getVersionString(this);
				LayoutInflater factory = LayoutInflater.from(this);
				final View layout = factory.inflate(R.layout.about, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("DrShopper ver. " + curVer).setIcon(R.drawable.icon).setView(layout)
						.setPositiveButton(android.R.string.ok, null);
				// Buy button if paid version is not installed
				final Intent market = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.zenvano.drshopperkey"));
				// The Buy button is shown only when the key is not paid and at least one activity
				// can open the store intent.
				List<ResolveInfo> resolvList = getPackageManager().queryIntentActivities(market,
						PackageManager.MATCH_DEFAULT_ONLY);
				if (!isPayed(this) && 0 < resolvList.size()) {
					builder.setNeutralButton(R.string.buy, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(market);
						}
					});
				}
				builder.create().show();
				break;
			}
			default :
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Saves the order and swaps in a new cursor and adapter, because the order is fixed when
	 * fetchAllLists runs.
	 */
	private void setSorting(String order) {
		// Store pref
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(SORT_ORDER_PREF, order);
		editor.commit();
		// The old cursor is unmanaged and closed before it is replaced so the activity no longer
		// requeries it.
		stopManagingCursor(listsCursor);
		listsCursor.close();
		listsCursor = mDbHelper.fetchAllLists(order);
		startManagingCursor(listsCursor);
		mAdapter = new ListsCursorAdapter(this, listsCursor);
		mListView.setAdapter(mAdapter);
	}

	/* Called when a list row is long-pressed */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The order argument puts the items in the sequence edit, delete, clone, alarm, whatever
		// their id values.
		menu.add(0, EDIT_ID, 0, R.string.edit_list);
		menu.add(0, DELETE_ID, 1, R.string.delete_list);
		menu.add(0, CLONE_ID, 2, R.string.clone_list);
		menu.add(0, ALARM_ID, 3, R.string.set_alarm);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// ContextMenuInfo get the ItemPosition of the list
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long id = mAdapter.getItemId(info.position);
		switch (item.getItemId()) {
			case DELETE_ID :
				mDbHelper.deleteList(id);
				listsCursor.requery();
				break;
			case EDIT_ID : {
				Intent intent = new Intent(this, ShoppingList.class);
				intent.putExtra("_id", id);
				intent.putExtra("activity_mode", true);
				startActivity(intent);
				break;
			}
			case ALARM_ID :
				// Remembers the list for the alarm dialog and, through onSaveInstanceState, across
				// recreation.
				selectedId = id;
				showDialog(DIALOG_SELECT_ALERT);
				break;
			case CLONE_ID : {
				ListHeader list = new ListHeader(mDbHelper, id);
				list.cloneList();
				listsCursor.requery();
				break;
			}
			default :
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	// Checks if the paid key is installed and valid for this device
	public static boolean isPayed(Context context) {
		// The answer is cached in the static mPayed once the provider query returns a cursor.
		Log.w(context.getClass().getSimpleName(), "mPayed=" + mPayed);
		if (null == mPayed) {
			Uri uri = Uri.parse("content://com.zenvano.drshopperkey");
			Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
			// A null cursor leaves mPayed null, so false is returned now and the provider is
			// queried again next time.
			if (cur != null) {
				Log.w(context.getClass().getSimpleName(), "Pay provider exists");
				if (cur.moveToFirst()) {
					// Check key value
					int key = cur.getInt(cur.getColumnIndex("key"));
					String deviceId = Settings.System.getString(context.getContentResolver(),
							Settings.System.ANDROID_ID);
					// Doesn't work on device without SIM card
					TelephonyManager TelephonyMgr = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					String deviceIMEI = TelephonyMgr.getDeviceId();
					// Without an IMEI the ANDROID_ID is used twice, so the hash input always has
					// two parts.
					if (deviceIMEI == null) {
						deviceIMEI = deviceId;
					}
					// Paid only when the stored key equals String.hashCode of the ANDROID_ID
					// joined with the IMEI or its fallback.
					if (key == (deviceId + deviceIMEI).hashCode()) {
						mPayed = true;
					} else {
						mPayed = false;
					}
				} else {
					// Provider present but returning no rows caches the unpaid state.
					mPayed = false;
				}
				cur.close();
			}
		}
		// Unknown state reads as unpaid.
		return (null == mPayed) ? false : mPayed;
	}

	// Get number of fraction digits of current declared in locale
	// currency
	public static int getCurrencyDigits() {
		// Computed once; later calls return the cached value.
		if (-2 == currencyDigits) {
			try {
				Currency cur = Currency.getInstance(Locale.getDefault());
				int digs = cur.getDefaultFractionDigits();
				// -1 marks currencies without fraction digits; 2 is used instead.
				if (-1 == digs) {
					digs = 2;
				}
				currencyDigits = digs;
			} catch (IllegalArgumentException e) {
				// Currency.getInstance throws for locales without a supported country, so 2 is
				// used.
				currencyDigits = 2;
			}
		}
		return currencyDigits;
	}

	/**
	 * Binds the title through SimpleCursorAdapter; getView adds an info line and a count and price
	 * line for each row.
	 */
	class ListsCursorAdapter extends SimpleCursorAdapter {
		Locale localeCache = null;
		private NumberFormat currencyFormatter;
		private final Context mContext;

		public ListsCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.lists_row, c, new String[]{"title"},
					new int[]{R.id.lists_title});
			mContext = context;
			// The locale and currency formatter are cached and rebuilt in getView only when
			// AppLocale reports a different locale.
			localeCache = AppLocale.getInstance(mContext).getLocale();
			currencyFormatter = NumberFormat.getCurrencyInstance(localeCache);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			TextView info = (TextView) row.findViewById(R.id.lists_info);
			TextView count = (TextView) row.findViewById(R.id.lists_count);
			Cursor cursor = getCursor();
			// The superclass binds only the title; the cursor is moved here to read the rest of
			// the row, and if that fails the info and count views keep whatever they showed
			// before.
			if (!cursor.moveToPosition(position)) {
				Log.w("DrShopper", "Can't move cursor to the position " + position);
			} else {
				ListHeader list = new ListHeader(mDbHelper, cursor);
				long alarm = list.getAlarmTime();
				String info_str;
				// A nonzero alarm shows only its time; otherwise the creation date is shown.
				if (alarm != 0) {
					Date alarmDate = new Date(alarm);
					info_str = getResources().getString(R.string.alarm_time) + ": "
							+ timeFormat.format(alarmDate);
				} else {
					info_str = getResources().getString(R.string.created) + ": "
							+ dateFormat.format(list.getCreated());
				}
				Locale curLocale = AppLocale.getInstance(mContext).getLocale();
				if (!curLocale.equals(localeCache)) {
					localeCache = curLocale;
					currencyFormatter = NumberFormat.getCurrencyInstance(localeCache);
				}
				info.setText(info_str);
				// Fills the list_count format with the bought and total item counts.
				String cnt_str = String.format(getResources().getString(R.string.list_count), new Long(list
						.getBoughtItemsCount()), new Long(list.getItemsCount()));

				// getListPrice with false gives the total price and with true the bought price;
				// the row ends with "(bought/total)" and two spaces.
				String price_total = currencyFormatter.format(mDbHelper.getListPrice(list.getRowId(), false));
				String price_bought = currencyFormatter.format(mDbHelper.getListPrice(list.getRowId(), true));
				count.setText(cnt_str + " (" + price_bought + "/" + price_total + ")  ");
			}
			return row;
		}
	}

	// Import list from URL invocation
	private class ImporterTask extends AsyncTask<Void, Void, Long> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog mProgress;

		@Override
		protected Long doInBackground(Void... v) {
			// Runs on a background thread; onPostExecute treats -1 as failure and any other value
			// as the new list's row id.
			return mImporter.importXml();
		}

		@Override
		protected void onPostExecute(Long result) {
			// Stored so the Show button of the done dialog opens the imported list.
			mImportedList = result;
			listsCursor.requery();
			mProgress.dismiss();
			mImportTask = null;
			// -1 selects the error dialog; any other id selects the done dialog.
			showDialog((-1 == result) ? DIALOG_IMPORT_ERROR : DIALOG_IMPORT_DONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = ProgressDialog.show(DrShopper.this, null, getResources()
					.getString(R.string.import_dialog_title));
		}
	}
}
