package com.milerio.commons.util;

import java.util.NoSuchElementException;

/**
 * Closeable enumeration over the elements of an array or over a single value.
 *
 */
public class EnumerationArray<T> implements EnumerationCloseable<T>
{
	private T[] arr;
	
	private int index;
	/**
	 * Element fetched by hasMoreElements and not yet returned; null means none is pending. A null
	 * value or array entry therefore ends the enumeration.
	 */
	private T current;
	
	
	public EnumerationArray(T[] arr)
	{
		this.arr = arr;
		// Starts before the first slot so that the first increment reaches index 0.
		this.index = -1;
		this.current = null;
	}

	public EnumerationArray(T value)
	{
		this.arr = null;
		this.index = 0;
		this.current = value;
	}

	/**
	 * Check if more elements are in the collection.
	 * 
	 * @return true if there are more elements
	 */
	@Override
	public boolean hasMoreElements() 
	{
		boolean hasElement = true;
		if (current==null)
		{
			if (arr!=null)
				if (++index < arr.length)
					current = arr[index];
			if (current==null)
				hasElement = false;
		}
		return hasElement;
	}


	/**
	 * Return the next element if available.
	 * 
	 * @return the next object in the collection
	 * @throws NoSuchElementException if the collection contains no elements
	 */
	@Override
	public T nextElement()  throws NoSuchElementException
	{
		// Only an element fetched by hasMoreElements is returned, so each call must follow
		// hasMoreElements. Otherwise an array enumeration throws even with elements left.
		if (current==null)
			throw new NoSuchElementException();
		T res = current;
		current = null;
		return res;
	}

	
	/**
	 * Close the iteration; this method could be closed earlier then the end of the iteration
	 */
	@Override
	public void close()
	{
		// An element already fetched is still returned after close.
		this.arr = null;
	}
}
