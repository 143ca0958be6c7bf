/*
 * Maps plain objects to SQLite rows by reflection. A subclass's own declared fields of type
 * String, int, long, double, float or boolean become columns of the same name, in a table named
 * after the subclass's simple name, while the row key lives in column _id and in the inherited
 * field id. Most methods take a writable database from the shared helper in MDB.DB, run one
 * statement and close the database before returning. Read methods build each object with the
 * no-argument constructor, set id from _id, then copy every mapped field from its column. Building
 * any record first creates the shared helper if none exists.
 */
package com.DrariRex.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * T is only reached through unchecked casts of new instances of getClass(), so a subclass should
 * name itself, as in X extends MDBRecord<X>, for the returned lists to hold its own type.
 */
public class MDBRecord<T extends MDBRecord>
{
    /**
     * Log tag used by list. It is declared in this class, so it is not among a subclass's declared
     * fields and is never mapped to a column.
     */
    private String TAG = "mdb_record";
    /**
     * Row key, read from column _id. A null or 0 value makes save insert a new row. save and
     * update never write it, since they collect only the subclass's declared fields.
     */
    public Long id;

    /**
     * Lazily creates the shared helper from MDB.instance, so that context must be set before the
     * first record is built. Every later record reuses the same helper.
     */
    public MDBRecord()
    {
        if (MDB.DB == null) {
            MDB.DB = new MDBHelper(MDB.instance);
        }
    }

