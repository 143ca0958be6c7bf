package com.DrariRex.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Holds the shared database helper and creates a table for each registered model, as MDBRecord
 * maps it: _id plus one column per declared String, int, long, double, float or boolean field.
 */
public class MDB {

    public static MDBHelper DB;
    public static Context instance;

    public static void init(Context context, Class... models) {
        instance = context;
        DB = new MDBHelper(context);
        SQLiteDatabase db = DB.getWritableDatabase();
        for (Class model : models) {
            StringBuilder columns = new StringBuilder("_id integer primary key autoincrement");
            for (Field field : model.getDeclaredFields()) {
                Class<?> type = field.getType();
                if (type == String.class)
                    columns.append(", \"").append(field.getName()).append("\" text");
                else if (type == int.class || type == long.class || type == boolean.class)
                    columns.append(", \"").append(field.getName()).append("\" integer");
                else if (type == double.class || type == float.class)
                    columns.append(", \"").append(field.getName()).append("\" real");
            }
            db.execSQL("create table if not exists " + model.getSimpleName() + " (" + columns + ")");
        }
        db.close();
    }
}
