/*
 * Opens the SQLite file compass.db at version 1 through SQLiteOpenHelper. On first open it creates
 * the compass table with an integer key and two integer columns, whose names are taken from
 * SensorCompass.STYLE and SensorCompass.BACKGROUND.
 */
package com.zaldato.ALICECompass;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "compass" table, whose one row keeps the chosen dial style and background.
 */
public class SensorCompassDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "compass.db";
	private static final int DATABASE_VERSION = 1;

	public SensorCompassDatabase(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names come from SensorCompass's constants, so renaming those constants also
		// renames the table's columns.
		db.execSQL("CREATE TABLE compass (_id INTEGER PRIMARY KEY, "
				+ SensorCompass.STYLE + " INTEGER, " + SensorCompass.BACKGROUND + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