    /**
     * Writes every mapped field of this object into the row whose _id equals id, and returns id
     * whether or not a row matched. With a null id the clause reads _id = null, which matches no
     * row.
     */
    public Long update()
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        ContentValues values = new ContentValues();
        // getDeclaredFields lists only the runtime subclass's own fields, not inherited ones. A
        // field that reflection cannot read throws; the exception is printed and that field is
        // left out of the values. Fields of any other type are skipped silently.
        for (Field field : getClass().getDeclaredFields()) {
            Class<?> fieldType = field.getType();
            String name = field.getName();

            try {
                if (fieldType == String.class) {
                    values.put(name, (String) field.get(this));
                }

                if (fieldType == int.class) {
                    values.put(name, field.getInt(this));
                }

                if (fieldType == long.class) {
                    values.put(name, field.getLong(this));
                }

                if (fieldType == double.class) {
                    values.put(name, field.getDouble(this));
                }

                if (fieldType == float.class) {
                    values.put(name, field.getFloat(this));
                }

                if (fieldType == boolean.class) {
                    // ContentValues keeps the Boolean, and SQLite stores it as 1 or 0. The read
                    // methods turn only 0 back into false.
                    values.put(name, field.getBoolean(this));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        db.update(getClass().getSimpleName(), values, "_id = " + id, null);
        db.close();
        return id;
    }

    /**
     * Collects the same values as update(), but the rows to change come from a caller's where
     * clause whose ? placeholders are filled from args. For example, update("name = ?", "a") gives
     * every matching row this object's values. The returned id is not changed by the call.
     */
    public Long update(String query, String... args)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (Field field : getClass().getDeclaredFields()) {
            Class<?> fieldType = field.getType();
            String name = field.getName();

            try {
                if (fieldType == String.class) {
                    values.put(name, (String) field.get(this));
                }

                if (fieldType == int.class) {
                    values.put(name, field.getInt(this));
                }

                if (fieldType == long.class) {
                    values.put(name, field.getLong(this));
                }

                if (fieldType == double.class) {
                    values.put(name, field.getDouble(this));
                }

                if (fieldType == float.class) {
                    values.put(name, field.getFloat(this));
                }

                if (fieldType == boolean.class) {
                    values.put(name, field.getBoolean(this));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        db.update(getClass().getSimpleName(), values, query, args);
        db.close();
        return id;
    }

    /**
     * Inserts this object as a new row unless it already has a non-zero id, in which case the call
     * becomes update(). The key that insert returns is stored in id and returned.
     * SQLiteDatabase.insert returns -1 on error, and that -1 is kept in id as well.
     */
    public Long save()
    {
        if (id != null && id != 0) {
            return update();
        }

        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        ContentValues values = new ContentValues();
        for (Field field : getClass().getDeclaredFields()) {
            Class<?> fieldType = field.getType();
            String name = field.getName();

            try {
                if (fieldType == String.class) {
                    values.put(name, (String) field.get(this));
                }

                if (fieldType == int.class) {
                    values.put(name, field.getInt(this));
                }

                if (fieldType == long.class) {
                    values.put(name, field.getLong(this));
                }

                if (fieldType == double.class) {
                    values.put(name, field.getDouble(this));
                }

                if (fieldType == float.class) {
                    values.put(name, field.getFloat(this));
                }

                if (fieldType == boolean.class) {
                    // The boolean is read through get and unboxed here, while the update methods
                    // use getBoolean; both give the same value.
                    values.put(name, (boolean) field.get(this));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        id = db.insert(getClass().getSimpleName(), null, values);
        db.close();
        return id;
    }

    /**
     * Returns every row of the table, sorted descending by the given expression, which is pasted
     * into the SQL as text. For example, listAll("name") runs select * from the table order by
     * name desc.
     */
    public List<T> listAll(String order)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + getClass().getSimpleName() + " order by " + order + " desc", null);

        T dataObj;

        List<T> result = new ArrayList<T>();
        // On an empty result, isAfterLast is already true here, so the loop is skipped and an
        // empty list comes back.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Reset so that a failing constructor leaves null instead of the previous row's
            // object.
            dataObj = null;
            try {
                // Uses the public constructor with no arguments, so a subclass needs one.
                dataObj = (T) getClass().getConstructor().newInstance();
                Field[] fields = getClass().getDeclaredFields();

                // getField finds the public id inherited from this class, which getDeclaredFields
                // would not return for a subclass. The query must therefore include an _id column.
                Field f = getClass().getField("id");
                f.set(dataObj, c.getLong(c.getColumnIndex("_id")));

                for (Field field : fields) {

                    if (field.getType() == String.class) {
                        // A field with no matching column gets index -1, so the read throws and
                        // this row's remaining fields keep their defaults.
                        field.set(dataObj, c.getString(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == int.class) {
                        field.set(dataObj, c.getInt(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == double.class) {
                        field.set(dataObj, c.getDouble(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == float.class) {
                        field.set(dataObj, c.getFloat(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == boolean.class) {
                        if (0 == c.getInt(c.getColumnIndex(field.getName()))) {
                            field.set(dataObj, false);
                        } else {
                            field.set(dataObj, true);
                        }

                    }

                    if (field.getType() == long.class) {
                        field.set(dataObj, c.getLong(c.getColumnIndex(field.getName())));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // The object is added even when an exception was caught, so the list can hold null or
            // partly filled entries.
            result.add(dataObj);
            c.moveToNext();
        }

        c.close();
        db.close();
        return result;
    }

    /**
     * Works like listAll(order) with a where clause between the table name and the sort. args fill
     * only the ? placeholders of query. For example, listAll("age > ?", "name", "18") selects rows
     * with age over 18, sorted by name descending.
     */
    public List<T> listAll(String query, String order, String... args)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + getClass().getSimpleName() + " where " + query + " order by " + order + " desc", args);

        T dataObj;

        List<T> result = new ArrayList<T>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            dataObj = null;
            try {
                dataObj = (T) getClass().getConstructor().newInstance();
                Field[] fields = getClass().getDeclaredFields();

                Field f = getClass().getField("id");
                f.set(dataObj, c.getLong(c.getColumnIndex("_id")));

                for (Field field : fields) {

                    if (field.getType() == String.class) {
                        field.set(dataObj, c.getString(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == int.class) {
                        field.set(dataObj, c.getInt(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == double.class) {
                        field.set(dataObj, c.getDouble(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == float.class) {
                        field.set(dataObj, c.getFloat(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == boolean.class) {
                        if (0 == c.getInt(c.getColumnIndex(field.getName()))) {
                            field.set(dataObj, false);
                        } else {
                            field.set(dataObj, true);
                        }

                    }

                    if (field.getType() == long.class) {
                        field.set(dataObj, c.getLong(c.getColumnIndex(field.getName())));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            result.add(dataObj);
            c.moveToNext();
        }

        c.close();
        db.close();
        return result;
    }

    /**
     * Returns the rows that match the where clause, in no set order, and logs the cursor size and
     * each String column as it reads them.
     */
    public List<T> list(String query, String... args)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + getClass().getSimpleName() + " where " + query, args);
        T dataObj;
        Log.i(TAG, "c=" + c.getCount());
        Log.i(TAG, "c=str=" + c.toString());
        List<T> result = new ArrayList<T>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Log.i(TAG, "while=");
            dataObj = null;
            try {
                dataObj = (T) getClass().getConstructor().newInstance();
                Field[] fields = getClass().getDeclaredFields();

                Field f = getClass().getField("id");
                f.set(dataObj, c.getLong(c.getColumnIndex("_id")));
                Log.i(TAG, "while22=");
                // Unlike the other readers, this chain is exclusive and logs the type of each
                // declared field it cannot map, which shows why a field stayed empty.
                for (Field field : fields) {
                    if (field.getType() == String.class) {
                        Log.i(TAG, "str=" + c.getColumnIndex(field.getName()));
                        Log.i(TAG, "str-string=" + c.getString(c.getColumnIndex(field.getName())));
                        field.set(dataObj, c.getString(c.getColumnIndex(field.getName())));
                    } else if (field.getType() == int.class) {
                        field.set(dataObj, c.getInt(c.getColumnIndex(field.getName())));
                    } else if (field.getType() == double.class) {
                        field.set(dataObj, c.getDouble(c.getColumnIndex(field.getName())));
                    } else if (field.getType() == float.class) {
                        field.set(dataObj, c.getFloat(c.getColumnIndex(field.getName())));
                    } else if (field.getType() == boolean.class) {
                        if (0 == c.getInt(c.getColumnIndex(field.getName()))) {
                            field.set(dataObj, false);
                        } else {
                            field.set(dataObj, true);
                        }
                    } else if (field.getType() == long.class) {
                        field.set(dataObj, c.getLong(c.getColumnIndex(field.getName())));
                    } else {
                        Log.i(TAG, "else=" + field.getType().toString());
                    }

                }

            } catch (Exception e) {
                // Logs the exception as well as printing it. The null or half-built object is
                // still added below.
                Log.i(TAG, "catch_list=" + e);
                e.printStackTrace();
            }
            result.add(dataObj);
            c.moveToNext();
        }

        c.close();
        db.close();
        return result;
    }

    /**
     * Removes the row whose _id equals id, which is passed as a bound argument instead of being
     * pasted into the clause.
     */
    public void delete()
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        db.delete(getClass().getSimpleName(), "_id = ?", new String[]{"" + id});
        db.close();
    }

    /**
     * Deletes the rows that match a caller's where clause, whose ? placeholders are filled from
     * args. A null query deletes every row, as deleteAll does.
     */
    public void delete(String query, String... args)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        db.delete(getClass().getSimpleName(), query, args);
        db.close();
    }

    /**
     * Empties the table. Any error from the delete, such as a missing table, is swallowed.
     */
    public void deleteAll()
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        try {
            db.delete(getClass().getSimpleName(), null, null);
        } catch (Exception e) {
        }
        db.close();
    }

    /**
     * Runs a query on a database the caller has opened and returns the cursor, or null if the
     * query fails. Nothing here closes either one, so the caller must close both.
     */
    public Cursor rawQuery(SQLiteDatabase db, String query)
    {
        Cursor result = null;
        try {
            result = db.rawQuery(query, null);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Runs a complete SQL query as given and maps each row the way listAll does. The result must
     * include _id and a column for each mapped field. The list comes back as a raw List, so
     * callers cast its elements.
     */
    public List makeRawList(String query)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery(query, null);

        T dataObj;

        List<T> result = new ArrayList<T>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            dataObj = null;
            try {
                dataObj = (T) getClass().getConstructor().newInstance();
                Field[] fields = getClass().getDeclaredFields();

                Field f = getClass().getField("id");
                f.set(dataObj, c.getLong(c.getColumnIndex("_id")));

                for (Field field : fields) {

                    if (field.getType() == String.class) {
                        field.set(dataObj, c.getString(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == int.class) {
                        field.set(dataObj, c.getInt(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == double.class) {
                        field.set(dataObj, c.getDouble(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == float.class) {
                        field.set(dataObj, c.getFloat(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == boolean.class) {
                        if (0 == c.getInt(c.getColumnIndex(field.getName()))) {
                            field.set(dataObj, false);
                        } else {
                            field.set(dataObj, true);
                        }

                    }

                    if (field.getType() == long.class) {
                        field.set(dataObj, c.getLong(c.getColumnIndex(field.getName())));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            result.add(dataObj);
            c.moveToNext();
        }

        c.close();
        db.close();
        return result;
    }

    /**
     * Same mapping as makeRawList, but typed as List<T>. The query runs as given, with no table
     * name or clause added.
     */
    public List<T> list_custom(String query)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery(query, null);

        T dataObj;

        List<T> result = new ArrayList<T>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            dataObj = null;
            try {
                dataObj = (T) getClass().getConstructor().newInstance();
                Field[] fields = getClass().getDeclaredFields();

                Field f = getClass().getField("id");
                f.set(dataObj, c.getLong(c.getColumnIndex("_id")));

                for (Field field : fields) {

                    if (field.getType() == String.class) {
                        field.set(dataObj, c.getString(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == int.class) {
                        field.set(dataObj, c.getInt(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == double.class) {
                        field.set(dataObj, c.getDouble(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == float.class) {
                        field.set(dataObj, c.getFloat(c.getColumnIndex(field.getName())));
                    }

                    if (field.getType() == boolean.class) {
                        if (0 == c.getInt(c.getColumnIndex(field.getName()))) {
                            field.set(dataObj, false);
                        } else {
                            field.set(dataObj, true);
                        }

                    }

                    if (field.getType() == long.class) {
                        field.set(dataObj, c.getLong(c.getColumnIndex(field.getName())));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            result.add(dataObj);
            c.moveToNext();
        }

        c.close();
        db.close();
        return result;
    }

    /**
     * Runs one SQL statement that returns no rows, such as create table, ignores any failure, then
     * closes the database.
     */
    public void exec(String query)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

        db.close();
    }

    /**
     * Runs a statement on a database the caller supplies, ignoring failures. It does not open or
     * close any database.
     */
    public void execSqlite(SQLiteDatabase db, String query)
    {

        try {
            db.execSQL(query);
        } catch (Exception e) {
        }

    }

    /**
     * Loads the row whose _id equals the argument, which shadows the id field. Returns null when
     * no row matches, and also null when the constructor fails.
     */
    public T findById(long id)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        // The id is pasted in as a number, so 5 gives where _id = 5.
        String query = "select * from " + getClass().getSimpleName() + " where _id = " + id;
        Cursor c = db.rawQuery(query, null);
        T dataObj = null;
        // This early exit closes the cursor and the database before returning, as the normal path
        // does below.
        if (c.getCount() == 0) {
            c.close();
            db.close();
            return null;
        }
        c.moveToFirst();
        try {
            dataObj = (T) getClass().getConstructor().newInstance();
            Field[] fields = getClass().getDeclaredFields();

            Field f = getClass().getField("id");
            f.set(dataObj, c.getLong(c.getColumnIndex("_id")));

            for (Field field : fields) {

                if (field.getType() == String.class) {
                    field.set(dataObj, c.getString(c.getColumnIndex(field.getName())));
                }

                if (field.getType() == int.class) {
                    field.set(dataObj, c.getInt(c.getColumnIndex(field.getName())));
                }

                if (field.getType() == double.class) {
                    field.set(dataObj, c.getDouble(c.getColumnIndex(field.getName())));
                }

                if (field.getType() == float.class) {
                    field.set(dataObj, c.getFloat(c.getColumnIndex(field.getName())));
                }

                if (field.getType() == boolean.class) {
                    if (0 == c.getInt(c.getColumnIndex(field.getName()))) {
                        field.set(dataObj, false);
                    } else {
                        field.set(dataObj, true);
                    }

                }

                if (field.getType() == long.class) {
                    field.set(dataObj, c.getLong(c.getColumnIndex(field.getName())));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        c.close();
        db.close();
        return dataObj;
    }

    /**
     * Counts rows by fetching the whole table and taking the cursor's row count, whereas
     * count_test lets SQLite do the counting.
     */
    public long count()
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + getClass().getSimpleName(), null);

        // read the count while the database is still open
        long result;
        result = c.getCount();

        c.close();
        db.close();
        return result;
    }

    /**
     * Uses count(*), so no table rows are fetched, and an empty table gives 0.
     */
    public long count_test()
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery("select count(*) from " + getClass().getSimpleName(), null);

        // the single row holds the count
        long result;
        c.moveToFirst();
        result = c.getLong(0);

        c.close();
        db.close();
        return result;
    }

    /**
     * Counts the rows that match a where clause, with args filling its ? placeholders, as in
     * count("done = ?", "1").
     */
    public long count(String query, String... args)
    {
        SQLiteDatabase db = MDB.DB.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + getClass().getSimpleName() + " where " + query, args);

        // read the count while the database is still open
        long result;
        result = c.getCount();

        c.close();
        db.close();
        return result;
    }
}
