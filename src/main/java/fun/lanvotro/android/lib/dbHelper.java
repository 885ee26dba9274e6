/*
 * Creates kuis.db at version 1 with one table, tb_kuis, keyed by id, with text columns tanggal,
 * mulai, selesai and hadiah.
 */
package fun.lanvotro.android.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the daily quiz schedule, filled by WoloService from Firebase.
 */
public class dbHelper extends SQLiteOpenHelper {

    public dbHelper(Context context) {
        super(context, "kuis.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tb_kuis (id TEXT PRIMARY KEY, tanggal TEXT, mulai TEXT, selesai TEXT, hadiah TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and every stored row before recreating it.
        db.execSQL("DROP TABLE IF EXISTS tb_kuis");
        onCreate(db);
    }
}
