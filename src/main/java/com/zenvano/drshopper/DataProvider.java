/*
 * Serves shopping lists and their items through content URIs under the authority
 * com.zenvano.drshopperdata. query matches the URI against the table built in the static block and
 * fetches the matching cursor from the shared ListsDbAdapter. It then registers the URI on the
 * cursor for change notifications. getType answers only for the list collection and a single list.
 */
package com.zenvano.drshopper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class DataProvider extends ContentProvider {
	private ListsDbAdapter mDbHelper;

	// used for the UriMatcher
	private static final int LISTS = 1;
	private static final int LIST_ID = 2;
	private static final int ITEMS = 3;
	private static final int ITEM_ID = 4;
	private static final int UNBOUGHT_ITEMS = 5;

	public static final String PROVIDER_NAME = "com.zenvano.drshopperdata";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/lists");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.zenvano.drshopper.lists";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.zenvano.drshopper.lists";

	public static final String _ID = "_id";
	public static final String TITLE = "title";



	/**
	 * In these patterns # matches only a numeric segment, so "lists/unbought" cannot match LIST_ID
	 * and reaches its own code.
	 */
	private static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "lists", LISTS);
		uriMatcher.addURI(PROVIDER_NAME, "lists/#", LIST_ID);
		uriMatcher.addURI(PROVIDER_NAME, "lists/#/items", ITEMS);
		uriMatcher.addURI(PROVIDER_NAME, "lists/#/items/#", ITEM_ID);
		uriMatcher.addURI(PROVIDER_NAME, "lists/unbought", UNBOUGHT_ITEMS);
	}

	@Override
	public boolean onCreate() {
		mDbHelper = ListsDbAdapter.getInstance(getContext());
		// Provider creation reports success only when a helper instance was obtained.
		return (mDbHelper != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c;
		switch(uriMatcher.match(uri)) {
		case LISTS:
			c = mDbHelper.fetchAllLists("");
			break;
		case LIST_ID:
			// For lists/7 the last segment "7" becomes list id 7; the # pattern lets only digits
			// reach this parse.
			c = mDbHelper.fetchList(Long.valueOf(uri.getLastPathSegment()));
			break;
		case ITEMS:
			// For lists/7/items the segments are [lists, 7, items], so index 1 holds the list id.
			List<String> p = uri.getPathSegments();
			long lid = Long.valueOf(p.get(1));
			c = mDbHelper.fetchListItems(lid);
			break;
		case ITEM_ID:
			c = mDbHelper.fetchItem(Long.valueOf(uri.getLastPathSegment()));
			break;
		case UNBOUGHT_ITEMS:
			// The unbought view has no list row of its own.
			c = mDbHelper.fetchListItems(ListHeader.UNBOUGHT_ID);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The cursor watches the requested URI, so a change notified on it lets clients holding
		// the cursor reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String retValue;
		// Only LISTS and LIST_ID have MIME types here; item and unbought URIs throw just like
		// unknown ones.
		switch (uriMatcher.match(uri)) {
		case LISTS:
			retValue = CONTENT_TYPE;
			break;
		case LIST_ID:
			retValue = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return retValue;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
