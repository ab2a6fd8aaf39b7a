/*
 * Stand-in for the integration server's com.wm.data.IData, which no registry serves: an ordered
 * list of key/value entries (keys may repeat), read and written through a cursor.
 */
package com.wm.data;

public interface IData {

	/**
	 * Returns a new cursor that sits before the first entry.
	 */
	public IDataCursor getCursor();
}
