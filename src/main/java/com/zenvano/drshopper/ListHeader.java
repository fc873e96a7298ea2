/*
 * Represents one shopping list row and the operations on it: it loads a list from a cursor or by
 * id, creates a new row, writes title and alarm back, clones a list with its items, deletes items
 * in bulk and posts the list's unbought items to a server. The id UNBOUGHT_ID marks a virtual list
 * that is never read from or written to a row of its own; the mutators skip it, and save and
 * delete return false for it. Setters change only memory until save is called.
 */
package com.zenvano.drshopper;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONStringer;

public class ListHeader {
	
	/**
	 * Sentinel id for the virtual list that the id constructor builds from a string resource
	 * instead of a table row.
	 */
	public final static long UNBOUGHT_ID = -1;
	private static final java.text.SimpleDateFormat DF = new java.text.SimpleDateFormat("yyyy-MM-dd");
	public static final String LAST_EMAIL_KEY = "last_email";
	private static final String SEND_TO_URL = "https://lists.example/shopper/";
	
	private long mRowId;
	private String mTitle;
	private String mImportId;
	private Date mCreated;
	private ListsDbAdapter mDbAdapter;
	private long mAlarmTime;

	public ListHeader(ListsDbAdapter dbAdapter, final Cursor cursor) {
		mDbAdapter = dbAdapter;
		setupFields(cursor);
	}
	
	public ListHeader(ListsDbAdapter dbAdapter, long listId) throws SQLException {
		mDbAdapter = dbAdapter;
		if (listId == UNBOUGHT_ID) {
			mRowId = listId;
			mTitle = mDbAdapter.getContext().getResources().getString(R.string.unbought_title);
			mImportId = "";
			mCreated = new Date();
			mAlarmTime = 0;
		} else {
			// The cursor is closed in finally even if reading a column throws.
			final Cursor cursor = dbAdapter.fetchList(listId);
			try {
				setupFields(cursor);	
			} finally {
				cursor.close();
			}
		}
	}
	
	public ListHeader(ListsDbAdapter dbAdapter, String title, String importId) throws SQLException {
		mDbAdapter = dbAdapter;
		// The row is inserted immediately, so an object that is never saved still exists in the
		// table.
		mRowId = mDbAdapter.createList(title, importId);
		mTitle = title;
		mImportId = importId;
		mCreated = new Date();
		mAlarmTime = 0;
	}
	
	public ListHeader(ListsDbAdapter dbAdapter, String title) throws SQLException {
		this(dbAdapter, title, "");
	}
	
	private void setupFields(final Cursor cursor){
		mRowId = cursor.getLong(cursor.getColumnIndex("_id"));
		mTitle = cursor.getString(cursor.getColumnIndex("title"));
		mImportId = cursor.getString(cursor.getColumnIndex("import_id"));
		mAlarmTime = cursor.getLong(cursor.getColumnIndex("alarm"));
		// Dates are parsed with the pattern yyyy-MM-dd, so the time of day is dropped; a value
		// that can't be parsed falls back to the current time.
		try {
			mCreated = DF.parse(cursor.getString(cursor
			        .getColumnIndex("created")));
		} catch (ParseException e) {
			mCreated = new Date();
		}
	}
	
	public boolean save(){
		boolean saved = false;
		if (mRowId != UNBOUGHT_ID) {
			// Both updates run before the result is checked, so save returns true only when the
			// title write and the alarm write each report success.
			boolean upd_title = mDbAdapter.updateList(mRowId, mTitle);
			boolean upd_alarm = mDbAdapter.setListAlarm(mRowId, mAlarmTime);
			if (upd_title && upd_alarm) {
				saved = true;
			}
		}
		return saved;
	}
	
	public boolean delete() {
		if (mRowId == UNBOUGHT_ID) {
			return false;
		} else {
			return mDbAdapter.deleteList(mRowId);			
		}
	}
	
