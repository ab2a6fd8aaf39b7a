/*
 * Stand-in for the integration server's com.wm.data.IDataCursor, which no registry serves: a
 * position in an IData's list of entries.
 */
package com.wm.data;

public interface IDataCursor {

	/**
	 * Moves to the next entry.
	 * 
	 * @return true if there was one.
	 */
	public boolean next();

	/**
	 * Puts a new entry right after the cursor's entry (first, for a new cursor) and moves onto it.
	 */
	public void insertAfter(String key, Object value);

	/**
	 * @return the key of the entry under the cursor, or null where there is none.
	 */
	public String getKey();

	/**
	 * @return the value of the entry under the cursor, or null where there is none.
	 */
	public Object getValue();

	/**
	 * Replaces the value of the entry under the cursor; does nothing where there is none.
	 */
	public void setValue(Object value);

	/**
	 * Ends the cursor.
	 */
	public void destroy();
}
