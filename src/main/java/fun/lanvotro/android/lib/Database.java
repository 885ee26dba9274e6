/*
 * Wraps one writable SQLite database obtained from dbHelper. Open() must run first, because every
 * other method uses db, which stays null until then. set() updates or inserts based on a where
 * clause, insert() adds a row, and getKuis() and clearKuis() read and empty tb_kuis. Every value
 * is stored as its toString() text, so a null value throws.
 */
package fun.lanvotro.android.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fun.lanvotro.android.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Database {
    private SQLiteDatabase db;
    private dbHelper helper;

    public Database(Context ctx) {
        helper = new dbHelper(ctx);
    }

    public Database Open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void clearKuis() {
        db.execSQL("DELETE FROM tb_kuis");
    }

    public boolean set(String table, HashMap<String,Object> value, String where, String[] args) {
        ContentValues values = new ContentValues();
        for(Map.Entry<String,Object> val : value.entrySet()) {
            values.put(val.getKey(), val.getValue().toString());
        }

        // Counts matching rows first, updating every match if any exist and inserting otherwise;
        // for example, "id=?" with {"5"} updates row 5 or adds a new row holding only the columns
        // in value.
        Cursor cursor  = db.query(table, null, where, args, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if(count > 0) {
            // True when at least one row changed, or when insert returned a row id above zero,
            // since it gives -1 on failure.
            if(db.update(table, values, where, args) > 0) return true;
        } else {
            if(db.insert(table, null, values) > 0) return true;
        }
        return false;
    }

    public boolean insert(String table, HashMap<String,Object> value) {
        ContentValues values = new ContentValues();
        for(Map.Entry<String,Object> val : value.entrySet()) {
            values.put(val.getKey(), val.getValue().toString());
        }
        return (db.insert(table, null, values) > 0);
    }

    public ArrayList<HashMap<String, Object>> getKuis(String tgl) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map;
        // Only rows whose tanggal equals tgl, ordered by mulai ascending; with no match, an empty
        // list is returned.
        Cursor cursor = db.query("tb_kuis", null, "tanggal=?", new String[] { tgl },null,null, "mulai ASC");
        if(cursor.getCount() > 0) {
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                map = new HashMap<String, Object>();
                for(String colname : cursor.getColumnNames()) {
                    map.put(colname, AppConfig.NullString(cursor.getString(cursor.getColumnIndex(colname))));
                }
                result.add(map);
            }
        }
        cursor.close();
        return result;
    }
}
