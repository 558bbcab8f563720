/*
 * Wraps a SQLite database from DBOpenHelper with two tables. uploadlog maps a file's absolute path
 * to a source id. file_info links an original file name to an upload file name, plus force-upload
 * and resend flags stored as 1 or 0. Each method gets a database handle, runs one parameterised
 * statement and, in most methods, closes the handle afterwards.
 */
package com.melrolia.AprUploadService.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melrolia.AprUploadService.data.UploadFileInfo;

import java.io.File;
import java.util.ArrayList;

public class UploadLogDBHelper {
    private DBOpenHelper dbOpenHelper;
    private String TAG ="com.melrolia.AprUploadService.database";

    public UploadLogDBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Inserts a row with upload_count set to 1 and the absolute path as key. getBindId and delete
     * must pass a File that resolves to the same absolute path. No existence check is made before
     * inserting.
     */
    public void save(String sourceid, File uploadFile) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("insert into uploadlog(uploadfilepath, sourceid,upload_count) values(?,?,?)",
                new Object[]{uploadFile.getAbsolutePath(), sourceid,1});
        db.close();
    }

    /**
     * Returns every non-null upload_file_name in file_info. If the database is not open the list
     * is empty. If reading fails, the error is logged and the names read so far are returned.
     */
    public ArrayList<String> getUploadFileList(){
        ArrayList<String> rtnList = new ArrayList<String>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(null != db && db.isOpen()){
            Cursor cur = db.rawQuery(
                    "select upload_file_name from file_info where upload_file_name is not null",
                    new String[] {});
            if(!cur.isClosed()){
                try{
                    while(cur.moveToNext()){
                        rtnList.add(cur.getString(0));
                    }
                }catch(Exception e){
                    Log.i(TAG, e.toString());
                }finally {
                    cur.close();
                    db.close();
                }
            }
        }
        return rtnList;
    }

    /**
     * SQLite has no boolean type, so the flags are written as 1 or 0. The readers below test them
     * with "= 1" and "== 0".
     */
    public void insertFileInfo(String oriFileName, String uploadFileName, boolean isForceUpload, boolean isResend){
        int isForceUploadInt = isForceUpload ? 1 : 0;
        int isResendInt = isResend ? 1 : 0;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("insert into file_info(ori_file_name, upload_file_name, isForceUpload, isResend) values(?, ?, ?, ?)",
                new Object[]{oriFileName, uploadFileName, isForceUploadInt, isResendInt});
        db.close();
    }

    /**
     * Removes every file_info row with this upload name.
     */
    public void deleteUploadFile(String uploadFileName) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from file_info where upload_file_name=?", new Object[]{uploadFileName});
        db.close();
    }

    /**
     * Removes every file_info row with this original name, which may cover several upload names.
     */
    public void deleteOriFile(String oriFileName) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from file_info where ori_file_name=?", new Object[]{oriFileName});
        db.close();
    }

    /**
     * True only when some row has this upload name and isForceUpload equal to 1. On an exception
     * the return in catch yields false, after finally has closed the cursor and database.
     */
    public boolean isForceUploadFile(String uploadFileName){
        boolean isExists = false;
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(null != db && db.isOpen()){
            Cursor cur = db.rawQuery(
                    "select upload_file_name from file_info where upload_file_name = ? and isForceUpload = 1",
                    new String[] { uploadFileName });
            if(!cur.isClosed()){
                try{
                    if(cur.moveToNext()){
                        isExists = true;
                    }
                }catch(Exception e){
                    return isExists;
                }finally {
                    cur.close();
                    db.close();
                }
            }
        }
        return  isExists;
    }

    /**
     * Starts from the UploadFileInfo defaults (empty original name, isForceUpload false, isResend
     * true), so an unknown name returns those defaults.
     */
    public UploadFileInfo getUploadFileInfo(String uploadFileName){
        UploadFileInfo uploadFileInfo = new UploadFileInfo();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(null !=db && db.isOpen()){
            Cursor cur = db.rawQuery(
                    "select ori_file_name, isForceUpload, isResend from file_info where upload_file_name = ?",
                    new String[] {uploadFileName});
            if(!cur.isClosed()){
                try{
                    // If several rows match, each pass overwrites the fields, so the last row
                    // wins. Any nonzero flag, for example 2, reads as true.
                    while(cur.moveToNext()){
                        uploadFileInfo.oriFileName = cur.getString(0);
                        if(cur.getInt(1) == 0){
                            uploadFileInfo.isForceUpload = false;
                        }else{
                            uploadFileInfo.isForceUpload = true;
                        }
                        if(cur.getInt(2) == 0){
                            uploadFileInfo.isResend = false;
                        }else{
                            uploadFileInfo.isResend = true;
                        }
                    }
                }catch(Exception e){
                    return uploadFileInfo;
                }finally {
                    cur.close();
                    db.close();
                }
            }
        }
        return uploadFileInfo;
    }

    /**
     * count(1) always returns exactly one row. For example, three flagged rows give 3, which is
     * greater than 0 and so returns true.
     */
    public boolean hasForceUploadFile(){
        boolean hasForceUploadFile = false;
        int forceUploadFileNum = 0;
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        if(null !=db && db.isOpen()){
            Cursor cur = db.rawQuery(
                    "select count(1) as forceUploadNum " +
                            " from file_info where isForceUpload = 1",
                    new String[] {});
            if(!cur.isClosed()){
                try{
                    while(cur.moveToNext()){
                        forceUploadFileNum = cur.getInt(0);
                    }
                    if(forceUploadFileNum > 0){
                        hasForceUploadFile = true;
                    }
                }catch(Exception e){
                    return hasForceUploadFile;
                }finally {
                    cur.close();
                    db.close();
                }
            }
        }
        return  hasForceUploadFile;
    }
    /**
     * Removes the uploadlog rows for this absolute path; unlike the file_info deletes, this method
     * leaves the database handle open.
     */
    public void delete(File uploadFile) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from uploadlog where uploadfilepath=?", new Object[]{uploadFile.getAbsolutePath()});
    }

    /**
     * Closes the helper itself, which also covers handles that delete and getBindId leave open.
     */
    public void close() {
        dbOpenHelper.close();
    }
    /**
     * Returns the sourceid of the first row for this absolute path. It returns null when no row
     * matches or reading fails. Only the cursor is closed here, not the database.
     */
    public String getBindId(File uploadFile) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        String bindID = null;
        if(null !=db &&db.isOpen()) {
            Cursor cur = db.rawQuery("select sourceid from uploadlog where uploadfilepath=?", new String[]{uploadFile.getAbsolutePath()});
            if(!cur.isClosed()){
                try{
                    if (cur.moveToFirst()) {
                        bindID = cur.getString(0);
                    }
                }catch(Exception e){
                    return bindID;
                }finally {
                    cur.close();
                }
            }
        }
        return bindID;
    }
}
