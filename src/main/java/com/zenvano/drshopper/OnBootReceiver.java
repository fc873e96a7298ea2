/*
 * On each broadcast it re-registers the alarm of every list that the database reports as having
 * one, then closes the cursor and the adapter.
 */
package com.zenvano.drshopper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ListsDbAdapter dbAdapter = ListsDbAdapter.getInstance(context);
		Cursor cur = dbAdapter.fetchAlarmLists();
		while (cur.moveToNext()) {
			Log.i("DrShopper", "set alarm!");
			DrShopper.setupListAlarm(context,
					dbAdapter,
					cur.getLong(cur.getColumnIndex("_id")));
		}
		cur.close();
		dbAdapter.close();
	}
}
