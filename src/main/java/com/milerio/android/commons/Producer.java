/*
 * A queue in which get blocks while it is empty and returns items in the order put added them. A
 * status value, changed only inside the synchronized changeStatus, decides whether a reader waits
 * or is woken. After dispose the status can no longer change, so get returns null and put returns
 * false.
 */
package com.milerio.android.commons;

import java.util.Vector;

public class Producer<T>
{
	// **********************************************************************************************
	private static final int STATUS_EMPTY = 1;
	private static final int STATUS_WITH_DATA = 2;
	private static final int STATUS_DESTROYED = 3;

	// **********************************************************************************************
	private int status;
	/**
	 * A Vector, so adding and removing items are synchronized even outside changeStatus.
	 */
	private Vector<T> list = new Vector<T>();

	// **********************************************************************************************
	public void dispose() { changeStatus(STATUS_DESTROYED); }

	private synchronized boolean changeStatus(int iStatus)
	{
		// Destroyed is final: no later change is accepted and callers see false.
		if(status==STATUS_DESTROYED) return false; 
		if(status==iStatus) return true;
		status = iStatus;
		switch(status)
		{
		// Waits only if the list is still empty once the lock is held; an interrupt sets the flag
		// again and returns false, so get returns null.
		case STATUS_EMPTY: if(list.isEmpty()) try { wait(); } catch(InterruptedException ie) { ie.printStackTrace(); Thread.currentThread().interrupt(); return false; } break;
		// Wakes any reader blocked in wait so that it checks the list again.
		case STATUS_WITH_DATA: notifyAll(); break;
		case STATUS_DESTROYED: notifyAll(); break;
		}
		return true;
	}

	public int size() { return list.size(); }

	public void clear() { list.clear(); }
	
	public T get()
	{
		T data = null;
		// A null result means the queue was disposed or the wait was interrupted, not that a
		// stored item was null.
		while(list.size()==0)
		{
			if(!changeStatus(STATUS_EMPTY)) return null;
			if(status==STATUS_DESTROYED) return null;
		}
		data = list.get(0);
		list.remove(0);
		return data;
	}

	public boolean put(T data) throws IllegalArgumentException
	{
		// Nulls are refused because get uses null to signal that no more data will come.
		if(data==null) throw new IllegalArgumentException();
		list.add(data);
		return changeStatus(STATUS_WITH_DATA);
	}
}
