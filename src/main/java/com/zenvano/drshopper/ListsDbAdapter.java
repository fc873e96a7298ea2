/*
 * Stores shopping lists, their items, a dictionary of previously entered item titles and item
 * categories in a local SQLite database, and reads and writes them for the rest of the app. A
 * nested SQLiteOpenHelper creates the four tables, seeds categories and dictionary from raw
 * resources, and migrates older schemas step by step. open() first copies a backup file from
 * external storage into place when no database file exists, then obtains the writable handle that
 * every other method shares. Creating and editing items feeds the dictionary, which keeps a usage
 * count, price and category per lowercased title. Many successful writes notify observers of
 * DataProvider.CONTENT_URI or a URI built from it with the list or item id.
 */
package com.zenvano.drshopper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ListsDbAdapter {

	private static final String TAG = "ListsDbAdapter";
	private static final int DATABASE_VERSION = 5;
	private static final String DATABASE_NAME = "data";
	
	/**
	 * Creates and upgrades the schema; it keeps the context so that loadNewData can open the raw
	 * seed files.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		Context mContext;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Lists and categories are created before items and dict because the items and dict
			// definitions declare foreign keys to them.
			db.execSQL(LISTS_CREATE);
			db.execSQL(CATEGORIES_CREATE);
			db.execSQL(ITEMS_CREATE);
			db.execSQL(DICT_CREATE);
			
			// Index on item titles, created only for fresh databases; onUpgrade does not add it.
			db.execSQL(INDEX_CREATE);
			
			//initial import of categories and dictionary
			loadNewData(db);
				
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step tests oldVersion on its own, so the steps add up: a version 2 database
			// gets the price columns, then the alarm column, then categories, in that order,
			// reaching version 5.
			if (oldVersion < newVersion) {
				
				if (oldVersion < 3) {
					// Both items and dict gain a price column defaulting to 0, so existing rows
					// read as unpriced.
					String sql = String.format("alter table %s add %s real default 0", TABLE_ITEMS, KEY_PRICE);
					db.execSQL(sql);
					sql = String.format("alter table %s add %s real default 0", TABLE_DICT, KEY_PRICE);
					db.execSQL(sql);					
				}
				if (oldVersion < 4) {
					String sql = String.format("alter table %s add %s integer default 0", TABLE_LISTS, KEY_ALARM);
					db.execSQL(sql);
				}
				// The categories table is created empty here; the seed data is loaded only from
				// onCreate, so upgraded databases start without categories.
				if (oldVersion < 5) {
					//categories
					db.execSQL(CATEGORIES_CREATE);
					//items
					this.upgradeTable(db, TABLE_ITEMS, ITEMS_CREATE, "null");
					// The literal "null" fills the category_id column that the version 5
					// definitions add after the old columns, so every copied row starts
					// uncategorised.
					this.upgradeTable(db, TABLE_DICT, DICT_CREATE, "null");
				}
				
			}
		}	
		
		/**
		 * Rebuilds a table under a new definition by renaming the old one to name_bak, creating
		 * the new one, copying rows across and dropping the backup. The copy uses select *, so the
		 * new definition must keep the old columns in the same order, with newFieldsVal supplying
		 * one value per extra trailing column.
		 */
		private void upgradeTable(SQLiteDatabase db, String tableName, String sqlTableCreate, String newFieldsVal) {
			//get table name
			String tableBak = tableName.trim() + "_bak";
			db.beginTransaction();
			//start rename table
			String sql = String.format("alter table %s rename to %s", tableName, tableBak);
			db.execSQL(sql);
			//create table
			db.execSQL(sqlTableCreate);
			//copy data
			StringBuilder sqlBuilder = new StringBuilder("insert into %s select * ");
			// With an empty newFieldsVal the copy is a plain select *, which only fits if the
			// column counts match exactly.
			if (!TextUtils.isEmpty(newFieldsVal)) {
				sqlBuilder.append(",").append(newFieldsVal);
			}
			sqlBuilder.append(" from %s");
			sql = String.format(sqlBuilder.toString(), tableName, tableBak);
			db.execSQL(sql);			
			db.execSQL(String.format("drop table %s", tableBak));
			
			// The rename, copy and drop commit together; if execSQL throws before this point,
			// endTransaction is never reached.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		/**
		 * Seeds categories and dictionary from two raw text files, one entry per line. Each file
		 * sits in its own try block, so a failure reading one is logged and the other is still
		 * loaded.
		 */
		void loadNewData(SQLiteDatabase db) {
		//import initial data
			
			ArrayList<String> dic = new ArrayList<String>();
			//load categories
			ContentValues values = new ContentValues();
			try {
				InputStream is = mContext.getResources().openRawResource(R.raw.init_category);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try {
					String line;
					// Categories get their sort position from file order: the first line gets
					// order_key 1, the second 2, and so on.
					int order = 1;
					while ((line = br.readLine()) != null) {
						// The first empty line ends the category import, so any lines after it are
						// ignored.
						if (TextUtils.isEmpty(line))
							break;
						values.clear();
						values.put(KEY_TITLE, line.trim());
						values.put(KEY_ORDER, order++);
						db.insert(TABLE_CATEGORIES, null, values);
					}
				}
				finally {
					br.close();
				}			
			}
			catch (Exception ex) {
				Log.e(TAG, "Error importing init category: " + ex.getLocalizedMessage());
			}
			
			try {
				InputStream is = mContext.getResources().openRawResource(R.raw.init_dict);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try {
					String line;
				
					while ((line = br.readLine()) != null) {
						values.clear();
						// Dictionary titles are stored trimmed and lowercased with a usage count
						// of 0, matching the form addItemToDict looks up.
						values.put(KEY_TITLE, line.trim().toLowerCase());
						values.put(KEY_QTTY, 0);
						db.insert(TABLE_DICT, null, values);
						dic.add(line.trim().toLowerCase());
					}
				}
				finally {
					br.close();
				}			
			}
			catch (Exception ex) {
				Log.e(TAG, "Error importing init dict: " + ex.getLocalizedMessage());
			}

		}		
	}

	/**
	 * Builds an adapter and opens it at once, so the returned instance already has a writable
	 * database.
	 */
	public static ListsDbAdapter getInstance(Context ctx) {
		ListsDbAdapter r = new ListsDbAdapter(ctx);
		r.open();
		return r;
	}	
	
	
	protected ListsDbAdapter(Context context)
    {
        this.mContext = context;
    }

    public Context getContext()
    {
        return this.mContext;
    }	
	
	/**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */	
    public ListsDbAdapter open() throws SQLException {
    	// restore runs before the helper opens the file. A copied backup therefore already exists
    	// when the helper opens it, and SQLiteOpenHelper runs onUpgrade if its stored version is
    	// older rather than onCreate.
    	restore();
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }	
	
    /**
     * close clears mContext, and open() reads it through restore, so a closed adapter cannot be
     * reopened and a new one is needed through getInstance.
     */
    public void close() {
        mDbHelper.close();
        mContext = null;		
	}
	
	/**
	 * Pairs with endTransaction, which commits, or with cancelTransaction, which rolls back.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}
	
	/**
	 * Always marks the transaction successful before ending it, so calling this commits every
	 * write made since beginTransaction.
	 */
	public void endTransaction() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}
	
	/**
	 * Ends without marking success, so pending writes are rolled back; it does nothing when no
	 * transaction is open.
	 */
	public void cancelTransaction() {
		if (mDb.inTransaction())
			mDb.endTransaction();
	}	
	
	/*
	 * Database functions 
	 */
    public boolean backup() {
         
         // Copies the live database file to the backup directory on external storage. It returns
         // false when storage is not mounted, when the database is not open, when the directory
         // cannot be created, or on any I/O error.
         if(!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
         {
           // SD Card Is Not Mounted
        	 return false;
         }
         else if(mDb == null)
         { 
                 // Database Is Not Open
                 return false;
         }
         else
         {
                // Create A Path To Save The Backup
        	 	File backup_dir = this.getBackupDir();
        	 	if (!backup_dir.exists()) {
	        	 	if (!backup_dir.mkdirs()) {
	            		 Log.e(TAG, "Error creating the dir " + backup_dir.getAbsolutePath());
	            		 return false;
	            	 }
        	 	}

                 // The file to copy is found through mDb.getPath(), and the backup file takes the
                 // same name, which restore later looks for.
                 File databaseFile = new File(mDb.getPath());     
                 try
                 {
                	File f = new File(backup_dir, databaseFile.getName());
                     // Any earlier backup is deleted and recreated, so the copy never leaves stale
                     // bytes past the end of a smaller database.
                     if (f.exists()) {
                     	f.delete();
                     }
                     
                     f.createNewFile();
                     
                     FileChannel inChannel;
					 inChannel = new FileInputStream(databaseFile).getChannel();
                     FileChannel outChannel = new FileOutputStream(f).getChannel();
                     try
                     {
                         // transferTo copies from position 0 for the full channel size, giving a
                         // byte-for-byte copy of the database file.
                         inChannel.transferTo(0, inChannel.size(), outChannel);
                     }
                     catch (IOException e)
                     {
                    	e.printStackTrace();                         
                         return false;
                     }
                     finally
                     {
                         if (inChannel != null)
                             inChannel.close();
                         if (outChannel != null)
                             outChannel.close();
                         
                     }
                     
                 }
                 catch(Exception ex)
                 {
                	 ex.printStackTrace();
                     return false;
                 }

         }   
         return true;
     }
	
	/**
	 * Copies the backup file into the app's database path, but only when no database file exists
	 * yet, so an existing database is never overwritten. It shows a toast on success or on an I/O
	 * failure.
	 */
	private void restore() {
		File db_file = mContext.getDatabasePath(DATABASE_NAME);
        // Restore the database only when it does not exist yet
        if(!db_file.exists())
        {
			File restore_dir = getBackupDir();
			File backup_db_file = new File(restore_dir, db_file.getName());
			
			if (backup_db_file.exists()) {
                //perform restore
				try
				{
					// The databases directory may not exist yet on a fresh install, so its parent
					// path is created before the file.
					File parent = new File(db_file.getParent());
					parent.mkdirs();
					
		            db_file.createNewFile();		            
            		FileChannel inChannel;
    				inChannel = new FileInputStream(backup_db_file).getChannel();
                    FileChannel outChannel = new FileOutputStream(db_file).getChannel();
                    try
                    {
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    }
                    catch (IOException e)
                    {
                    	e.printStackTrace();                         
                        return;
                    }
                    finally
                    {
                        if (inChannel != null)
                            inChannel.close();
                        if (outChannel != null)
                            outChannel.close();
                    }
                    
                    Toast.makeText(mContext, R.string.restore_done, Toast.LENGTH_LONG).show();
				}
				catch (IOException ex)	{
					ex.printStackTrace();
					Toast.makeText(mContext, R.string.restore_fail, Toast.LENGTH_LONG).show();
				}
			}
        }		
	}
	
	/**
	 * The backup directory is <external storage root>/<package name>/backup, shared by backup()
	 * and restore().
	 */
	private File getBackupDir() {
		File backup_dir = new File(Environment.getExternalStorageDirectory(),
	            this.getContext().getPackageName() + "/backup");
		
		return backup_dir;
	}
	
	/*
	 * Lists functions
	 */
    public long createList(String title, String import_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_IMPORT_ID, import_id);

        // insert returns -1 on failure, and observers are only told about rows that were actually
        // added; the id is returned to the caller either way.
        long res = mDb.insert(TABLE_LISTS, null, initialValues);
        if (res != -1) {
        	 mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
        }
        
        return res;
    }	
    
    /**
     * Lists created by hand get an empty import id.
     */
    public long createList(String title) {
    	
    	return createList(title, "");
    }


    /**
     * Deletes a list's items and then its header in one transaction. On any exception the method
     * returns false and the finally block ends the transaction without marking it successful, so
     * neither delete is kept.
     */
    public boolean deleteList(long rowId) {
    	
    	mDb.beginTransaction();
    	
        try {
        	//delete items
        	mDb.delete(TABLE_ITEMS, KEY_LIST_ID + "=?",  new String[] { Long.toString(rowId) });
        	//delete header
        	mDb.delete(TABLE_LISTS, KEY_ROWID + "=?", new String[] { Long.toString(rowId) });
        	// Marked successful before returning, so the finally block's endTransaction commits
        	// both deletes.
        	mDb.setTransactionSuccessful();
        	
            mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
            return true;
        }
        catch (Exception ex) {
        	return false;
        }
        finally {
        	mDb.endTransaction();
        }
        
    }	
	
    public boolean deleteList(ListHeader header) {
    	return deleteList(header.getRowId());
    }	
    
    public Cursor fetchAllLists(String sort_field) {
    	// With no sort field lists are ordered by creation date, and _id breaks ties, so lists
    	// created on the same day keep insertion order.
    	String s = TextUtils.isEmpty(sort_field) ? KEY_CREATED : sort_field;
    	 return mDb.query(TABLE_LISTS, new String[] {KEY_ROWID, KEY_TITLE, KEY_CREATED, KEY_IMPORT_ID, KEY_ALARM},
                 null, null, null, null, s + "," + KEY_ROWID);    	
    }    

    /**
     * The cursor is positioned on its first row, so callers can read columns directly; it is empty
     * if no list has that id.
     */
    public Cursor fetchList(long rowId) throws SQLException {

        Cursor mCursor =

                mDb.query(true, TABLE_LISTS, new String[] {KEY_ROWID,
                		KEY_TITLE, KEY_CREATED, KEY_IMPORT_ID, KEY_ALARM}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }    
    
    /**
     * Matches titles with LIKE, which in SQLite ignores ASCII case, so "Groceries" also finds
     * "groceries".
     */
    public Cursor fetchList(String title) throws SQLException {
        Cursor mCursor =
                mDb.query(true, TABLE_LISTS, new String[] {KEY_ROWID,
                		KEY_TITLE, KEY_CREATED, KEY_IMPORT_ID, KEY_ALARM}, KEY_TITLE + " like ?", new String[] { title },
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Returns only lists whose alarm is non-zero, earliest created first.
     */
    public Cursor fetchAlarmLists() {
    	return mDb.query(TABLE_LISTS, new String[] {KEY_ROWID, KEY_TITLE, KEY_CREATED, KEY_IMPORT_ID, KEY_ALARM},
                KEY_ALARM + "!=0", null, null, null, KEY_CREATED);
    }
    
    /**
     * Reports whether any list carries the given import id; moveToNext on a fresh cursor is true
     * exactly when at least one row matched.
     */
    public boolean isImportedListExist(String import_id) throws SQLException {
    	boolean res = false;
        Cursor mCursor =
                mDb.query(true, TABLE_LISTS, new String[] {KEY_ROWID}, KEY_IMPORT_ID + " like ?", new String[] { import_id },
                        null, null, null, null);
        
        
        if (mCursor != null) {
            res = mCursor.moveToNext();
            mCursor.close();
        }
        return res;
    }    
    
    public long getItemsCount(long list_id) {
    	// UNBOUGHT_ID stands for all lists: count the items not bought yet
    	String filter = (list_id == ListHeader.UNBOUGHT_ID) ? "NOT " + KEY_BOUGHT : "list_id=" + list_id;
    	long res = 0;
    	String query = "select count(*) from " + TABLE_ITEMS + " where " + filter;
    	Cursor mCursor = mDb.rawQuery(query, null);
    	if (mCursor != null) {
            mCursor.moveToFirst();
            res = mCursor.getLong(0);
            mCursor.close();
        }
    	
    	return res;
    }
    
    public long getBoughtItemsCount(long list_id) {
    	long res = 0;
    	
    	// The UNBOUGHT_ID view shows only unbought items, so its bought count is 0 without a
    	// query.
    	if (list_id != ListHeader.UNBOUGHT_ID) {
    	
	    	String query = "select count(*) from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=? and " + KEY_BOUGHT;
	    	Cursor mCursor = mDb.rawQuery(query, new String[] { String.valueOf(list_id)} );
	    	if (mCursor != null) {
	            mCursor.moveToFirst();
	            res = mCursor.getLong(0);
	            mCursor.close();
	        }
    	}
    	
    	return res;
    }
    
    
    /**
     * Sums qtty*price over a list's items, or only over its bought items when bought is true. For
     * example, items of 2 x 1.5 and 1 x 3.0 give 6.0.
     */
    public double getListPrice(long list_id, boolean bought) {
    	double res = 0;
    	
    	String query;
    	
    	Cursor mCursor;
    	// The UNBOUGHT_ID view sums every unbought item across all lists, and asking for its
    	// bought total returns 0 at once.
    	if (list_id == ListHeader.UNBOUGHT_ID) {
    		if (bought)
    			return 0; //after bought there are no more items
    		query = "select sum(qtty*price) from " + TABLE_ITEMS + " where not " + KEY_BOUGHT;
    		mCursor = mDb.rawQuery(query, null);
    	}
    	else {
    	
	    	query = "select sum(qtty*price) from " + TABLE_ITEMS + " where " + KEY_LIST_ID + "=?";
	    	if (bought)
	    		query += " and " + KEY_BOUGHT;
	    	
	    	mCursor = mDb.rawQuery(query, new String[] { String.valueOf(list_id)} );
    	}	    	
    		
    	if (mCursor != null) {
            mCursor.moveToNext();
            res = mCursor.getDouble(0);
            mCursor.close();
        }   
    	
    	return res;
    }
    
    public ListHeader getListHeader(long rowId) throws SQLException {
    	return new ListHeader(this, rowId);
    }    
    

    /**
     * Renames a list and notifies observers of that list's URI only when a row changed.
     */
    public boolean updateList(long rowId, String title) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);

        boolean res = mDb.update(TABLE_LISTS, args, KEY_ROWID + "=" + rowId, null) > 0;
        if (res) {
        	Uri uri = ContentUris.withAppendedId(DataProvider.CONTENT_URI, rowId);
            mContext.getContentResolver().notifyChange(uri, null);
        }        
        
        return res;
    }    
    
    /**
     * Stores the alarm time on the list; fetchAlarmLists treats any non-zero value as a set alarm.
     */
    public boolean setListAlarm(long rowId, long time) {
    	ContentValues values = new ContentValues();
    	
    	values.put(KEY_ALARM, time);
    	
    	boolean res = mDb.update(TABLE_LISTS, values, KEY_ROWID + "=" + rowId, null) > 0;
        if (res) {
        	Uri uri = ContentUris.withAppendedId(DataProvider.CONTENT_URI, rowId);
            mContext.getContentResolver().notifyChange(uri, null);
        }  
        
    	return res;
    }
    
	
	/*
	 * Items functions
	 */
    public long createItem(long list_id, String title) {
        
    	// The title is recorded in the dictionary first, which bumps its usage count and keeps the
    	// category already stored for that title. The new item itself starts with no category,
    	// zero quantity and zero price.
    	addItemToDict(title, 0.0, getDictItemCategory(title).getId());
    	
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LIST_ID, list_id);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_NOTE, "");
        initialValues.put(KEY_QTTY, 0);
        initialValues.put(KEY_BOUGHT, 0);
        initialValues.put(KEY_PRICE, 0.0);

        long id = mDb.insert(TABLE_ITEMS, null, initialValues);
        if (id != -1) {
        	Uri uri = ContentUris.withAppendedId(DataProvider.CONTENT_URI, list_id);
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return id;
    }    
    
    public boolean deleteItem(long rowId) {
    	// Notifies the base URI, because only the item id is known here and not its list.
    	boolean res = (mDb.delete(TABLE_ITEMS, KEY_ROWID + "=" + rowId, null) > 0);
    	if (res) {
            mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
        }
    	return res;
    }
    
    /**
     * The optional where text is ANDed onto the list filter, so deletes never reach other lists.
     * For list 7 and where "bought", the filter becomes list_id=7 and bought.
     */
    public void deleteItems(long list_id, String where) {
    	
    	String w = KEY_LIST_ID + "=" + list_id;
    	if (!TextUtils.isEmpty(where))
    		w += " and " + where;
    	
    	int res = mDb.delete(TABLE_ITEMS, w, null);
    	if (res > 0) {
    		Uri uri = ContentUris.withAppendedId(DataProvider.CONTENT_URI, list_id);
            mContext.getContentResolver().notifyChange(uri, null);
    	}
    }
    
    /**
     * Marks every item in the list as bought or not bought in one update.
     */
    public void setItemsBought(long list_id, boolean bought) {
    	ContentValues values = new ContentValues();
    	values.put(KEY_BOUGHT, bought);
    	
    	int n = mDb.update(TABLE_ITEMS, values, KEY_LIST_ID + "=" + list_id, null);
    	if (n > 0) {
    		Uri uri = ContentUris.withAppendedId(DataProvider.CONTENT_URI, list_id);
            mContext.getContentResolver().notifyChange(uri, null);
    	}
    }
    
    public Cursor fetchListItems(long list_id) {
    	// The UNBOUGHT_ID view pulls unbought items from all lists instead of one list.
    	String filter_items = (list_id == ListHeader.UNBOUGHT_ID) ? "NOT " + KEY_BOUGHT : KEY_LIST_ID + "=" + list_id;
    	
    	//join with the categories table to get the category title
    	StringBuilder sql_builder = new StringBuilder();
    	String item_key = "i";
    	String category_key = "c";
    	// Builds a query that left-joins items to categories. Each row gets a category_title: the
    	// bought_category label for bought items, otherwise the category title, or the no_category
    	// label when the item has none. Rows sort unbought first, then by category order, with a
    	// missing category counted as 10000 so it sorts after categories with smaller order
    	// values, then by title.
    	sql_builder
    		.append("select ").append(item_key).append(".*, ")
    		.append("case when ").append(item_key).append(".").append(KEY_BOUGHT).append(" then '")
    		.append(getContext().getResources().getString(R.string.bought_category)).append("' else COALESCE(")
    		.append(category_key).append(".").append(KEY_TITLE).append(", '")
    		.append(getContext().getResources().getString(R.string.no_category))
    		.append("') end as ").append(KEY_CATEGORY_TITLE)
    		.append(" from ").append(TABLE_ITEMS).append(" ").append(item_key)
    		.append(" left outer join ").append(TABLE_CATEGORIES).append(" ").append(category_key)
    		.append(" on ").append(item_key).append(".").append(KEY_CATEGORY_ID).append("=")
    		.append(category_key).append(".").append(KEY_ROWID)
    		.append(" where ").append(filter_items)
    		.append(" order by ")
    		.append(item_key).append(".").append(KEY_BOUGHT).append(" ")
    		.append(", ")
    		.append("COALESCE(").append(category_key).append(".").append(KEY_ORDER).append(", 10000), ")
    		.append(item_key).append(".").append(KEY_TITLE);
    	    	
    	return mDb.rawQuery(sql_builder.toString(), null);
    }    
    
    public Cursor fetchItem(long rowId) throws SQLException {
    	Cursor cur = mDb.query(true, TABLE_ITEMS, new String[] {KEY_ROWID, KEY_LIST_ID, KEY_TITLE, KEY_NOTE, KEY_QTTY, KEY_BOUGHT, KEY_PRICE, KEY_CATEGORY_ID}, 
						KEY_ROWID + "=" + rowId, null, null, null, null, null);
        
    	if (cur != null) {
            cur.moveToFirst();
        }
        return cur;
    }    
    
    /**
     * Updates every field of an item and keeps the dictionary in step with it. Afterwards it
     * notifies a URI of the form CONTENT_URI/<list_id>/items/<rowId>.
     */
    public boolean updateItem(long rowId, String title, String note, Double qtty, Boolean bought,
    		Double price, long category_id) {
    	
    	// The stored row supplies the list id for the notification URI and the old title to
    	// compare with the new one.
    	Cursor c = fetchItem(rowId); //to determine original title

    	long list_id = 0;
    	if (c != null) {
    		list_id = c.getLong(c.getColumnIndex(KEY_LIST_ID));
    		// A changed title, compared ignoring case, is added to the dictionary as a new use. An
    		// unchanged title only refreshes the price and category of its existing dictionary
    		// entry.
    		if (!c.getString(c.getColumnIndex(KEY_TITLE)).equalsIgnoreCase(title)) {
    			addItemToDict(title, price, category_id);
    		}
    		else {
    			updateDictPrice(title, price);
    			updateDictCategory(title, category_id);
    		}
        	c.close();
        }    	    	    	

        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_NOTE, note);
        args.put(KEY_QTTY, qtty);
        args.put(KEY_BOUGHT, bought);
        args.put(KEY_PRICE, price);
        args.put(KEY_CATEGORY_ID, category_id);

        boolean res = mDb.update(TABLE_ITEMS, args, KEY_ROWID + "=" + rowId, null) > 0;
        if (res) {
        	Uri item_uri = ContentUris.withAppendedId(
        			Uri.withAppendedPath(ContentUris.withAppendedId(DataProvider.CONTENT_URI, list_id), "items"),
        			rowId);
            mContext.getContentResolver().notifyChange(item_uri, null);
        }
        
        
        return res;
    }
    
    /**
     * Moving an item touches two lists, so the base URI is notified instead of one list's URI.
     */
    public boolean moveItem(long rowId, long new_list_id) {
    	ContentValues args = new ContentValues();
        args.put(KEY_LIST_ID, new_list_id);
        
        boolean res = mDb.update(TABLE_ITEMS, args, KEY_ROWID + "=" + rowId, null) > 0;
        if (res) {
        	mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
        }
    	return res;
    }
    
    /**
     * Returns null when no item has that id.
     */
    public ListItem getListItem(long rowId) throws SQLException {
    	ListItem res = null;
    	Cursor cursor = fetchItem(rowId);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		res = new ListItem(this, cursor);
        	}
        	cursor.close();
        }
		return res;
    }    
    
    /**
     * Finds the first item in a list whose title matches with LIKE, ignoring ASCII case, or
     * returns null when none matches.
     */
    public ListItem searchItemInList(long list_rowId, String title) {
    	ListItem res = null;
    	Cursor cursor = mDb.query(true, TABLE_ITEMS, new String[] {KEY_ROWID, KEY_LIST_ID, KEY_TITLE, KEY_NOTE, KEY_QTTY, KEY_BOUGHT, KEY_PRICE, KEY_CATEGORY_ID}, 
				KEY_LIST_ID + "=? and " + KEY_TITLE + " like ?", new String[] {Long.toString(list_rowId), title}, null, null, null, null);
        
        if (cursor != null) {
        	if (cursor.moveToFirst())
        		res = new ListItem(this, cursor);
    		cursor.close();
        }
        
        return res;
    }    
    
    /*
     * Dict functions
     */
    public Cursor fetchDict(String filter_title, String sort) {
    	// By default the most used titles come first, and ties are ordered alphabetically.
    	String sort_by = TextUtils.isEmpty(sort) ? KEY_QTTY + " DESC" + "," + KEY_TITLE : sort;
    	Cursor res;
    	if (TextUtils.isEmpty(filter_title)) {
    		res =  mDb.query(TABLE_DICT, new String[] {KEY_ROWID, KEY_TITLE, KEY_QTTY, KEY_PRICE, KEY_CATEGORY_ID}, null, null, null, null, sort_by);
    	}
    	else {
    		// The filter is lowercased and wrapped in %, so "Mil" matches any title containing
    		// "mil", such as "milk" and "semolina".
    		String sql = "select distinct _id,title,qtty,price,category_id from dict where title like ? order by " + sort_by;
    		res = mDb.rawQuery(sql, new String[] {"%" + filter_title.toLowerCase() + "%"});
    	}
    		
    	return res;
    			        
    }
    
    /**
     * Takes the rows most used titles by qtty, then re-sorts that subset alphabetically.
     */
    public Cursor fetchDictCloud(int rows) {
    	String sql = "select * from (select title,qtty,category_id from dict order by qtty DESC limit ?) order by title";
		
    	return mDb.rawQuery(sql, new String[] { String.valueOf(rows) });    			        
    }
    
    /**
     * Records one use of a title. The title is trimmed and lowercased; if a match exists its qtty
     * goes up by one, for example from 4 to 5, otherwise a new row starts at 1. A zero price
     * leaves the stored price untouched, but the category is always written.
     */
    public boolean addItemToDict(String title, Double price, Long category_id) {
    	
    	if (TextUtils.isEmpty(title))
    		return false;
    	
    	boolean res = false;
    	
    	String filter_title = title.trim().toLowerCase();
    	Cursor mCursor =
                mDb.query(TABLE_DICT, new String[] {KEY_ROWID, KEY_QTTY}, KEY_TITLE + " like ?", new String[] { filter_title },
                        null, null, KEY_TITLE);
        
        if (mCursor == null)
        	return false;
        
        ContentValues values = new ContentValues();
        
        // 0 means no price was given, so an existing price is not overwritten with zero.
        if (price != 0d)
        	values.put(KEY_PRICE, price);
        
        values.put(KEY_CATEGORY_ID, category_id);
        
        if (mCursor.moveToFirst()) {
        	values.put(KEY_QTTY, mCursor.getInt(mCursor.getColumnIndex(KEY_QTTY))+1);
        	res = mDb.update(TABLE_DICT, values, KEY_ROWID + "=" + mCursor.getString(mCursor.getColumnIndex(KEY_ROWID)), null) == 1;
        }
        else {
        	values.put(KEY_TITLE, filter_title);
        	values.put(KEY_QTTY, 1);
            res = mDb.insert(TABLE_DICT, null, values) != -1;
        }        
        mCursor.close();
        
        return res;
    }
    
    
    /**
     * Stores a non-zero price for a title, inserting the title with a usage count of 1 if it is
     * not in the dictionary yet; a zero price changes nothing and returns false.
     */
    public boolean updateDictPrice(String title, Double price) {
    	
    	if (TextUtils.isEmpty(title) || price == 0d)
    		return false;
    	
    	boolean res = false;
    	
    	String filter_title = title.trim().toLowerCase();
    	Cursor mCursor =
                mDb.query(TABLE_DICT, new String[] {KEY_ROWID, KEY_QTTY}, KEY_TITLE + " like ?", new String[] { filter_title },
                        null, null, KEY_TITLE);

        if (mCursor == null)
        	return false;

        ContentValues values = new ContentValues();

        if (price != 0d)
        	values.put(KEY_PRICE, price);

        if (mCursor.moveToFirst()) {
        	res = mDb.update(TABLE_DICT, values, KEY_ROWID + "=" + mCursor.getString(mCursor.getColumnIndex(KEY_ROWID)), null) == 1;
        }
        else {
        	values.put(KEY_TITLE, filter_title);
        	values.put(KEY_QTTY, 1);
            res = mDb.insert(TABLE_DICT, null, values) != -1;
        }
        mCursor.close();

        return res;
    }
    

    //update dict category
	public boolean updateDictCategory(long rowId, long category_id) {
		// Category 0 stands for no category and is stored as NULL, the same form deleteCategory
		// uses.
		ContentValues values = new ContentValues();
		if (category_id == 0) {
			values.putNull(KEY_CATEGORY_ID);
		}
		else {
			values.put(KEY_CATEGORY_ID, category_id);
		}
		int res = mDb.update(TABLE_DICT, values, KEY_ROWID + "=" + rowId, null);
		return res == 1; 
	}
    
    /**
     * Sets or clears the category of a title, inserting the title with a usage count of 1 if it is
     * missing, so the category is remembered for later items.
     */
    public boolean updateDictCategory(String title, long category_id) {
    	
    	if (TextUtils.isEmpty(title))
    		return false;
    	
    	boolean res = false;
    	
    	String filter_title = title.trim().toLowerCase();
    	Cursor mCursor =
                mDb.query(TABLE_DICT, new String[] {KEY_ROWID}, KEY_TITLE + " like ?", new String[] { filter_title },
                        null, null, KEY_TITLE);

        if (mCursor == null)
        	return false;

        ContentValues values = new ContentValues();

        if (category_id == 0) {
        	//clear category
        	values.putNull(KEY_CATEGORY_ID);
        }
        else {
        	//assign category
        	values.put(KEY_CATEGORY_ID, category_id);
        }

        if (mCursor.moveToFirst()) {
        	res = mDb.update(TABLE_DICT, values, KEY_ROWID + "=" + mCursor.getString(mCursor.getColumnIndex(KEY_ROWID)), null) == 1;
        }
        else {
        	values.put(KEY_TITLE, filter_title);
        	values.put(KEY_QTTY, 1);
            res = mDb.insert(TABLE_DICT, null, values) != -1;
        }
        mCursor.close();

        return res;
    }    
    
    
    /**
     * Looks up the stored price of a title, using the trimmed, lowercased form that dictionary
     * rows are saved in. It returns 0 when the title is unknown.
     */
    public double getDictItemPrice(String title) {
    	double res = 0;
    	Cursor mCursor = mDb.query(TABLE_DICT, new String[] {KEY_PRICE}, KEY_TITLE + " = ?", new String[] {title.trim().toLowerCase()}, null, null, null);
    	if (mCursor != null) {
    		if (mCursor.moveToFirst())
    			res = mCursor.getDouble(0);
    		mCursor.close();
    	}
    	return res;
    }
    
    /**
     * Returns the dictionary category of a title, using exact equality on the lowercased title. A
     * NULL category becomes id 0 with an empty name, and an unknown title gives Category(0, "").
     */
    public Category getDictItemCategory(String title) {
    	long res = 0;
    	Cursor mCursor = mDb.query(TABLE_DICT, new String[] {KEY_CATEGORY_ID}, KEY_TITLE + " = ?", new String[] {title.trim().toLowerCase()}, null, null, null);
    	if (mCursor != null) {
    		if (mCursor.moveToFirst()) {
    			if (!mCursor.isNull(0))
    				res = mCursor.getLong(0);
    			mCursor.close();
    			return new Category(res, getCategoryName(res));
    		}
    		mCursor.close();
    	}
    	
    	return new Category(0, "");
    }
    
    public boolean deleteItemFromDict(long rowId) {
    	return (mDb.delete(TABLE_DICT, KEY_ROWID + "=" + rowId, null) > 0);
    }
    
    public boolean deleteItemFromDict(String title) {
    	// Matches the title exactly as given, without trimming or lowercasing.
    	return (mDb.delete(TABLE_DICT, KEY_TITLE + "=?", new String[] {title}) > 0);
    }    
    
    /*
     * Categories
     */
    public Cursor fetchCategories() {
    	 // Categories come back in their user-defined order_key order.
    	 return mDb.query(TABLE_CATEGORIES, new String[] {KEY_ROWID, KEY_TITLE, KEY_ORDER},
                 null, null, null, null, KEY_ORDER);    	
    }   

    public String getCategoryName(long rowId) throws SQLException {
    	String res = "";
    	
    	// Id 0 means no category, so no query is run and an empty name is returned.
    	if (rowId == 0) //no category
    		return res;

        Cursor mCursor =

                mDb.query(true, TABLE_CATEGORIES, new String[] {KEY_TITLE}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
        		res = mCursor.getString(0);	
        	}
        	
            mCursor.close();
        }
        return res;

    }

    /**
     * Sets both title and sort position; the Category overload below changes only the title.
     */
    public boolean updateCategory(long rowId, String title, long order) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_ORDER, order);

        int res = mDb.update(TABLE_CATEGORIES, args, KEY_ROWID + "=" + rowId, null);
        if (res > 0) {
        	mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
        }
        return res > 0;
    }

    public boolean updateCategory(Category category) {
		ContentValues args = new ContentValues();
        args.put(KEY_TITLE, category.getTitle());

        int res = mDb.update(TABLE_CATEGORIES, args, KEY_ROWID + "=" + category.getId(), null);
        
        if (res > 0) {
        	mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
        }        
                
		return res > 0;
	}
    
    
    public long createCategory(String title, long order) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_ORDER, order);

        long res = mDb.insert(TABLE_CATEGORIES, null, initialValues);
        if (res != -1) {
			mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
		}

        return res;
    }        


    /**
     * Clears references to the category in items and dict before deleting it, all in one
     * transaction, so no row is left pointing at a removed id.
     */
    public boolean deleteCategory(long rowId) {
    	
    	//clear category
    	ContentValues values = new ContentValues();
		values.putNull(KEY_CATEGORY_ID);
		//from items and dict
		mDb.beginTransaction();
		mDb.update(TABLE_ITEMS, values, KEY_CATEGORY_ID + "=" + rowId, null);
		mDb.update(TABLE_DICT, values, KEY_CATEGORY_ID + "=" + rowId, null);
		int res = mDb.delete(TABLE_CATEGORIES, KEY_ROWID + "=" + rowId, null);
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		if (res > 0) {
			mContext.getContentResolver().notifyChange(DataProvider.CONTENT_URI, null);
		}
		
        return res > 0;
    }     
    
    
    /**
     * Converts the ordered categories cursor into a list of id and title pairs; the list is empty
     * when no categories exist.
     */
    public List<Category> getCategories() {
    	Cursor cur = fetchCategories();
    	if (cur != null) {
    		List<Category> res = new ArrayList<Category>(cur.getCount());
    		cur.moveToFirst();
    		while (!cur.isAfterLast()) {
    			res.add(new Category(
    					cur.getLong(cur.getColumnIndex(KEY_ROWID)),
    					cur.getString(cur.getColumnIndex(KEY_TITLE))));
    			cur.moveToNext();
    		}
    		if (cur != null)
    			cur.close();
    			
    		return res;
    	}
    	
    	return null;
    }
    
    /**
     * Saves categories in list order, giving positions 1, 2, 3 and so on. Entries with an id above
     * 0 are updated, and the others are inserted and given their new id. Everything runs in one
     * transaction that commits at the end.
     */
    public void saveCategories(List<Category> items) {
    	
    	int i = 1;
    	
    	this.beginTransaction();
    	
    	for(Category c : items) {
    		if (c.getId() > 0)
    			updateCategory(c.getId(), c.getTitle(), i++);
    		else
    			c.setId(createCategory(c.getTitle(), i++));
    	}
    	
    	this.endTransaction();
    }
    
    /**
     * Returns dictionary entries in the given category together with uncategorised ones.
     */
    public Cursor fetchDictItemsByCategory(long category_id) {
    	final String WHERE = "category_id=" + category_id + " or category_id is null";
    	
    	// SQLite sorts NULL below any number, so ordering category_id descending puts the chosen
    	// category's entries before the uncategorised ones, each group sorted by title.
    	return mDb.query(TABLE_DICT, null, WHERE, null, null, null, "category_id DESC,title");
    	
    }
    
    
    public static final String TABLE_LISTS = "lists";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CREATED = "created";
    public static final String KEY_IMPORT_ID = "import_id";
    public static final String KEY_ALARM = "alarm";
    
    public static final String TABLE_ITEMS = "items";
    public static final String KEY_LIST_ID = "list_id";
    public static final String KEY_NOTE = "note";
    public static final String KEY_QTTY = "qtty";
    public static final String KEY_BOUGHT = "bought";
    public static final String KEY_PRICE = "price";

    public static final String KEY_ORDER = "order_key";
    
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_CATEGORY_TITLE = "category_title";

    public static final String TABLE_DICT = "dict";

    private static final String TABLE_CATEGORIES = "categories";    
    
    /**
     * created defaults to CURRENT_DATE, so it holds only the date, which is why fetchAllLists adds
     * _id to break ties.
     */
    private static final String LISTS_CREATE = 
    	String.format("create table %s (%s integer primary key autoincrement, %s text not null, %s text not null default CURRENT_DATE, %s text, %s integer default 0);",
    			TABLE_LISTS, KEY_ROWID, KEY_TITLE, KEY_CREATED, KEY_IMPORT_ID, KEY_ALARM);
    
    private static final String CATEGORIES_CREATE =
    	String.format("create table %s (%s integer primary key autoincrement, %s text not null, %s integer default 0);",
    			TABLE_CATEGORIES, KEY_ROWID, KEY_TITLE, KEY_ORDER);
        	
    
    /**
     * Column order matters: upgradeTable copies old rows with select *, relying on category_id
     * being the last column.
     */
    private static final String ITEMS_CREATE =
    	String.format("create table %s (%s integer primary key autoincrement, %s integer not null, %s text not null, %s text, %s real default 0, %s integer default 0, %s real default 0, %s integer, FOREIGN KEY(%s) REFERENCES %s(%s), FOREIGN KEY(%s) REFERENCES %s(%s));",
    	        TABLE_ITEMS, KEY_ROWID, KEY_LIST_ID, KEY_TITLE, KEY_NOTE, KEY_QTTY, KEY_BOUGHT, KEY_PRICE, KEY_CATEGORY_ID, KEY_LIST_ID, TABLE_LISTS, KEY_ROWID, KEY_CATEGORY_ID, TABLE_CATEGORIES, KEY_ROWID);    	

    private static final String DICT_CREATE =
    	String.format("create table %s (%s integer primary key autoincrement, %s text not null, %s integer default 0, %s real default 0, %s integer, FOREIGN KEY(%s) REFERENCES %s(%s));",
			    	        TABLE_DICT, KEY_ROWID, KEY_TITLE, KEY_QTTY, KEY_PRICE, KEY_CATEGORY_ID, KEY_CATEGORY_ID, TABLE_CATEGORIES, KEY_ROWID);
    
    private static final String INDEX_CREATE = "create index items_title_idx on items (title)";
    
    
    /**
     * Set in the constructor and cleared by close(), which makes the adapter unusable afterwards.
     */
    private Context mContext;
    private DatabaseHelper mDbHelper;
    /**
     * Writable handle obtained in open() and used by every query and update.
     */
    private SQLiteDatabase mDb;
    


}
