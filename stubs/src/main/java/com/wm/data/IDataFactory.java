/*
 * Stand-in for the integration server's com.wm.data.IDataFactory, which no registry serves. It
 * makes the ordered key/value documents that stand in for the server's own.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IDataFactory {

	/**
	 * @return a new, empty document.
	 */
	public static IData create() {
		return new Document();
	}

	/**
	 * The entries of a document, in order; keys may repeat.
	 */
	private static class Document implements IData {
		private final List<String> keys = new ArrayList<String>();
		private final List<Object> values = new ArrayList<Object>();

		@Override
		public IDataCursor getCursor() {
			return new Cursor(this);
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder("{");
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					text.append(", ");
				}
				Object value = values.get(i);
				text.append(keys.get(i)).append('=');
				text.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
			}
			return text.append('}').toString();
		}
	}

	/**
	 * A position in a document; -1 is before the first entry.
	 */
	private static class Cursor implements IDataCursor {
		private Document doc;
		private int index = -1;

		Cursor(Document doc) {
			this.doc = doc;
		}

		private boolean onEntry() {
			return doc != null && index >= 0 && index < doc.keys.size();
		}

		@Override
		public boolean next() {
			if (doc == null || index + 1 >= doc.keys.size()) {
				return false;
			}
			index++;
			return true;
		}

		@Override
		public void insertAfter(String key, Object value) {
			index++;
			doc.keys.add(index, key);
			doc.values.add(index, value);
		}

		@Override
		public String getKey() {
			return onEntry() ? doc.keys.get(index) : null;
		}

		@Override
		public Object getValue() {
			return onEntry() ? doc.values.get(index) : null;
		}

		@Override
		public void setValue(Object value) {
			if (onEntry()) {
				doc.values.set(index, value);
			}
		}

		@Override
		public void destroy() {
			doc = null;
		}
	}
}
