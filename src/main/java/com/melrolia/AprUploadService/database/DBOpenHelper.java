/*
 * Creates the SQLite file uploadlog.db through SQLiteOpenHelper, which calls onCreate only when
 * the file is first made, so both tables come into being together.
 */
package com.melrolia.AprUploadService.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the upload log database with the two tables UploadLogDBHelper's SQL uses. Flags in
 * file_info are stored as 1 or 0.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "uploadlog.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number rises above the one stored in the file;
     * since onUpgrade is empty, a schema change here reaches only newly created files.
     */
    private static final int DATABASE_VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists uploadlog(uploadfilepath text, sourceid text, upload_count integer)");
        db.execSQL("create table if not exists file_info(ori_file_name text, upload_file_name text, isForceUpload integer, isResend integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }
}