	public long cloneList() {
		// The copy gets the same title and an empty import id. Each item is re-created with its
		// title, note, quantity and category, while its price comes from the dictionary lookup in
		// the ListItem constructor and bought starts false.
		ListHeader new_list = new ListHeader(mDbAdapter, mTitle);
		long new_id = new_list.getRowId();
		final Cursor cur = mDbAdapter.fetchListItems(mRowId);
		while (cur.moveToNext()) {
			final ListItem item = new ListItem(mDbAdapter, new_id,
					cur.getString(cur.getColumnIndex("title")));
			item.setNote(cur.getString(cur.getColumnIndex("note")));
			item.setQtty(cur.getDouble(cur.getColumnIndex("qtty")));
			item.setCategoryId(cur.getLong(cur.getColumnIndex("category_id")));
			item.save();
		}
		cur.close();
		return new_list.getRowId();
	}
	
	public long getRowId() {
		return mRowId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		if (mRowId != UNBOUGHT_ID) {
			mTitle = title;
		}
	}
	
	public Date getCreated() {
		return mCreated;
	}
	
	public String getImportId() {
		return mImportId;
	}
	
	public long getItemsCount() {
		return mDbAdapter.getItemsCount(mRowId);
	}
	
	public long getBoughtItemsCount() {
		return mDbAdapter.getBoughtItemsCount(mRowId);
	}
	
	public void deleteItems() {
		if (mRowId != UNBOUGHT_ID) {
			mDbAdapter.deleteItems(mRowId, "");
		}
	}
	
	public void deleteBoughtItems() {
		if (mRowId != UNBOUGHT_ID) {
			mDbAdapter.deleteItems(mRowId, "bought");
		}
	}
	
	public void setItemsBought(boolean bought) {
		if (mRowId != UNBOUGHT_ID) {
			mDbAdapter.setItemsBought(mRowId, bought);
		}
	}
	
	/**
	 * Returns false for an empty email without sending anything. Otherwise the address is stored
	 * under LAST_EMAIL_KEY before anything is sent, so it is kept even if the post fails.
	 */
	public boolean sendList(String email) {		
		if (!TextUtils.isEmpty(email)) {
			SharedPreferences settings = mDbAdapter.getContext()
					.getSharedPreferences("drShopperPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(LAST_EMAIL_KEY, email);
			editor.commit();
			final Cursor cursor = mDbAdapter.fetchListItems(mRowId);
			// get list items json
			final JSONStringer stringer = new JSONStringer();
			try {
				stringer.array();
				while (cursor.moveToNext()) {
					final ListItem item = new ListItem(mDbAdapter, cursor); 
					// Only unbought items go into the JSON array, each as an object with name,
					// qtty and note.
					if (!item.getBought()) {
						stringer.object()
							.key("name")
							.value(item.getTitle())
							.key("qtty")
							.value(item.getQtty())
							.key("note")
							.value(item.getNote())
						.endObject();
					}
				}
				stringer.endArray();
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "Error getting json object: "
						+ e.getLocalizedMessage());
				return false;
			}
			cursor.close();
			
			final AndroidHttpClient httpclient = AndroidHttpClient.newInstance("DrShopper android post");
			final HttpPost httppost = new HttpPost(SEND_TO_URL);
			httppost.addHeader("Accept-Language", Locale.getDefault().getLanguage());
			boolean res = false;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("title", mTitle));
				nameValuePairs.add(new BasicNameValuePair("mail_to", email));
				nameValuePairs.add(new BasicNameValuePair("items", stringer.toString()));
				// The three fields travel as a UTF-8 form body; the result is true once execute
				// returns without throwing, because the response itself is not read.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				httpclient.execute(httppost);
				res = true;
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error sending data to the server: "
						+ e.getLocalizedMessage());
			} finally {
				// The client is closed in finally whether the post succeeds or not.
				httpclient.close();
			}
			return res;
		}
		return false;
	}

	public long getAlarmTime() {
		return mAlarmTime;
	}

	public void setAlarmTime(long mAlarmTime) {
		this.mAlarmTime = mAlarmTime;
	}
}
