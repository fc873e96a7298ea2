package com.zenvano.components;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * CursorAdapter that puts a header row, showing the value of one column, before each run of rows
 * sharing that value. List positions past the headers map to their cursor rows in getItem and
 * getItemId; header rows are not enabled.
 */
public abstract class SectionCursorAdapter extends CursorAdapter
{
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;
	
	private final LayoutInflater mInflater;
	private final int mHeaderLayout;
	private final int mSectionColumn;
	/**
	 * One entry a list position: the header's text (a String) or the cursor row (an Integer).
	 */
	private final List<Object> mEntries = new ArrayList<Object>();
	
	public SectionCursorAdapter( Context context, Cursor c, int headerLayout, int sectionColumn )
	{
		super( context, c );
		mInflater = LayoutInflater.from( context );
		mHeaderLayout = headerLayout;
		mSectionColumn = sectionColumn;
		buildSections();
	}
	
	private void buildSections()
	{
		mEntries.clear();
		final Cursor c = getCursor();
		if( c == null || c.isClosed() )
			return;
		String section = null;
		for( int row = 0; c.moveToPosition( row ); ++row )
		{
			final String value = c.getString( mSectionColumn );
			if( row == 0 || !TextUtils.equals( value, section ) )
				mEntries.add( value == null ? "" : value );
			section = value;
			mEntries.add( row );
		}
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		// Called after every requery or cursor change, so the headers follow the data.
		buildSections();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return super.getCount() == 0 ? 0 : mEntries.size();
	}
	
	@Override
	public Object getItem( int position )
	{
		final Object entry = mEntries.get( position );
		return isHeader( entry ) ? entry : super.getItem( (Integer)entry );
	}
	
	@Override
	public long getItemId( int position )
	{
		final Object entry = mEntries.get( position );
		return isHeader( entry ) ? 0 : super.getItemId( (Integer)entry );
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public int getItemViewType( int position )
	{
		return isHeader( mEntries.get( position ) ) ? TYPE_HEADER : TYPE_ROW;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled( int position )
	{
		return !isHeader( mEntries.get( position ) );
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		final Object entry = mEntries.get( position );
		if( !isHeader( entry ) )
			return super.getView( (Integer)entry, convertView, parent );
		final TextView header = (TextView)( convertView != null ? convertView
			: mInflater.inflate( mHeaderLayout, parent, false ) );
		header.setText( (String)entry );
		return header;
	}
	
	private static boolean isHeader( Object entry )
	{
		return entry instanceof String;
	}
}
