/*
 * Checks at most once per interval whether a newer version is published. The constructor compares
 * the last check time stored in prefs, records the new time, and starts a background thread only
 * if a market app can handle the search intent. The thread reads an integer from the first line of
 * the version URL. If that integer exceeds the installed versionCode, it posts a dialog through
 * the handler that offers to open the market. stopChecking clears the handler so that a late
 * result shows nothing.
 */
package com.zenvano.drshopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class UpdateNotifier {
	private static final long DEFAULT_INTERVAL = 86400000L; // 24 hours
    public static final String PREFS_NAME = "updatePrefs";
	private String checkUrl;
	private Context mContext;
	private long mCheckUpdateInterval;
    private String mPackageName;
	
    private Handler mHandler;
	
	public UpdateNotifier(Context context) {

		mContext = context;
		mCheckUpdateInterval = DEFAULT_INTERVAL;
		checkUrl = "http://lists.example/shopper/version";
		mPackageName = this.getClass().getPackage().getName();
		
		// The handler is bound to the thread that constructs this object, so the dialog is posted
		// back to that thread.
		mHandler = new Handler();
		
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
		long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
		// With no stored time the default is 0, so the first run always passes this test; after a
		// time T is stored, the next check is allowed only after T plus 86400000 ms.
		if (System.currentTimeMillis() > mCheckUpdateInterval + lastUpdateTime) {
			// The time is saved before the check runs, so a failed check still waits a full
			// interval.
			lastUpdateTime = System.currentTimeMillis();
	    	SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastUpdateTime", lastUpdateTime);
			editor.commit();
			// Launch the thread only if the android market can be used
			final Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pname:"+mPackageName));
			final List<ResolveInfo> list =
				context.getPackageManager().queryIntentActivities(intent,
		              PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				checkUpdate.start();
			} else {
				Log.e(getClass().getSimpleName(), "Market not available");
			}
		}
	}
	
	/**
	 * Initialized as a field, so the thread already exists when the constructor body starts it.
	 */
	private Thread checkUpdate = new Thread() {
        @Override
        public void run() {
        	try {
        		URL updateURL = new URL(checkUrl);
        		URLConnection conn = updateURL.openConnection();
        		try (BufferedReader br = new BufferedReader(
        				new InputStreamReader(conn.getInputStream()))) {
        			String new_version_str = br.readLine();
        			if (null != new_version_str) {
        				int curVer = mContext.getPackageManager().getPackageInfo(
        						mPackageName, 0).versionCode;
        				// A first line that isn't an integer throws, and the exception is only
        				// logged.
        				int newVer = Integer.valueOf(new_version_str);
        				if (newVer > curVer && mHandler != null) {
        					mHandler.post(showUpdate);
        				}
        			}
        		}
        	} catch (Exception e) {
        		Log.e(getClass().getSimpleName(), "Error checking for the new version: "
        				+ e.getLocalizedMessage());
        	}
        }
	};
	
	private Runnable showUpdate = new Runnable(){
	    @Override
	    public void run(){
	    	try {
	    		new AlertDialog.Builder(mContext)
	    		.setIcon(R.drawable.icon)
	    		.setTitle(R.string.update_title)
	    		.setMessage(R.string.update_msg)
	    		.setPositiveButton(android.R.string.yes,
	    				new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				Intent intent = new Intent(Intent.ACTION_VIEW,
	    						Uri.parse("market://search?q=pname:"+mPackageName));
	    				try {
	    					mContext.startActivity(intent);
	    				} catch (Exception e) {
	    					Log.e(getClass().getSimpleName(), "Error opening android market");
	    				}
	    			}
	    		})
	    		.setNegativeButton(android.R.string.no, null)
	    		.show();
	    	} catch (Exception e) {
        		Log.e(getClass().getSimpleName(), "Have the new version but application closed");
        	}
	    }
	};
	
	public void stopChecking() {
		mHandler = null;
		checkUpdate.interrupt();
	}
}
