/*
 * Static helpers: capitalising a word, reformatting an SQL-style date for the device locale, and
 * reading the app's version name.
 */
package com.zenvano.components;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class ZUtils
{
	public static String toTitleCase( String title )
	{
		// Null or empty input gives "", and "hELLO" gives "Hello".
		return TextUtils.isEmpty( title ) ? ""
			: title.length() == 1 ? title.toUpperCase()
			: title.substring( 0, 1 ).toUpperCase() + title.substring( 1 ).toLowerCase();
	}

	public static String parseSqlDate( Context context, String date_in )
	{
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
		String result = "";
		try
		{
			// Formats with the user's short date format; unparsable input leaves the result as "".
			result = DateFormat.getDateFormat( context ).format( df.parse( date_in ) );
		}
		catch( ParseException pex )
		{
		}
		return result;
	}

	public static String getVersionString( final Context context )
	{
		String curVer = "0";
		try
		{
			// Uses the Java package of the context's runtime class as the app package name; when
			// no installed package has that name, "0" is returned.
			PackageInfo pi = context.getPackageManager().getPackageInfo( context.getClass().getPackage().getName(), 0 );
			curVer = pi.versionName;
		}
		catch( PackageManager.NameNotFoundException nnfex )
		{
		}
		return curVer;
	}
}
