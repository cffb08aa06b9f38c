package com.milerio.commons.util;

import java.util.Enumeration;

/**
 * Interface to define enumerations (lists) that can be closed.
 * 
 *
 * @param <E> object's type in the collection
 */
public interface EnumerationCloseable<E> extends Enumeration<E>
{

	/**
	 * Close the iteration; this method could be closed earlier then the end of the iteration
	 */
	public void close();

}
