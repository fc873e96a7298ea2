/*
 * Pairs a database id with a title, where id 0 marks a category not yet stored; equality and
 * hashing use both fields.
 */
package com.zenvano.drshopper;

public class Category {
	private long mId;
	private String mTitle;
	
	public Category(long id, String title) {
		mId = id;
		mTitle = title;
	}
	
	public Category (String title) {
		this(0, title);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public long getId() {
		return mId;
	}
	
	/**
	 * The id can be set only while it is still 0, and -1 is ignored; e.g. setId(-1) keeps 0,
	 * setId(5) then sets 5, and a later setId(7) keeps 5.
	 */
	public void setId(long id) {
		if (mId == 0 && id != -1)
			mId = id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (mId ^ (mId >>> 32));
		result = prime * result
				+ ((mTitle == null) ? 0 : mTitle.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Category other = (Category) obj;
		if (mId != other.mId)
			return false;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Adapters display this value, so a list row shows just the title.
		return mTitle;
	}
	
}
