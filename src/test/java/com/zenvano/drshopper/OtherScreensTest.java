/*
 * Drives the list picker, the categories list and editor, and the dictionary editor through
 * Robolectric, and checks each screen's result intent or database effect. The tests share AppTest
 * helpers: list(...) creates a list and returns its id, start(...) launches an activity, and
 * rows(...) reads one text column of the visible rows. Several tests build activities with an
 * ActivityController and call pause(), because the edits they check are expected in the database
 * after pausing. Category ids follow the order of CATEGORIES from 1, so Dairy, the third entry, is
 * id 3.
 */
package com.zenvano.drshopper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** ListSelector, CategoriesList, CategoryEdit and DicEditor. */
public class OtherScreensTest extends AppTest {
	/**
	 * The seven default categories in list order. Their ids run from 1 in this order, so
	 * Vegetables is 2 and Dairy is 3, which the later tests rely on.
	 */
	static final java.util.List<String> CATEGORIES = asList("Fruit", "Vegetables", "Dairy", "Bakery", "Meat",
			"Drinks", "Household");

	@Test
	public void listSelectorReturnsTheChosenListOrNothing() {
		list("A");
		long b = list("B");
		// Passing _id 7 checks that the picker hands the caller's _id back unchanged, next to the
		// chosen list_id.
		ListSelector pick = start(ListSelector.class, "_id", 7L);
		// Row 1 is list B, since the assertion below expects the lists in creation order A, B.
		click(DrShopperTest.lists(pick), 1);
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(asList(b, 7L), asList(result.getLongExtra("list_id", 0), result.getLongExtra("_id", 0)));
		pick = start(ListSelector.class);
		ViewGroup layout = (ViewGroup) pick.findViewById(R.id.main_layout);
		// The last child of the main layout is pressed as the cancel control, which must finish
		// with RESULT_CANCELED and no result data.
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
		assertNull(shadowOf(pick).getResultIntent());
	}

