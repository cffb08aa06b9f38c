package com.milerio.commons.database;

import com.milerio.commons.util.EnumerationCloseable;

import java.util.NoSuchElementException;

/**
 * Database cursor implementor on top of {@link EnumerationCloseable}<T> 
 *
 * @param <T> Entity type
 */
public class EnumerationCursor<T> implements EnumerationCloseable<T> {

	/**
	 * Builds one entity from the cursor's current row.
	 */
	public interface Factory<T> {
		public T createInstance(ICursor cursor) throws Exception;
	}
	
	private ICursor cursor;
	/**
	 * Holds one prefetched entity, so repeated hasMoreElements() calls do not advance the cursor.
	 */
	private T current;
	private Throwable cause;
	private Factory<T> factory;
	
	/**
	 * Creates an enumeration of records represented by T entities
	 * @param cursor Database cursor to enumerate
	 * @param factory Instance factory per entity
	 */
	public EnumerationCursor(ICursor cursor, Factory<T> factory) {
		this.cursor = cursor;
		this.factory = factory;
		this.current = null;
	}
	
	/**
	 * Returns current cursor
	 * @return ICursor object
	 */
	public ICursor getCursor() {
		return cursor;
	}
	
	/**
	 * Returns an entity for current cursor record
	 * @return Entity representing current record
	 * @throws Exception If the entity cannot be created
	 */
	public T getElement() throws Exception {
		return factory.createInstance(cursor);
	}

	public boolean hasMoreElements() {
		try {
			// The cursor advances only when nothing is prefetched.
			if (current == null && cursor.next()) {
				current = getElement();
			}
		}
		catch(Throwable ex) {
			// Report more elements so that nextElement() throws with the cause
			cause = ex;
			return true;
		}
		return current != null;
	}

	public T nextElement() throws NoSuchElementException {
		// Once a cause is recorded, every later call throws; the enumeration does not recover.
		if (cause != null || !hasMoreElements()) {
			NoSuchElementException nseex = new NoSuchElementException("Error while acquiring current element");
			nseex.initCause(cause);
			throw nseex;
		}
		T res = current;
		// Cleared so the next hasMoreElements() moves to the next row.
		current = null;
		return res;
	}

	public void close() {
		try {
			// Only the cursor is closed; close errors are printed, not thrown.
			cursor.close();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
}
