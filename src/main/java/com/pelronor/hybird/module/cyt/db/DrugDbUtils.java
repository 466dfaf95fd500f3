/*
 * Keeps a local SQLite copy of the kf01 drug table and offers batch delete, batch insert and
 * sorted searches over it. deleteKf01List removes rows by ake005. Before each delete it copies the
 * row's stored hotstore into the passed Kf01. Inserting the same objects afterwards with
 * insertKf01List, whose Kf01.toValues writes hotstore, therefore carries that value into the new
 * rows. The two write methods open and close their own database inside one transaction. The three
 * query methods instead use a database the caller supplies and return an open Cursor sorted by
 * QUERY_ORDER.
 */
package com.pelronor.hybird.module.cyt.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelronor.hybird.module.cyt.Constants;
import com.pelronor.hybird.module.cyt.Utils;
import com.pelronor.hybird.module.cyt.dto.Kf01;

import java.util.List;

/**
 * 药品数据库表kf01的增删查操作
 */
public class DrugDbUtils extends SQLiteOpenHelper {
    final private static String TAG = "DrugDbUtils";
    /**
     * Sort clause shared by all three query methods: higher hotstore first, then aka020 ascending.
     * Rows (3,"B"), (1,"A"), (3,"A") as (hotstore, aka020) come back as (3,"A"), (3,"B"), (1,"A").
     */
    private static final String QUERY_ORDER = "hotstore desc, aka020";

    public DrugDbUtils(Context context) {
        // Name and version come from Constants; raising the version makes SQLiteOpenHelper call
        // onUpgrade the next time an existing database is opened.
        super(context, Constants.DRUG_DATABASE_NAME, null, Constants.DRUG_DATABASE_VERSION);
        Log.d(TAG, "DrugDbUtils: 药品数据库操作类初始化");
    }

    @Override public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate: 药品数据库开始创建");
        // _id integer primary key aliases SQLite's rowid, so a row inserted without _id gets the
        // next id automatically. The four not null columns bke001, ake001, akb020 and ake005 must
        // all be set for an insert to succeed.
        db.execSQL("create table if not exists kf01 ("
                + "_id integer primary key, "
                + "hotstore integer, "
                + "aaz231 numeric (20), "
                + "baz039 numeric (16), "
                + "bke001 varchar (3) not null, "
                + "ake001 varchar (20) not null, "
                + "aaz107 numeric (20), "
                + "akb020 varchar (10) not null, "
                + "ake005 varchar (20) not null, "
                + "ake006 varchar (100), "
                + "bke002 varchar (1), "
                + "ake003 varchar (1), "
                + "aka063 varchar (2), "
                + "aka065 varchar (3), "
                + "ake004 varchar (1), "
                + "aka036 varchar (3), "
                + "aka064 varchar (1), "
                + "aka020 varchar (20), "
                + "aka021 varchar (20), "
                + "bke009 varchar (20), "
                + "aka061 varchar (100), "
                + "bke008 varchar (100), "
                + "aka062 varchar (100), "
                + "aka074 varchar (50), "
                + "bke019 varchar (50), "
                + "bke021 varchar (20), "
                + "bke020 varchar (50), "
                + "aka070 varchar (50), "
                + "bke007 varchar (100), "
                + "aka067 varchar (20), "
                + "bke006 varchar (30), "
                + "bke010 numeric (10, 2), "
                + "bke011 varchar (50), "
                + "bke012 varchar (50), "
                + "bke003 varchar (10), "
                + "aae030 numeric (8), "
                + "aae031 numeric (8), "
                + "aka022 varchar (1), "
                + "aja006 varchar (1), "
                + "ala011 varchar (1), "
                + "ama011 varchar (1), "
                + "bke013 numeric (16, 5), "
                + "bke014 numeric (16, 5), "
                + "aae035 timestamp, "
                + "aaa027 varchar (6), "
                + "aae013 varchar (100), "
                + "ake002 varchar (100), "
                + "aae100 varchar (1), "
                + "bke116 varchar (20) "
                + ")");
        // The index on ake005 serves the equality lookups made by queryHotstore and by the delete
        // in deleteKf01List.
        db.execSQL("create index kf01_ake005 on kf01 (ake005)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a database at version 1 gets the index here; an upgrade from any other old version
        // runs no statement, and onCreate already builds the index for new databases.
        if(oldVersion == 1)
            db.execSQL("create index kf01_ake005 on kf01 (ake005)");
    }

