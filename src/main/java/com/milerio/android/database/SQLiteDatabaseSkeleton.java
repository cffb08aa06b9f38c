/*
 * Opens one writable SQLite database when constructed, named database.db unless another name is
 * given, and gives each createConnection caller a new SQLiteConnection over that same handle.
 * Subclasses supply the SQLiteOpenHelper create and upgrade callbacks.
 */
package com.milerio.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milerio.commons.database.IConnection;
import com.milerio.commons.database.IDatabase;

public abstract  class SQLiteDatabaseSkeleton extends SQLiteOpenHelper implements IDatabase {
	private SQLiteDatabase db;
	
	public SQLiteDatabaseSkeleton(Context context, int version) {
		this(context, "database.db", version);
	}
	
	public SQLiteDatabaseSkeleton(Context context, String name, int version) {
		super(context, name, null, version);
		
		// Opens the database for reading and writing
		this.db = super.getWritableDatabase();
	}
	
	@Override
	public IConnection createConnection() {
		return new SQLiteConnection(this.db);
	}
}
