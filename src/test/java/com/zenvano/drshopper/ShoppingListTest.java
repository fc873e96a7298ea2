/*
 * Exercises the shopping list screen: grouping and totals, taps and context menus, shake
 * detection, quantity buttons, list actions, SMS, navigation and the ad. Items are given as
 * title:quantity:price:category strings, with a leading + marking an item bought, so ITEMS builds
 * a list whose grouped rows are GROUPED. Row positions in clicks and context menus count the
 * category header rows, which is why row 1 is the first item. The shake tests share the static
 * time, so sensor timestamps keep rising across calls.
 */
package com.zenvano.drshopper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.zenvano.components.ShakeListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

public class ShoppingListTest extends AppTest {
	/**
	 * Totals: Milk 2 x 1.5 = 3, Apples 2, Bread 1, Soap 0, and the bought Eggs 10 x 0.2 = 2. That
	 * gives 8.00 in all, of which 2.00 is bought.
	 */
	static final String[] ITEMS = { "Milk:2:1.5:3", "Apples:1:2:1", "Bread:1:1:4", "Soap", "+Eggs:10:0.2:3" };
	/**
	 * Headers for categories 1, 3 and 4 in id order, items without a category under Other, and
	 * bought items last under Bought.
	 */
	static final java.util.List<String> GROUPED = asList("Fruit", "Apples", "Dairy", "Milk", "Bakery", "Bread",
			"Other", "Soap", "Bought", "Eggs");

	ShoppingList open(long id, boolean edit) {
		return start(ShoppingList.class, "_id", id, "activity_mode", edit);
	}

	static ListView items(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	@Test
	public void itemsStandUnderTheirCategoriesWithBoughtOnesLast() {
		long id = list("L", ITEMS);
		ShoppingList edit = open(id, true);
		assertEquals(GROUPED, rows(items(edit), R.id.item_title));
		// The header at row 0 is not enabled, so it cannot be clicked.
		assertFalse(items(edit).getAdapter().isEnabled(0));
		menu(edit, 3);
		// After menu item 3 the rows are still grouped the same way, and the title field is gone.
		assertEquals(GROUPED, rows(items(edit), R.id.item_title));
		assertEquals(View.GONE, edit.findViewById(R.id.list_title).getVisibility());
		// The subtitle shows the bought total over the list total.
		assertEquals("$2.00/$8.00", edit.getSupportActionBar().getSubtitle());
	}

	@Test
	public void tapEditAndContextMenuReachThePressedItemPastTheHeaders() {
		long id = list("L", ITEMS);
		ShoppingList view = open(id, false);
		// With activity_mode false, a tap on row 5 (Bread) marks it bought. Its Bakery header
		// disappears, and Bread moves to the end under Bought.
		click(items(view), 5);
		assertTrue(db.searchItemInList(id, "Bread").getBought());
		assertEquals(asList("Fruit", "Apples", "Dairy", "Milk", "Other", "Soap", "Bought", "Eggs", "Bread"),
				rows(items(view), R.id.item_title));
		// After the move, row 5 is Soap, and context item 2 deletes it.
		context(view, 2, 5);
		assertNull(db.searchItemInList(id, "Soap"));
		ShoppingList edit = open(id, true);
		// With activity_mode true, a tap on row 3 (Milk) starts the item editor with Milk's row
		// id. Context item 4 on row 1 does the same for Apples.
		click(items(edit), 3);
		assertEquals(db.searchItemInList(id, "Milk").getRowId(), started(edit).getLongExtra("list_item_id", 0));
		context(edit, 4, 1);
		assertEquals(db.searchItemInList(id, "Apples").getRowId(), started(edit).getLongExtra("list_item_id", 0));
	}

	@Test
	public void shakingOpensTheClearDialogUnlessPaused() {
		// Shake detection is switched on through the default shared preferences before the screen
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ShoppingList.USE_SHAKE_KEY, true).commit();
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the screen is built, so the screen has a sensor
		// to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		ActivityController<ShoppingList> list = Robolectric.buildActivity(ShoppingList.class,
				new Intent(app, ShoppingList.class).putExtra("_id", list("L", "Milk"))).setup();
		// While paused, a shake opens no dialog. After resume, the same shake opens Clear the
		// list.
		list.pause();
		shake(sensors, accelerometer);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		list.resume();
		shake(sensors, accelerometer);
		assertEquals("Clear the list", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * Sensor timestamp in ns, kept across calls and tests so that every reading is later than the
	 * one before.
	 */
	static long time;

	static void shake(SensorManager sensors, Sensor accelerometer) {
		// Readings 150 ms apart with a swing of 20 m/s^2 form the pattern the listener counts as
		// one shake.
		readings(sensors, accelerometer, 150, 20);
	}

	/** Four readings this many ms apart, swinging by this many m/s^2. */
	static void readings(SensorManager sensors, Sensor accelerometer, long ms, float swing) {
		// x alternates between 0 and the swing while y holds gravity at 9.8, and the timestamp
		// advances by ms converted to ns.
		for (int i = 0; i < 4; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(time += ms * 1000000L).setValues(new float[] { i % 2 * swing, 9.8f, 0 }).build());
	}

	@Test
	public void gentleSlowOrTooFrequentReadingsAreNoShake() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		int[] shakes = { 0 };
		new ShakeListener(app).setOnShakeListener(() -> shakes[0]++);
		// Too small a swing (5), readings too far apart (600 ms) and readings too close together
		// (20 ms) each give no shake. Only 150 ms with a swing of 20 counts, once.
		readings(sensors, accelerometer, 150, 5);
		readings(sensors, accelerometer, 600, 20);
		readings(sensors, accelerometer, 20, 20);
		assertEquals(0, shakes[0]);
		shake(sensors, accelerometer);
		assertEquals(1, shakes[0]);
	}

