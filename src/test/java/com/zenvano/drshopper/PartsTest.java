/*
 * Tests the content provider, the tag cloud, the ZUtils helpers, item photos, crash reporting and
 * the header for all unbought items, each against the database the AppTest base prepares. count()
 * turns a path under the lists URI into a row count, and the provider test compares five such
 * counts at once. The crash test depends on order: the installed handler writes the report, the
 * next DrShopper start offers it, and the start after that finds nothing.
 */
package com.zenvano.drshopper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;

import com.zenvano.components.TagsCloud;
import com.zenvano.components.ZUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** DataProvider, TagsCloud, ZUtils, ListItem photos and TopExceptionHandler. */
public class PartsTest extends AppTest {
	int count(String path) {
		try (Cursor c = app.getContentResolver().query(
				Uri.parse("content://com.zenvano.drshopperdata/lists" + path), null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void theProviderServesEachUriForm() {
		// List L holds Milk and the bought Eggs, and list M holds Tea, so there are three items,
		// two of them unbought.
		long id = list("L", "Milk", "+Eggs");
		list("M", "Tea");
		long milk = db.searchItemInList(id, "Milk").getRowId();
		// Expected counts: two lists, one list by its id, two items in L, one item by its row id,
		// and two unbought items (Milk and Tea) across all lists.
		assertEquals(asList(2, 1, 2, 1, 2), asList(count(""), count("/" + id), count("/" + id + "/items"),
				count("/" + id + "/items/" + milk), count("/unbought")));
		ContentResolver resolver = app.getContentResolver();
		assertEquals(DataProvider.CONTENT_TYPE, resolver.getType(DataProvider.CONTENT_URI));
		assertEquals(DataProvider.CONTENT_ITEM_TYPE, resolver.getType(Uri.parse(DataProvider.CONTENT_URI + "/1")));
		// An unknown path is rejected with IllegalArgumentException rather than returning an empty
		// cursor.
		assertThrows(IllegalArgumentException.class, () -> count("/x"));
	}

	@Test
	public void tagsAreSizedByWeightEscapedAndReportedDecoded() {
		TagsCloud cloud = new TagsCloud(app);
		List<String> picked = new ArrayList<String>();
		cloud.addTagListener(picked::add);
		// Weights 0, 5 and 10 map to 15, 18 and 22 pt. The labels contain an HTML special
		// character, and the links contain a space and an ampersand.
		cloud.setTags(new TagsCloud.TagLink[] { new TagsCloud.TagLink("a<b", "a b", 0),
				new TagsCloud.TagLink("c", "c&d", 5), new TagsCloud.TagLink("e", "e", 10) });
		String html = shadowOf(cloud).getLastLoadDataWithBaseURL().data;
		// Labels are HTML-escaped (a<b becomes a&lt;b) and links are URL-encoded (the space
		// becomes +).
		assertTrue(html, html.contains("15pt' href='a+b'>a&lt;b</a>"));
		assertTrue(html.contains("18pt' href='c%26d'>c</a>"));
		assertTrue(html.contains("22pt' href='e'>e</a>"));
		// Loading the encoded link is intercepted, and the listener receives it decoded as c&d.
		shadowOf(cloud).getWebViewClient().shouldOverrideUrlLoading(cloud, "c%26d");
		assertEquals(asList("c&d"), picked);
	}

	@Test
	public void utilsTitleCaseParseSqlDatesAndReadTheVersion() {
		// toTitleCase lowercases everything after the first letter and turns null into an empty
		// string.
		assertEquals(asList("Milk", "A", ""), asList(ZUtils.toTitleCase("mILK"), ZUtils.toTitleCase("a"),
				ZUtils.toTitleCase(null)));
		// new Date(120, 2, 5) is 5 March 2020, since the year counts from 1900 and the month from
		// 0. The SQL date must come back in the device's date format.
		assertEquals(DateFormat.getDateFormat(app).format(new Date(120, 2, 5)), ZUtils.parseSqlDate(app, "2020-03-05"));
		// Text that does not parse as a date gives an empty string.
		assertEquals("", ZUtils.parseSqlDate(app, "March"));
		// The expected version depends on the context passed: 1.0 for the activity and 0 for the
		// application.
		assertEquals("1.0", ZUtils.getVersionString(start(DrShopper.class)));
		assertEquals("0", ZUtils.getVersionString(app));
	}

	@Test
	public void photosAreSavedAndReadBackByTitle() {
		ListItem milk = db.searchItemInList(list("L", "Milk"), "Milk");
		assertNull(milk.getPhoto());
		milk.setPhoto(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		// A second ListItem titled Milk, in a different list, reads back the 4 by 3 bitmap, so
		// photos are found by title and not by list.
		assertEquals(4, new ListItem(db, list("M"), "Milk").getPhoto().getWidth());
	}

	@Test
	public void aCrashReportIsOfferedAtTheNextStartThenDeleted() {
		List<Throwable> passed = new ArrayList<Throwable>();
		// The test's own default handler records every exception that reaches it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
		ActivityController<CategoriesList> screen = Robolectric.buildActivity(CategoriesList.class).setup();
		// A weak reference lets the loop below tell when the first CategoriesList has been
		// collected after recreate().
		WeakReference<CategoriesList> gone = new WeakReference<CategoriesList>(screen.get());
		screen.recreate();
		// Requests collection up to 50 times and stops as soon as the old activity is gone, so the
		// crash below is raised with that instance no longer reachable.
		for (int i = 0; i < 50 && gone.get() != null; i++)
			System.gc();
		// The handler now installed replaced the test's one. A count of 1 shows it still passes
		// the exception on after writing the report.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		assertEquals(1, passed.size());
		// The next DrShopper start offers the report through a chooser that wraps a send intent
		// whose text holds the stack trace.
		Intent chooser = started(start(DrShopper.class));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
		// A second start opens nothing, so the report was removed once offered.
		assertNull(started(start(DrShopper.class)));
	}

	@Test
	public void theAllListsViewCountsUnboughtItemsAndChangesNothing() {
		// Milk costs 2 x 1.5 = 3.0 and Tea 1 x 3 = 3.0, while Eggs is bought.
		long id = list("L", "Milk:2:1.5", "+Eggs:1:2");
		list("M", "Tea:1:3");
		// With id -1 the results cover every list: 2 unbought items, 0 bought, a total of 6.0 and
		// 0.0 bought. The bought Eggs adds neither to the count nor to the price.
		assertEquals(asList(2L, 0L, 6.0, 0.0), asList(db.getItemsCount(-1), db.getBoughtItemsCount(-1),
				db.getListPrice(-1, false), db.getListPrice(-1, true)));
		// The header for UNBOUGHT_ID must ignore renaming, deleting its items and marking them
		// bought.
		ListHeader all = new ListHeader(db, ListHeader.UNBOUGHT_ID);
		all.setTitle("X");
		all.deleteItems();
		all.setItemsBought(true);
		// Its title stays To buy, save and delete both report false, and list L still has 2 items
		// with 1 bought.
		assertEquals(asList("To buy", false, false, 2L, 1L),
				asList(all.getTitle(), all.save(), all.delete(), db.getItemsCount(id), db.getBoughtItemsCount(id)));
	}
}
