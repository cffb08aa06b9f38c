/*
 * Keeps a most-recent-first history of received data as a linked list of items, each with a name,
 * a display mode and the data text. add moves repeated data to the front instead of duplicating it
 * and caps the list at twenty entries. A modified flag records changes until isModified reads and
 * clears it. The whole list, flag included, is written and read through a PersistentSource, so
 * parcels and JSON share one layout.
 */
package com.milerio.datareader.android.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.JSONSource;
import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;

import java.util.LinkedList;
import java.util.ListIterator;

public class DataHistoryTO extends LinkedList<DataHistoryTO.Item> implements Parcelable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values for an item's mode; add stores whatever int it is given.
	 */
	public static final int MODE_PLAIN = 0;
	public static final int MODE_HEXDECIMAL = 1;
	public static final int MODE_ESCAPE = 2;

	public static final Parcelable.Creator<DataHistoryTO> CREATOR = new Parcelable.Creator<DataHistoryTO>() {

		@Override
		public DataHistoryTO createFromParcel( Parcel source ) {
			return createFromPersistentSource( new ParcelSource( source ) );
		}

		@Override
		public DataHistoryTO[] newArray( int size ) {
			return new DataHistoryTO[size];
		}

	};

	private boolean modified = false;

	@Override
	public ListIterator<Item> listIterator() {
		return super.listIterator();
	}

	/**
	 * Reading clears the flag, so a second call returns false until the next change.
	 */
	public boolean isModified() {
		boolean res = this.modified;
		this.modified = false;
		return res;
	}

	public Item add( String name, int mode, String data ) {
		Item item = createItem( name, mode, data );
		// indexOf uses Item.equals, which compares data only, so names are ignored when matching.
		int index = super.indexOf( item );
		// When the data is already first, only the mode is updated and the list counts as
		// unchanged.
		if ( index == 0 ) {
			item = super.get( index );
			item.mode = mode;
		}
		else if ( index > 0 ) {
			item = super.remove( index );
			item.mode = mode;
			super.addFirst( item );
			this.modified = true;
		}
		else {
			super.addFirst( item );
			// Keeps at most 20 items by dropping the oldest.
			if ( super.size() > 20 ) {
				super.removeLast();
			}
			this.modified = true;
			if ( item.name == null || item.name.length() == 0 ) {
				// Default names use the size after insertion: adding to 3 items gives "data #4",
				// and at the cap the name is "data #20".
				item.name = "data #" + super.size();
			}
		}
		return item;
	}

	private Item createItem( String name, int mode, String data ) {
		Item item = new Item();
		item.name = name;
		item.mode = mode;
		item.data = data;
		return item;
	}

	/**
	 * @param in The data source
	 * @return the DataHistoryTO loaded from a JSONSource
	 */
	public static DataHistoryTO createFromJSON( JSONSource in ) {
		return createFromPersistentSource( in );
	}

	/**
	 * @param in The data source
	 * @return the DataHistoryTO loaded from a PersistentSource
	 */
	protected static DataHistoryTO createFromPersistentSource( PersistentSource in ) {
		DataHistoryTO res = new DataHistoryTO();
		int count = in.readInt();
		for ( int index = 0; index < count; index++ ) {
			// Item is an inner class, so it is created through the new instance. Fields are read
			// in the order that write puts them.
			Item item = res.createItem( in.readString(), in.readInt(), in.readString() );
			// Plain LinkedList.add appends, which keeps the stored order and skips the dedupe and
			// cap of add(String, int, String).
			res.add( item );
		}
		res.modified = ( in.readInt() == 1 );
		return res;
	}

	public void write( PersistentSource dest ) {
		ListIterator<Item> lit = super.listIterator();
		// Layout: the count, then name, mode and data for each item in list order, then the
		// modified flag as 1 or 0.
		dest.writeInt( super.size() );
		while ( lit.hasNext() ) {
			Item item = lit.next();
			dest.writeString( item.name );
			dest.writeInt( item.mode );
			dest.writeString( item.data );
		}
		dest.writeInt( ( this.modified ) ? 1 : 0 );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		this.write( new ParcelSource( dest ) );
	}

	public class Item {

		private static final long serialVersionUID = 1L;

		private int mode;
		private String name;
		private String data;

		public String getName() {
			return this.name;
		}

		public int getMode() {
			return this.mode;
		}

		public String getData() {
			return this.data;
		}

		@Override
		public boolean equals( Object obj ) {
			boolean result = false;
			if ( obj != null && obj instanceof Item ) {
				Item item = (Item) obj;
				// Items match on data alone, and data is expected to be non-null.
				result = item.data.equals( this.data );
			}
			return result;
		}
	}
}