	@Test
	public void aShortcutOpensTheChosenListAndBearsItsTitle() throws Exception {
		long a = list("Weekend");
		// When started with ACTION_CREATE_SHORTCUT, the picker answers with a launcher shortcut
		// instead of a list id.
		ListSelector pick = start(ListSelector.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		click(DrShopperTest.lists(pick), 0);
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals("Weekend", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShoppingList.class.getName(), shortcut.getComponent().getClassName());
		assertEquals(a, shortcut.getLongExtra("_id", 0));
		// The extra is read with a default of true, so an absent activity_mode extra fails this
		// check.
		assertFalse(shortcut.getBooleanExtra("activity_mode", true));
		// The launcher starts the shortcut from outside the app, so the target activity has to be
		// exported.
		assertTrue(app.getPackageManager().getActivityInfo(shortcut.getComponent(), 0).exported);
	}

	/**
	 * Sends one touch event at x 10, 5 px below the top of the visible row at this position. A
	 * DOWN on one row and an UP on another make a drag.
	 */
	static void touch(ListView list, int action, int position) {
		View row = list.getChildAt(position);
		list.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, row.getTop() + 5, 0));
	}

	@Test
	public void aDraggedCategoryMovesAndTheOrderIsSavedOnPause() {
		// setup() runs create, start and resume, so the list is laid out and its rows have
		// positions to touch.
		ActivityController<CategoriesList> c = Robolectric.buildActivity(CategoriesList.class).setup();
		ListView list = (ListView) c.get().findViewById(android.R.id.list);
		assertEquals(CATEGORIES, rows(list, R.id.text1));
		touch(list, MotionEvent.ACTION_DOWN, 0);
		// Dragging row 0 to row 2 moves Fruit below Vegetables and Dairy.
		touch(list, MotionEvent.ACTION_UP, 2);
		c.pause();
		assertEquals(asList("Vegetables", "Dairy", "Fruit"), rows(list, R.id.text1).subList(0, 3));
		// After the pause the stored order must also hold, with Fruit at index 2.
		assertEquals("Fruit", db.getCategories().get(2).getTitle());
	}

	@Test
	public void categoriesAreAddedAndDeletedButNotTheFirst() {
		// The item string is title:quantity:price:category, so Carrots belongs to category 2,
		// Vegetables, which is deleted below.
		long id = list("L", "Carrots:1:0:2");
		CategoriesList categories = start(CategoriesList.class);
		menu(categories, CategoriesList.ADD_ID);
		// After the add action and the editor's start, an eighth category titled New category must
		// exist after the seven defaults.
		start(CategoryEdit.class, started(categories));
		assertEquals("New category", db.getCategories().get(7).getTitle());
		ContextMenuBuilder menu = new ContextMenuBuilder(categories);
		// Position 0, the first category, gets no context-menu entries, so it cannot be deleted.
		categories.onCreateContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(0, menu.size());
		// Position 1 gets an entry, and choosing its first entry removes Vegetables.
		categories.onCreateContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, 1, 0));
		context(categories, menu.getItem(0).getItemId(), 1);
		assertFalse(rows((ListView) categories.findViewById(android.R.id.list), R.id.text1).contains("Vegetables"));
		// Items of the deleted category fall back to category 0, both in the list and in the
		// dictionary.
		assertEquals(0, db.searchItemInList(id, "Carrots").getCategoryId());
		assertEquals(0, db.getDictItemCategory("carrots").getId());
	}

	@Test
	public void categoryEditRenamesAndAssignsDictionaryItemsOnPause() {
		Intent dairy = new Intent(app, CategoryEdit.class).putExtra("_id", 3L);
		ActivityController<CategoryEdit> c = Robolectric.buildActivity(CategoryEdit.class, dairy).setup();
		((EditText) c.get().findViewById(R.id.title)).setText("Milky");
		ListView list = c.get().getListView();
		// Checking the dictionary row for milk assigns milk to this category once the screen
		// pauses.
		list.setItemChecked(rows(list, android.R.id.text1).indexOf("milk"), true);
		c.pause();
		assertEquals("Milky", db.getCategoryName(3));
		assertEquals(3, db.getDictItemCategory("milk").getId());
		// On reopening, the category's own dictionary items come first and already checked, so
		// milk is row 0.
		c = Robolectric.buildActivity(CategoryEdit.class, dairy).setup();
		list = c.get().getListView();
		assertEquals("milk", rows(list, android.R.id.text1).get(0));
		assertTrue(list.isItemChecked(0));
		// Unchecking milk and pausing again moves it back to category 0.
		list.setItemChecked(0, false);
		c.pause();
		assertEquals(0, db.getDictItemCategory("milk").getId());
	}

	@Test
	public void dictionaryRowsShowQuantityAndPriceAndRareOnesAreDeleted() {
		// With olives added, the assertion below expects it at row index 14, after the entries the
		// database already holds.
		db.addItemToDict("olives", 4.5, 0L);
		DicEditor dict = start(DicEditor.class);
		ListView list = dict.getListView();
		// The row shows the title followed by two values in parentheses, with the price formatted
		// as currency to two decimals.
		assertEquals("olives (1, $4.50)", rows(list, android.R.id.text1).get(14));
		// Menu item 4 leaves 14 rows checked and olives unchecked. Menu item 1 then deletes the
		// checked rows, so only olives remains.
		menu(dict, 4);
		assertEquals(14, list.getCheckedItemCount());
		menu(dict, 1);
		assertEquals(asList("olives (1, $4.50)"), rows(list, android.R.id.text1));
	}

	@Test
	public void leavingTheDictionaryWithCheckedItemsAsks() {
		DicEditor dict = start(DicEditor.class);
		// Menu item 2 checks all 14 rows and menu item 3 clears them. With nothing checked, Back
		// finishes at once without a dialog.
		menu(dict, 2);
		assertEquals(14, dict.getListView().getCheckedItemCount());
		menu(dict, 3);
		assertEquals(0, dict.getListView().getCheckedItemCount());
		dict.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(dict.isFinishing());
		// The choices run from 2 down to 0, so the deleting choice comes last and the earlier
		// rounds still count 14 entries. Choice 2 keeps the screen open, 1 leaves without
		// deleting, and 0 deletes the checked row and leaves.
		for (int choice = 2; choice >= 0; choice--) {
			dict = start(DicEditor.class);
			// Each round starts a fresh editor with nothing checked, so checking this one row is
			// what makes Back ask.
			dict.getListView().setItemChecked(0, true);
			dict.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			assertEquals(choice != 2, dict.isFinishing());
			assertEquals(choice == 0 ? 13 : 14, db.fetchDict("", "").getCount());
		}
	}
}
