/*
 * Crash reporting in two steps. As an uncaught exception handler, the class writes a plain-text
 * report to a private file and then passes the exception to the handler that was the default when
 * it was constructed. The report holds the app version, device model, OS release, the exception
 * with its stack trace, and one level of cause. On a later run, checkTraceFile reads that file,
 * offers the report through a send chooser and deletes the file. Because the previous default is
 * captured at construction, the instance must be created before it is installed as the default
 * handler.
 */
package com.zenvano.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TRACE_FILE_NAME = "stack.trace";
	/**
	 * Held weakly so that installing the handler does not keep the activity alive.
	 */
	private final WeakReference<Activity> mActivity;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	
	public TopExceptionHandler( final Activity app )
	{
		mActivity = new WeakReference<Activity>( app );
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException( final Thread t, final Throwable e )
	{
		// The activity of a closed screen may be collected: such a handler only hands the
		// exception on, and a handler before it in the chain saves the report.
		final Activity activity = mActivity.get();
		if (activity == null)
		{
			mDefaultHandler.uncaughtException( t, e );
			return;
		}
		// Formulate the stack trace
		String report = "";
		StackTraceElement[] stack = e.getStackTrace();
		int i;
		
		report += "App version: " + ZUtils.getVersionString( activity ) + "\n";
		report += "Model: " + Build.MODEL + "\n";
		report += "Release: " + Build.VERSION.RELEASE + "\n\n";

		report += e.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (i = 0; i < stack.length; i++)
		    report += "    " + stack[i].toString() + "\n";
		report += "\n--------- Cause ---------\n\n";

		// Append the cause and its stack trace, if any
		Throwable cause = e.getCause();
		// Only the direct cause is included; deeper causes in the chain are not walked.
		if (cause != null)
		{
		    report += cause.toString() + "\n\n";
		    stack = cause.getStackTrace();
		    for (i = 0; i < stack.length; i++)
		        report += "    " + stack[i].toString() + "\n";
		}

		// Save the stack trace to a file
		FileOutputStream trace;
		try
		{
		    // MODE_PRIVATE overwrites any earlier file, so only the latest crash report is kept.
		    trace = activity.openFileOutput( TRACE_FILE_NAME, Context.MODE_PRIVATE );
		    trace.write( report.getBytes() );
		    trace.close();
		}
		catch (IOException ioe)
		{
			
		}
		
		// Runs even when writing the file failed, so the usual crash handling still happens.
		mDefaultHandler.uncaughtException( t, e );
	}
	
	public static void checkTraceFile( final Activity activity )
	{
		String trace = "";
		try
		{
			BufferedReader reader = new BufferedReader( new InputStreamReader( activity.openFileInput( TRACE_FILE_NAME ) ) );
			String line;
			try
			{
				while( (line = reader.readLine()) != null )
					trace += line + "\n";
			}
			finally
			{
				reader.close();
			}
		}
		catch( FileNotFoundException fnfe )
		{
			// No file means there was no crash since the last report, which is the normal case.
			return;
		}
		catch( IOException ioe )
		{
			// On a read failure the file is left in place, so the report is offered again on the
			// next call.
			return;
		}
		
		Intent sendIntent = new Intent( Intent.ACTION_SEND );
		final String subject = "Error report";
		// The body puts a one-line mailing request in front of the whole report text.
		final String body = "Please mail this to support@reports.example\n\n" + trace + "\n\n";
		sendIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { "support@reports.example" } );
		sendIntent.putExtra( Intent.EXTRA_TEXT, body );
		sendIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
		sendIntent.setType( "plain/text" );  
		activity.startActivity( Intent.createChooser( sendIntent, "Send report..." ) );
		
		// Deleted once the chooser is started, whether or not the user actually sends the report.
		activity.deleteFile( TRACE_FILE_NAME );
	}
}
