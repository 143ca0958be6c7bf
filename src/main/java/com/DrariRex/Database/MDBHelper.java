/*
 * Opens the app's SQLite file at schema version 3 for the record classes in this package. Creating
 * the file defines no tables, and an upgrade only logs the old and new version numbers.
 */
package com.DrariRex.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

@SuppressWarnings("unused")
public class MDBHelper extends SQLiteOpenHelper
{
    public static final String database_name = "DrariRex.db";

    MDBHelper(Context context)
    {
        // The null cursor factory makes queries use the default cursor type.
        super(context, database_name, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i("onUpgrade","old and new versions: " + String.valueOf(oldVersion) + " " + String.valueOf(newVersion));
    }
}
