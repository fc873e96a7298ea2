/*
 * Renders an array of weighted tags as one justified HTML paragraph of links inside a transparent
 * WebView, and reports clicked links to registered listeners. setTags stores the array and calls
 * update, which loads the markup built by generateHtml. The font size bounds and the delimiter are
 * only read during generation, so changing them shows only after the next update. Each link's href
 * is the URL-encoded tagLink. The WebViewClient decodes the clicked URL, hands it to every
 * listener, and returns true so the WebView itself does not navigate.
 */
package com.zenvano.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TagsCloud extends WebView
{
	public static class TagLink
	{
		public TagLink(String name, String link, int weight)
		{
			tagName = name;
			tagLink = link;
			tagWeight = weight;
		}
		public String tagName;
		public String tagLink;
		public int tagWeight;
	};
	
	public interface OnTagSelectedListener
	{
		void onTagSelected(String tagValue);
	}
	
	
	/**
	 * Created lazily by the first addTagListener, so it stays null until then.
	 */
	private List<OnTagSelectedListener> mListeners;
	private TagLink mTags[];
	private int mMinFontSize = 15;
	private int mMaxFontSize = 22;
	private String mDelimiter = " ";
	
	public TagsCloud( final Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		
		// Make view transparent
		setBackgroundColor( 0x00000000 );
		
		setWebViewClient( new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading ( WebView view, String url )
			{
				if( mListeners != null )
					for( OnTagSelectedListener listener : mListeners )
						try
						{
							// Decoding runs separately for each listener, so a malformed escape
							// sequence shows a toast for that listener and the loop goes on to the
							// next one.
							listener.onTagSelected( URLDecoder.decode( url, "UTF-8" ) );
						}
						catch( UnsupportedEncodingException ueex )
						{
							Toast.makeText( getContext(), "The UTF-8 not supported", Toast.LENGTH_SHORT ).show();
						}
						catch( IllegalArgumentException iex )
						{
							Toast.makeText( getContext(), "The item name error", Toast.LENGTH_SHORT ).show();
						}
				return true;
			}
		});
	}
	
	public TagsCloud( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}
	
	public TagsCloud( Context context )
	{
		this( context, null, 0 );
	}
	
	public void update()
	{
		loadDataWithBaseURL( null, generateHtml(), "text/html", "utf-8", null );
	}
	
	private synchronized String generateHtml()
	{
		// Works on a local copy of the reference, so a concurrent setTags that replaces mTags
		// cannot swap arrays halfway through building the markup.
		final TagLink tags[] = mTags;
		// A null or empty array loads an empty page, which clears any earlier cloud.
		if( tags == null || tags.length == 0 )
			return "";
	
		// Find minimum and maximum value
		int i, min_weight, max_weight;
		// Seeds both bounds with the first weight so the scan also works when every weight is
		// negative.
		min_weight = tags[0].tagWeight;
		max_weight = tags[0].tagWeight;
		for( i = 0; i < tags.length; ++i )
		{
			if( tags[i].tagWeight > max_weight )
				max_weight = tags[i].tagWeight;
			if( tags[i].tagWeight < min_weight )
				min_weight = tags[i].tagWeight;
		}
		
		StringBuilder webcontent = new StringBuilder();
		// HTML header
		webcontent.append( "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.01//EN' 'http://www.w3.org/TR/html4/strict.dtd'>"
			+ "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" + "<style type='text/css'>"
			+ "A:link {color: #444444; text-decoration: none;}"
			+ " P {text-align:justify;}" + "</style>" + "</head><body style=\"background-color:transparent;\"><p>" );
		
		// Calc font-size coefficient
		float k = (min_weight == max_weight) ? 1.0f : ( (float)(mMaxFontSize - mMinFontSize + 1 ) / (float)( max_weight - min_weight ) );
		

		for( i = 0; i < tags.length; ++i )
		{
			// The delimiter goes only between links, never before the first link or after the
			// last.
			if( i > 0 )
				webcontent.append( mDelimiter );
			// The weight is scaled into the font range. For example, with bounds 15 to 22 and
			// weights 2 to 9, k is 8/7: weight 2 gives 0, which is raised to 1, giving 15pt;
			// weight 5 gives round(3.43) = 3, giving 17pt; weight 9 gives 8, giving 22pt. When all
			// weights are equal, every tag gets mMinFontSize.
			int size = Math.round( (float)(tags[i].tagWeight - min_weight) * k );
			if( size < 1 )
				size = 1;
			size += mMinFontSize - 1;
			try
			{
				// The encoding uses form rules, so a space becomes '+'; the URLDecoder in the
				// click handler turns it back into a space.
				webcontent.append( "<a style='font-size: " ).append( size ).append( "pt' href='" )
					.append( URLEncoder.encode( tags[i].tagLink, "UTF-8" ) )
					.append( "'>" );
			}
			catch( UnsupportedEncodingException e )
			{
				webcontent.append( "<a href=''>" );
			}
			// Escapes the display name so characters such as '<' and '&' show literally instead of
			// being read as markup.
			webcontent.append( TextUtils.htmlEncode( tags[i].tagName ) ).append( "</a></font>" );
		}

		webcontent.append( "</p></body></html>" );
		return webcontent.toString();
	}
	
	public void addTagListener( final OnTagSelectedListener watcher )
	{
		if( mListeners == null )
			mListeners = new ArrayList<OnTagSelectedListener>();
		// Duplicates are not checked, so a listener added twice is notified twice per click.
		mListeners.add( watcher );
	}
	
	public void removeTagListener( final OnTagSelectedListener watcher )
	{
		if( mListeners != null )
		{
			// Removes only the first entry equal to the watcher; another copy added earlier stays
			// registered.
			final int i = mListeners.indexOf( watcher );
			if( i >= 0 )
				mListeners.remove( i );
		}
	}
	
	public void removeAllTagListeners()
	{
		if( mListeners != null )
			mListeners.clear();
	}
	
	public void setTags( final TagLink[] tags )
	{
		mTags = tags;
		update();
	}
	
	public int getMinFontSize()
	{
		return mMinFontSize;
	}
	
	public void setMinFontSize( final int minFontSize )
	{
		// Does not re-render; call update or setTags afterwards for the change to show.
		mMinFontSize = minFontSize;
	}
	
	public int getMaxFontSize()
	{
		return mMaxFontSize;
	}
	
	public void setMaxFontSize( final int maxFontSize )
	{
		mMaxFontSize = maxFontSize;
	}
	
	public String getDelimiter()
	{
		return mDelimiter;
	}
	
	public void setDelimiter( final String delimiter )
	{
		mDelimiter = delimiter;
	}

}
