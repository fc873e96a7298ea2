/*
 * Robolectric tests of item entry: AddItems reached from a list's add action, title lookup against
 * the list and the dictionary, the tag cloud, and EditItem editing, renaming and merging items.
 * Lists come from AppTest.list, and results are checked on screen and in the database.
 */
package com.zenvano.drshopper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvano.components.TagsCloud;

import org.junit.Test;

public class AddItemsTest extends AppTest {
	static String get(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static Category category(Activity a) {
		return (Category) ((Spinner) a.findViewById(R.id.item_category)).getSelectedItem();
	}

	@Test
	public void itemsAddedByHandAndFromTheDictionaryShowInTheList() {
		// Dictionary entry "cheese" priced 4.5 with category id 3, which the test expects to be
		// titled "Dairy".
		db.addItemToDict("cheese", 4.5, 3L);
		long id = list("L");
		new ListItem(db, id, "Cheese").delete();
		assertEquals("Dairy", db.getDictItemCategory("cheese").getTitle());
		ShoppingList list = start(ShoppingList.class, "_id", id, "activity_mode", true);
		menu(list, ShoppingList.ADD_ID);
		AddItems add = start(AddItems.class, started(list));
		// Runs the autocomplete query directly and sets its first suggestion as the title, as
		// picking it would; the watcher then fills price and category.
		Cursor picked = add.mAutoCompleteAdapter.getFilterQueryProvider().runQuery("chee");
		picked.moveToFirst();
		set(add, R.id.item_title, add.mAutoCompleteAdapter.convertToString(picked).toString());
		assertEquals("4.5", get(add, R.id.item_price));
		assertEquals("Dairy", category(add).getTitle());
		// 2 is AddItems.ADD_ID; after saving, the title box is empty again.
		menu(add, 2);
		assertEquals("", get(add, R.id.item_title));
		set(add, R.id.item_title, "Bread");
		set(add, R.id.item_qtty, "2");
		set(add, R.id.item_price, "1.25");
		menu(add, 2);
		list = start(ShoppingList.class, "_id", id, "activity_mode", true);
		// Items are grouped under category headers, uncategorized Bread under "Other"; the cheese
		// keeps the dictionary's lower-case title.
		assertEquals(asList("Dairy", "cheese", "Other", "Bread"), rows(ShoppingListTest.items(list), R.id.item_title));
		// Nothing is bought yet; the total is 1 × 4.50 for cheese plus 2 × 1.25 for bread, 7.00.
		assertEquals("$0.00/$7.00", list.getSupportActionBar().getSubtitle());
	}

	@Test
	public void aTitleTheListHoldsUpdatesThatItemAndAnEmptyOneAddsNothing() {
		long id = list("L", "Milk:1:1");
		AddItems add = start(AddItems.class, "_id", id);
		set(add, R.id.item_title, "milk");
		// "milk" finds the list's "Milk", so the field shows that item's price 1.0.
		assertEquals("1.0", get(add, R.id.item_price));
		set(add, R.id.item_qtty, "3");
		menu(add, 2);
		// The second save finds the title cleared and adds nothing, leaving one item with quantity
		// 3.
		menu(add, 2);
		assertEquals(1, db.getItemsCount(id));
		assertEquals(3.0, db.searchItemInList(id, "Milk").getQtty(), 0);
		menu(add, android.R.id.home);
		assertTrue(add.isFinishing());
	}

	@Test
	public void aTagTappedInTheCloudFillsTheTitle() {
		AddItems add = start(AddItems.class, "_id", list("L"));
		TagsCloud cloud = (TagsCloud) add.findViewById(R.id.tags_cloud);
		assertTrue(shadowOf(cloud).getLastLoadDataWithBaseURL().data.contains(">milk</a>"));
		// The cloud hands back "green+tea" as a link URL; the title box gets "green tea".
		shadowOf(cloud).getWebViewClient().shouldOverrideUrlLoading(cloud, "green+tea");
		assertEquals("green tea", get(add, R.id.item_title));
	}

	@Test
	public void editItemShowsSavesAndMergesByTitle() {
		long id = list("L", "Milk:2:1.5:3", "Tea:1:3");
		ShoppingList list = start(ShoppingList.class, "_id", id, "activity_mode", true);
		// Position 0 is the "Dairy" header, so position 1 is the Milk row.
		click(ShoppingListTest.items(list), 1);
		EditItem edit = start(EditItem.class, started(list));
		assertEquals("Milk", get(edit, R.id.item_title));
		assertEquals("2.0", get(edit, R.id.item_qtty));
		assertEquals("Dairy", category(edit).getTitle());
		set(edit, R.id.item_qtty, "3");
		set(edit, R.id.item_price, "1.005");
		set(edit, R.id.item_note, "skimmed");
		((Spinner) edit.findViewById(R.id.item_category)).setSelection(1);
		// Saving stores price 1.005 rounded to 1.01 and spinner position 1, expected to be
		// "Fruit", then closes the screen.
		menu(edit, 2);
		assertTrue(edit.isFinishing());
		ListItem milk = db.searchItemInList(id, "Milk");
		assertEquals(asList(3.0, 1.01, "skimmed", "Fruit"),
				asList(milk.getQtty(), milk.getPrice(), milk.getNote(), milk.getCategoryName()));
		edit = start(EditItem.class, "_id", id, EditItem.KEY_ITEM_ID, milk.getRowId());
		set(edit, R.id.item_title, "Oat milk");
		// Renaming to a title the list lacks keeps the same row with all its values.
		menu(edit, 2);
		milk = db.searchItemInList(id, "Oat milk");
		assertEquals(asList(3.0, 1.01, "skimmed", "Fruit"),
				asList(milk.getQtty(), milk.getPrice(), milk.getNote(), milk.getCategoryName()));
		edit = start(EditItem.class, "_id", id, EditItem.KEY_ITEM_ID, milk.getRowId());
		set(edit, R.id.item_title, "Tea");
		// "Tea" is already in the list, so its price shows; saving merges into Tea, removing Oat
		// milk and leaving one item.
		assertEquals("3.0", get(edit, R.id.item_price));
		menu(edit, 2);
		assertNull(db.searchItemInList(id, "Oat milk"));
		assertEquals(1, db.getItemsCount(id));
		// Opening EditItem with the removed item's id closes the screen at once.
		assertTrue(start(EditItem.class, "_id", id, EditItem.KEY_ITEM_ID, milk.getRowId()).isFinishing());
	}
}
