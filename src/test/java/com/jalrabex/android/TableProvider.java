/*
 * Content provider for tests, backed by an in-memory SQLite database that holds a single table t.
 * A test declares the columns with table and adds rows with row. Every query runs against t
 * whatever its URI, and writes through the provider throw.
 */
package com.jalrabex.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Android's part for the contacts and call log: a provider that answers every query from one
 * SQLite table, so the app's projections, selections and sort orders run for real.
 */
public class TableProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path creates an in-memory database, which lives as long as this provider.
		db = SQLiteDatabase.create(null);
		return true;
	}

	public TableProvider table(String columns) {
		// columns holds SQL column definitions, such as "_id INTEGER, name TEXT"; call this once
		// per provider, since a second CREATE fails on the existing t.
		db.execSQL("CREATE TABLE t (" + columns + ")");
		return this;
	}

	public TableProvider row(Object... values) {
		// Binds one placeholder per value, in column order: three values give "?,?,?", and at
		// least one value is needed.
		db.execSQL("INSERT INTO t VALUES (" + "?,".repeat(values.length - 1) + "?)", values);
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI is ignored; projection, selection, arguments and sort order all run against t.
		return db.query("t", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
