/*
 * Robolectric tests of DrShopper, the screen of all shopping lists: what each row shows, how the
 * sort order is chosen and kept, which mode ShoppingList opens in from each entry point, the
 * context menu actions including the alarm dialog, the about dialog, and backup and restore on
 * external storage. Screens are started from the intents the previous screen produced, so the
 * extras passed between them are checked as well.
 */
package com.zenvano.drshopper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DrShopperTest extends AppTest {
	/**
	 * The lists sit in the standard android.R.id.list view.
	 */
	static ListView lists(android.app.Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTitleDateCountAndPrices() {
		// Milk is 2 × 1.50 = 3.00 unbought and Bread 1 × 2.00 bought, so the count reads 1 of 2
		// bought with 2.00 of 5.00; the two trailing spaces belong to the expected text.
		long id = list("Weekend", "Milk:2:1.5", "+Bread:1:2");
		ListView lv = lists(start(DrShopper.class));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Weekend", text(row, R.id.lists_title));
		assertEquals("Created: " + DateFormat.getDateFormat(app).format(new ListHeader(db, id).getCreated()),
				text(row, R.id.lists_info));
		assertEquals("1/2 ($2.00/$5.00)  ", text(row, R.id.lists_count));
		// Once a list has an alarm, the info line shows the alarm time instead of the creation
		// date; 3600000 ms is one hour after the epoch.
		db.setListAlarm(id, 3600000L);
		lv = lists(start(DrShopper.class));
		assertEquals("Alarm: " + DateFormat.getTimeFormat(app).format(new Date(3600000L)),
				text(lv.getAdapter().getView(0, null, lv), R.id.lists_info));
	}

	@Test
	public void addOpensANewListInEditMode() {
		DrShopper main = start(DrShopper.class);
		// A visible list title field marks edit mode; in view mode it is gone, as the next test
		// checks.
		menu(main, R.id.add);
		ShoppingList list = start(ShoppingList.class, started(main));
		assertEquals("Shopping list", list.getTitle());
		assertEquals(View.VISIBLE, list.findViewById(R.id.list_title).getVisibility());
	}

	@Test
	public void rowTapOpensTheListInViewMode() {
		long id = list("A");
		DrShopper main = start(DrShopper.class);
		click(lists(main), 0);
		Intent intent = started(main);
		assertEquals(id, intent.getLongExtra("_id", 0));
		assertEquals(View.GONE, start(ShoppingList.class, intent).findViewById(R.id.list_title).getVisibility());
	}

	@Test
	public void sortOrderIsRememberedAtTheNextStart() {
		list("B");
		list("A");
		list("C");
		// Sets each list's created value from its row id, so creation order is the insert order B,
		// A, C whenever the test runs.
		SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, 0)
				.execSQL("update lists set created = '2020-01-0' || _id");
		DrShopper main = start(DrShopper.class);
		assertEquals(asList("B", "A", "C"), rows(lists(main), R.id.lists_title));
		// Each sort choice reorders at once and is kept, so a fresh start shows the last choice.
		menu(main, R.id.sort_desc);
		assertEquals(asList("C", "A", "B"), rows(lists(main), R.id.lists_title));
		menu(main, R.id.sort_by_title);
		assertEquals(asList("A", "B", "C"), rows(lists(main), R.id.lists_title));
		assertEquals(asList("A", "B", "C"), rows(lists(start(DrShopper.class)), R.id.lists_title));
		menu(main, R.id.sort_asc);
		assertEquals(asList("B", "A", "C"), rows(lists(start(DrShopper.class)), R.id.lists_title));
	}

	@Test
	public void unboughtShowsEveryListsItemsWithoutAMenu() {
		list("A", "Milk", "+Bread");
		list("B", "Eggs");
		DrShopper main = start(DrShopper.class);
		menu(main, R.id.unbought);
		Intent intent = started(main);
		// The id -1 asks ShoppingList for the unbought items of every list; bought Bread is left
		// out and the rest fall under "Other".
		assertEquals(-1, intent.getLongExtra("_id", 0));
		ShoppingList all = start(ShoppingList.class, intent);
		assertEquals(asList("Other", "Eggs", "Milk"), rows(lists(all), R.id.item_title));
		// This view offers no options menu.
		assertFalse(all.onCreateOptionsMenu(new MenuBuilder(all)));
	}

	@Test
	public void contextMenuEditsClonesAndDeletesLists() {
		long id = list("A", "+Milk:2:1");
		DrShopper main = start(DrShopper.class);
		context(main, DrShopper.EDIT_ID, 0);
		Intent intent = started(main);
		assertEquals(id, intent.getLongExtra("_id", 0));
		assertTrue(intent.getBooleanExtra("activity_mode", false));
		context(main, DrShopper.CLONE_ID, 0);
		// The clone is added as the second row; its copy of Milk keeps quantity 2 but is not
		// bought.
		long clone = lists(main).getAdapter().getItemId(1);
		ListItem copy = db.searchItemInList(clone, "Milk");
		assertEquals(2.0, copy.getQtty(), 0);
		assertFalse(copy.getBought());
		// Deleting the first row leaves only the clone.
		context(main, DrShopper.DELETE_ID, 0);
		assertEquals(1, lists(main).getAdapter().getCount());
		assertEquals(clone, lists(main).getAdapter().getItemId(0));
	}

	/** Sets the alarm of the first row through its dialog, a day from now at 10:30. */
	static Dialog setAlarm(DrShopper main) {
		// The date is entered as the button's text, one day (86400000 ms) ahead in the locale's
		// date format.
		context(main, DrShopper.ALARM_ID, 0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((Button) dlg.findViewById(R.id.date_button)).setText(
				DateFormat.getDateFormat(main).format(new Date(System.currentTimeMillis() + 86400000L)));
		((android.widget.TimePicker) dlg.findViewById(R.id.time_picker)).setCurrentHour(10);
		((android.widget.TimePicker) dlg.findViewById(R.id.time_picker)).setCurrentMinute(30);
		dlg.findViewById(R.id.set_button).performClick();
		return dlg;
	}

	@Test
	public void alarmDialogStoresAndClearsTheAlarm() {
		list("A");
		list("B");
		DrShopper main = start(DrShopper.class);
		long id = lists(main).getAdapter().getItemId(0);
		setAlarm(main);
		long alarm = new ListHeader(db, id).getAlarmTime();
		assertTrue(alarm > System.currentTimeMillis());
		AlarmManager am = app.getSystemService(AlarmManager.class);
		// The stored time must equal the time scheduled with AlarmManager.
		assertEquals(alarm, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
		context(main, DrShopper.ALARM_ID, 0);
		// Clearing sets the stored time back to 0 and leaves no alarm scheduled.
		ShadowDialog.getLatestDialog().findViewById(R.id.clear_button).performClick();
		assertEquals(0, new ListHeader(db, id).getAlarmTime());
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		setAlarm(main);
		context(main, DrShopper.ALARM_ID, 1);
		// Runs the main looper two days ahead, past the alarm time; the first list's stored alarm
		// is then expected to read 0.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofDays(2));
		assertEquals(0, new ListHeader(db, id).getAlarmTime());
	}

	@Test
	public void aboutShowsTheVersionAndBuyOnlyWhenAMarketAnswers() {
		DrShopper main = start(DrShopper.class);
		menu(main, R.id.about);
		// With no app answering the market URI, the Buy button is hidden; market registers one,
		// after which the dialog shows it.
		assertEquals("DrShopper ver. 1.0", shadowOf(dialog()).getTitle());
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		market("market://details?id=com.zenvano.drshopperkey");
		menu(main, R.id.about);
		assertEquals("Buy", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void backupNeedsMountedStorage() {
		// With storage unmounted the backup reports failure; mounted, it writes the database file
		// "data" under com.zenvano.drshopper/backup on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DrShopper main = start(DrShopper.class);
		menu(main, R.id.backup);
		assertEquals("Backup failed", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu(main, R.id.backup);
		assertEquals("Backup done", toast());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.zenvano.drshopper/backup/data").isFile());
	}

	@Test
	public void aBackupIsRestoredOnlyWhenThereIsNoDatabase() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list("Saved");
		menu(start(DrShopper.class), R.id.backup);
		list("Later");
		// Clears earlier toasts so the null check shows that a start with an existing database
		// restores nothing.
		ShadowToast.reset();
		assertEquals(asList("Saved", "Later"), rows(lists(start(DrShopper.class)), R.id.lists_title));
		assertNull(toast());
		db.close();
		// With the database deleted, the next start restores the backup, which holds only "Saved".
		app.deleteDatabase("data");
		assertEquals(asList("Saved"), rows(lists(start(DrShopper.class)), R.id.lists_title));
		assertEquals("Restore done", toast());
		// Reopens the helper so AppTest's closeDb has an open instance to close.
		db = ListsDbAdapter.getInstance(app);
	}
}