    public void deleteKf01List(List<Kf01> list) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // All deletes for the list run in one transaction. If any step throws, endTransaction
            // runs without setTransactionSuccessful and the whole batch is rolled back. An empty
            // list just commits an empty transaction.
            db.beginTransaction();
            try {
                // The hotstore read must come before the delete of the same row; afterwards the
                // lookup would find nothing and fall back to 1. The delete removes every row with
                // that ake005, not just one. A null ake005 keeps hotstore 1 and is matched as an
                // empty string.
                for(Kf01 kf : list) {
                    // 删除前先记录这条数据的hotstore状态
                    kf.setHotstore(queryHotstore(db, kf.getAke005()));
                    // 将这条数据删除
                    db.delete("kf01", "ake005 = ?", new String[] { Utils.ifNull(kf.getAke005(), "") });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            if(db != null) {
                // Runs after endTransaction has finished, also when the loop threw, so the
                // database is closed on both paths.
                db.close();
            }
        }
    }

    /**
     * 查询药品的hotstore值，ake005为空或查不到记录时返回1
     */
    private int queryHotstore(SQLiteDatabase db, String ake005) {
        // A null key skips the query and gives the default 1.
        if(ake005 == null)
            return 1;

        Cursor cursor = null;
        try {
            // The limit "1" reads at most one row. If several rows share an ake005, the value
            // comes from whichever row SQLite returns first, because no order is given.
            cursor = db.query("kf01",
                    new String[] { "hotstore" },
                    "ake005 = ?", new String[] { ake005 },
                    null, null, null, "1");
            if(cursor.moveToNext())
                return cursor.getInt(0);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        // Reached when no row matches, so a drug never stored gets 1, the same value Kf01.hotstore
        // starts with.
        return 1;
    }

    public void insertKf01List(List<Kf01> list) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            try {
                for(Kf01 kf : list) {
                    // toValues leaves out _id, so each row gets a fresh id. SQLiteDatabase.insert
                    // reports a failed row, such as one with a null ake005, by returning -1 rather
                    // than throwing. That row is then missing while the rest of the batch still
                    // commits.
                    db.insert("kf01", null, kf.toValues());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * 查询所有数据
     * SELECT * FROM kf01 ORDER BY hotstore DESC, aka020;
     */
    public Cursor queryAll(SQLiteDatabase db) {
        // The caller owns both the passed database and the returned Cursor and has to close the
        // cursor. The null column list selects every kf01 column.
        return db.query("kf01", null, null, null, null, null, QUERY_ORDER);
    }

    /**
     * 按药品名称模糊查询
     * SELECT * FROM kf01 WHERE aka061 LIKE '%con%' ORDER BY hotstore DESC, aka020;
     */
    public Cursor queryWithName(SQLiteDatabase db, String key) {
        // key is bound as a parameter, and SQLite concatenates the % signs around it, so "阿莫"
        // becomes the pattern "%阿莫%". A % or _ inside the key still acts as a wildcard.
        return db.query("kf01", null,
                "aka061 like '%' || ? || '%'", new String[] { key },
                null, null, QUERY_ORDER);
    }

    /**
     * 按拼音码模糊查询（不区分大小写）
     * SELECT * FROM kf01 WHERE UPPER(aka020) LIKE '%KEY%' ORDER BY hotstore DESC, aka020;
     */
    public Cursor queryWithPy(SQLiteDatabase db, String key) {
        // The column and the key are both uppercased, so the key "amx" becomes "%AMX%" and matches
        // a stored "Amxl". A null key throws at toUpperCase before any query runs.
        return db.query("kf01", null,
                "upper(aka020) like '%' || ? || '%'", new String[] { key.toUpperCase() },
                null, null, QUERY_ORDER);
    }

}
