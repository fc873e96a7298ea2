/*
 * Mirrors one row of list items: it is loaded from a cursor or by item id, or created as a new row
 * from a list id and a title. Setters change only memory; save writes every field back in one
 * update call. A photo for the item is kept as a JPEG on external storage named after the title,
 * so the photo follows the title rather than the row id.
 */
package com.zenvano.drshopper;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ListItem {
	private long rowId;
	private long listId;
	private String title;
	private String note;
	private Double qtty;
	private Double price;
	private Boolean bought;
	private ListsDbAdapter mDbAdapter;
	private long categoryId;
	private String categoryName;
	
	public ListItem(ListsDbAdapter dbAdapter, Cursor item){
		mDbAdapter = dbAdapter;
		setupFields(item);
	}
	
	public ListItem(ListsDbAdapter dbAdapter, long itemId){
		mDbAdapter = dbAdapter;
		final Cursor cursor = dbAdapter.fetchItem(itemId);
		setupFields(cursor);
		cursor.close();
	}
	
	public ListItem(ListsDbAdapter dbAdapter, long listId, String title){
		mDbAdapter = dbAdapter;
		this.listId = listId;
		this.title = title;
		this.bought = false;
		this.qtty = 0.0;
		this.price = mDbAdapter.getDictItemPrice(title);
		// The row is inserted at construction, with the price taken from the dictionary for this
		// title; the category id stays 0 and the category name is unset until setCategoryId is
		// called.
		this.rowId = mDbAdapter.createItem(listId, title);
	}

	private void setupFields(final Cursor cur){
		rowId = cur.getLong(cur.getColumnIndex("_id"));
		listId = cur.getLong(cur.getColumnIndex("list_id"));
		title = cur.getString(cur.getColumnIndex("title"));
		note =  cur.getString(cur.getColumnIndex("note"));
		qtty = cur.getDouble(cur.getColumnIndex("qtty"));
		// Bought is stored as an integer, and any non-zero value means true.
		bought = cur.getInt(cur.getColumnIndex("bought")) != 0;
		price = cur.getDouble(cur.getColumnIndex("price"));
		categoryId = cur.getLong(cur.getColumnIndex("category_id"));
		setCategoryName();
	}
	
	public boolean save(){
		return (mDbAdapter.updateItem(rowId, title, note, qtty, bought, price, categoryId));
	}
	
	public boolean delete(){
		return (mDbAdapter.deleteItem(rowId));
	}

    /**
     * Cached once for the process and shared by all instances, built from the package name of the
     * first adapter context that asks for it.
     */
    private static String DIR_PATH = null;
	private String getDirPath(){
		if (DIR_PATH == null) { 
			File dir = new File(Environment.getExternalStorageDirectory(),
	                mDbAdapter.getContext().getPackageName() + "/photos");
			ListItem.DIR_PATH = dir.getAbsolutePath();
		}
		return DIR_PATH;
	}
	
	private void setCategoryName() {
		this.categoryName = mDbAdapter.getCategoryName(categoryId);
	}
	
	public long getListId() {
		return listId;
	}
	public void setListId(long listId) {
		this.listId = listId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getNote() {
		// A null note is returned as an empty string, so callers need no null check.
		return note==null ? "" : note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public Double getQtty() {
		return qtty;
	}
	public void setQtty(Double qtty) {
		this.qtty = qtty;
	}
	public Boolean getBought() {
		return bought;
	}
	public void setBought(Boolean bought) {
		this.bought = bought;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public long getRowId() {
		return rowId;
	}
	
	public Bitmap getPhoto(){
		Bitmap bm = null;
		File imageFile = new File(getDirPath()+"/"+getTitle() + ".jpg");
		if (imageFile.exists()) {
			// Returns null when no file exists for the current title, or when the file can't be
			// decoded.
			bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());	
		} 
		return bm;
	}
	
	public void setPhoto(Bitmap bm){
		File dir = new File(getDirPath());
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e(mDbAdapter.getContext().getPackageName(),
						"Error creating the dir "+dir.getAbsolutePath());
				return;
			}
		}
		try {
	        FileOutputStream fos = new FileOutputStream(dir+"/"+getTitle() + ".jpg");
	        BufferedOutputStream bos = new BufferedOutputStream(fos);
	        try {
	        	// Saved at JPEG quality 75. An existing file with the same title is overwritten,
	        	// and I/O errors are only printed.
	        	bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
	        	bos.flush();
	        } finally {
	        	bos.close();
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
		// Changing the category refreshes the cached name with a database lookup.
		setCategoryName();
	}

	public String getCategoryName() {
		return categoryName;
	}

}