	@Test
	public void renameIsSavedOnPause() {
		long id = list("L");
		ActivityController<ShoppingList> c = Robolectric.buildActivity(ShoppingList.class,
				new Intent(app, ShoppingList.class).putExtra("_id", id).putExtra("activity_mode", true)).setup();
		((EditText) c.get().findViewById(R.id.list_title)).setText("Party");
		// The new title is written when the screen pauses.
		c.pause();
		assertEquals("Party", new ListHeader(db, id).getTitle());
	}

	@Test
	public void withTapRowOffOnlyTheCheckImageTogglesBought() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ShoppingList.TAP_ROW_KEY, false).commit();
		long id = list("L", "Milk");
		ListView items = items(open(id, false));
		// With tap-row off, a tap on the row leaves Milk unbought, while clicking the check image
		// marks it bought.
		click(items, 1);
		assertFalse(db.searchItemInList(id, "Milk").getBought());
		// getView builds a new row view, so the image's click handler can be triggered directly.
		items.getAdapter().getView(1, null, items).findViewById(R.id.item_bought).performClick();
		assertTrue(db.searchItemInList(id, "Milk").getBought());
	}

	@Test
	public void plusMinusStopAtZeroAndTheDeleteImageDeletes() {
		long id = list("L", "Soap:4:0.6");
		ShoppingList edit = open(id, true);
		ListView items = items(edit);
		// Plus raises the quantity from 4 to 5, so the row shows 5 x 0.6 = $3.00 and the subtitle
		// $0.00/$3.00.
		items.getAdapter().getView(1, null, items).findViewById(R.id.button_plus).performClick();
		View row = items.getAdapter().getView(1, null, items);
		assertEquals("$3.00", ((TextView) row.findViewById(R.id.item_price)).getText().toString());
		assertEquals("$0.00/$3.00", edit.getSupportActionBar().getSubtitle());
		// Six minus clicks from 5 would reach -1, but the quantity stops at 0.
		for (int i = 0; i < 6; i++)
			row.findViewById(R.id.button_minus).performClick();
		row = items.getAdapter().getView(1, null, items);
		assertEquals("0.0", ((TextView) row.findViewById(R.id.item_qtty)).getText().toString());
		// One plus from 0 gives 1. The delete image then removes the only item, and its header
		// goes with it, so the adapter is empty.
		row.findViewById(R.id.button_plus).performClick();
		assertEquals(1.0, db.searchItemInList(id, "Soap").getQtty(), 0);
		row.findViewById(R.id.item_delete).performClick();
		assertEquals(0, items.getAdapter().getCount());
	}

	@Test
	public void clearCheckAndMoveActionsChangeTheList() {
		long id = list("L", ITEMS);
		long other = list("Other list");
		ShoppingList list = open(id, true);
		// Menu items 7 and 6 take the bought count to 0 and then to all 5 items.
		menu(list, 7);
		assertEquals(0, db.getBoughtItemsCount(id));
		menu(list, 6);
		assertEquals(5, db.getBoughtItemsCount(id));
		menu(list, 7);
		// Context item 9 on row 1 (Apples) starts ListSelector carrying the item's _id. Returning
		// list_id together with that _id moves the item to the other list.
		context(list, 9, 1);
		Intent pick = started(list);
		assertEquals(ListSelector.class.getName(), pick.getComponent().getClassName());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("list_id", other).putExtra("_id", pick.getLongExtra("_id", 0)));
		assertEquals(1, db.getItemsCount(other));
		// Every item is marked bought and an unbought Tea is added before the dialog of menu item
		// 5 opens.
		db.setItemsBought(id, true);
		new ListItem(db, id, "Tea");
		menu(list, 5);
		// Choice 1 removes the bought items, leaving only Tea.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, db.getItemsCount(id));
		// Menu item 10 also goes through ListSelector, after which the other list holds 2 items.
		menu(list, 10);
		shadowOf(list).receiveResult(started(list), Activity.RESULT_OK, new Intent().putExtra("list_id", other));
		assertEquals(2, db.getItemsCount(other));
		new ListItem(db, id, "Jam");
		menu(list, 5);
		// After Jam is added, choice 0 of the same dialog removes every item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, db.getItemsCount(id));
	}

	@Test
	public void smsCarriesTheUnboughtItemsOrToastsWhenNoneAreLeft() {
		ShoppingList list = open(list("L", "Milk:2", "Tea", "+Eggs"), true);
		Intent sms = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms");
		answer(sms);
		menu(list, 11);
		// The body joins the unbought items with "; " and adds the quantity only where it is not
		// 1.
		assertEquals("Milk: 2.0; Tea", started(list).getStringExtra("sms_body"));
		menu(list, 6);
		// Once menu item 6 has marked everything bought, the same action shows a toast instead.
		menu(list, 11);
		assertEquals("Nothing left to buy", toast());
	}

	@Test
	public void mainScreenAndADeletedListLeadBackToTheListsScreen() {
		ShoppingList list = open(list("L"), true);
		// Menu item 12 starts DrShopper and finishes this screen.
		menu(list, 12);
		assertEquals(DrShopper.class.getName(), started(list).getComponent().getClassName());
		assertTrue(list.isFinishing());
		// create() alone is enough here: for id 99, with no such list, the screen toasts and
		// redirects during creation.
		list = Robolectric.buildActivity(ShoppingList.class,
				new Intent(app, ShoppingList.class).putExtra("_id", 99L)).create().get();
		assertEquals("The list has been deleted", toast());
		assertEquals(DrShopper.class.getName(), started(list).getComponent().getClassName());
	}

	@Test
	public void unpaidShowsTheAdAlsoWithAWrongKey() {
		assertEquals("Ad", ((TextView) open(list("L"), true).findViewById(R.id.ad)).getText().toString());
		// Registering WrongKey under the key authority makes the screen read a key that does not
		// match, and the ad must still be visible and unchanged.
		Robolectric.setupContentProvider(WrongKey.class, "com.zenvano.drshopperkey");
		View ad = open(list("L"), true).findViewById(R.id.ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Ad", ((TextView) ad).getText().toString());
	}

	/** A key provider whose key is not this device's. */
	public static class WrongKey extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns one row with a single key column holding 12345, whatever the URI
			// or selection.
			MatrixCursor c = new MatrixCursor(new String[] { "key" });
			c.addRow(new Object[] { 12345 });
			return c;
		}

		/**
		 * Returning true reports a successful start, so the provider can be registered.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations change nothing, since the tests only query this provider.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
