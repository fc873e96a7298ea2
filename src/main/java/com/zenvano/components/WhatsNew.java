/*
 * An Activity that only stores an integer resource id through a getter and setter.
 */
package com.zenvano.components;

import android.app.Activity;

public class WhatsNew extends Activity
{
	private int mResourceId;
	
	public int getResourceId()
	{
		return mResourceId;
	}
	
	public void setResourceId( int resourceId )
	{
		mResourceId = resourceId;
	}
};
