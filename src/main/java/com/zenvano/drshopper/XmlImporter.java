/*
 * Downloads the XML document for a 32-character list code through a SAX parser that uses this
 * object as its handler, and writes one list header and its items into the local lists database as
 * elements stream in. importXml prepares the shared adapter and resets the current list, then runs
 * the parse. The element callbacks use that same adapter and list, so a list element must come
 * before its list_item elements. The caller gets the new row id, or -1, and can read any error
 * text through getError afterwards.
 */
package com.zenvano.drshopper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenvano.components.ZUtils;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads a list as XML and imports it into the local list db.
 */
public class XmlImporter extends DefaultHandler {
    private static final String KEY_URL = "http://lists.example/drshopper/%s/get_xml"; 

    private final String 		mId;
    private ListHeader     		mList;   
    private ListsDbAdapter 		mDbAdapter;
    private Context     		mContext;
    /**
     * Empty means no error; it is set only on a bad code length or a failed parse.
     */
    private String 				mErrors;

    public XmlImporter(Context context, String xmlCode){
        mContext = context;
        mId = xmlCode;
        mErrors = "";
    }

    public long importXml(){
    	long mRowId = -1;
        // A 31-character code, for example, sets the error and returns -1 without any network
        // access.
        if (mId.length() != 32) {
        	mErrors = "The length of the list "+ mId +" must be 32 chars, not " + mId.length();
			Log.e(getClass().getSimpleName(), mErrors);
        } else {
	        String urlString = String.format(KEY_URL, mId);
	        // Reset so that a list from an earlier call cannot become this call's result.
	        mList = null;
	        mDbAdapter = ListsDbAdapter.getInstance(mContext);

	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // SAX fills localName, which the callbacks match on, only when the parser is namespace
	        // aware.
	        spf.setNamespaceAware(true);
	        // Do not resolve external entities of the downloaded document
	        try {
	            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception ignored) {
	            // parser does not support these features
	        }
            try {
    	        SAXParser sp = spf.newSAXParser();
    	        // Given a URI string, the parser fetches the document itself, and the callbacks
    	        // below run on this thread before parse returns.
    	        sp.parse(urlString, this);
            } catch (Exception e) {
            	// Error handling:
    			 StackTraceElement[] elements = e.getStackTrace();
    			 StringBuilder sb = new StringBuilder();
    			 sb.append("Error parsing url: ").append(urlString).append("\n").
    			 	append(e.getLocalizedMessage()).
    			 	append("\nException:\n").append(e.toString()).
    	            append("\nApp version: ").append(ZUtils.getVersionString(mContext)).
    	            append("\nModel: ").append(android.os.Build.MODEL).
    	            append("\nRelease: ").append(android.os.Build.VERSION.RELEASE).
    	            append("\n\n--------- Stack trace ---------\n\n");
    			 for (int ii = 0; ii < elements.length; ii++) {
    				 sb.append("    ").append(elements[ii].toString()).append("\n");
    			 }
    			 
    			 Throwable cause = e.getCause();
    			 if (cause != null) {
    				 sb.append("\n--------- Cause ---------\n\n").append(cause.toString()).append("\n\n");
    				 elements = cause.getStackTrace();
    				 for (int ii = 0; ii < elements.length; ii++) {
    					 sb.append("    ").append(elements[ii].toString()).append("\n");
    				 }
    			 }

                 mErrors = sb.toString();
    			 // Only the logged copy gets this extra first line, so the URL appears twice in
    			 // the log but once in mErrors.
    			 sb.insert(0, "Error parsing url: "+ urlString +"\n");
    			 Log.e(getClass().getSimpleName(), sb.toString());
                 return mRowId;
            } finally {
            	// Runs on both outcomes, including the early return in the catch block.
            	mDbAdapter.close();
            }
            // mList stays null when the document had no list element, so the result stays -1.
            if (mList != null) {
            	mRowId = mList.getRowId();
            }
        }
        return mRowId;
    }
    
    
    @Override
    public void startElement(String uri, String localName, String qName, 
    		Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase("list")) {
        	// Matched by the endTransaction in endElement when the same element closes.
        	mDbAdapter.beginTransaction();
        	String title = attributes.getValue("title").trim();
        	// Each list element creates a new header, so with several of them the row id returned
        	// is the last one's.
        	mList = new ListHeader(mDbAdapter, title, mId);
        }
        if (localName.equalsIgnoreCase("list_item")){
            String name = attributes.getValue("name").trim();
            if (! TextUtils.isEmpty(name)) {
                // The title-cased form is used both for the dictionary lookups and as the stored
                // item name.
                name =  ZUtils.toTitleCase(name);
        		Category mCategory = mDbAdapter.getDictItemCategory(name);
            	double price = mDbAdapter.getDictItemPrice(name);
                ListItem item = new ListItem(mDbAdapter, mList.getRowId(), name);
                try{
                    // A missing attribute gives null and a NullPointerException, and text such as
                    // "two" gives a NumberFormatException; both fall back to a quantity of 1.0.
                    double qtty = Double.valueOf(attributes.getValue("qtty"));
                    item.setQtty(qtty);
                } catch (NumberFormatException | NullPointerException e){
                    item.setQtty(1.0);
                }
                item.setNote(attributes.getValue("note").trim());
                item.setPrice(price);
                item.setCategoryId(mCategory.getId());
                item.save();
                        	
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("list")) {
        	mDbAdapter.endTransaction();
        }
    }

    public String getError(){
  	  return mErrors;
    }	
    


}
