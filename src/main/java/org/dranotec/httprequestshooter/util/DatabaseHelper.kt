/*
 * Defines the SQLite schema for saved requests and their headers and parameters, and a helper that
 * creates, migrates and opens that database. Callers share one writable handle from getDatabase,
 * which builds a new one when none is cached or the cached one was closed. A new database gets all
 * three tables, and a version 1 database is copied into the new layout in onUpgrade. Every open
 * turns on foreign keys, so deleting a request row also removes its header and parameter rows
 * through ON DELETE CASCADE.
 */
package org.dranotec.httprequestshooter.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build

const val DATABASE_CREATE_REQUEST_TABLE = "CREATE TABLE request(_id  INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,title VARCHAR(256),method VARCHAR(32),url VARCHAR(2048),content_type VARCHAR(128),body_text TEXT,body_image BLOB)"
const val DATABASE_CREATE_HEADER_TABLE = "CREATE TABLE header(_id  INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,request_id INTEGER REFERENCES request(_id) ON DELETE CASCADE, name VARCHAR(256),value VARCHAR(512))"
const val DATABASE_CREATE_PARAMETER_TABLE = "CREATE TABLE parameter(_id  INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,request_id INTEGER REFERENCES request(_id) ON DELETE CASCADE,name VARCHAR(256),value VARCHAR(512))"
const val DATABASE_NAME = "httprequestshooter.db"
/**
 * SQLiteOpenHelper compares this with the version stored in the file, so a database still at 1 is
 * passed through onUpgrade before use.
 */
const val VERSION = 2

class DatabaseHelper @JvmOverloads constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory? = null) : SQLiteOpenHelper(context, name, null, VERSION) {
    companion object Factory {
        /**
         * One handle cached for the process and returned to every caller.
         */
        var database: SQLiteDatabase? = null
        fun getDatabase(context: Context) : SQLiteDatabase {
            if (database === null) {
                database = DatabaseHelper(context, DATABASE_NAME).writableDatabase
            } else if (!database!!.isOpen) {
                database = DatabaseHelper(context, DATABASE_NAME).writableDatabase
            }
            return database as SQLiteDatabase
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DATABASE_CREATE_REQUEST_TABLE)
        db.execSQL(DATABASE_CREATE_HEADER_TABLE)
        db.execSQL(DATABASE_CREATE_PARAMETER_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1) {
            // The new request table sits beside request_record while rows are copied; the old
            // content column becomes body_text and body_image stays null.
            db.execSQL(DATABASE_CREATE_REQUEST_TABLE)
            db.execSQL("INSERT INTO request(_id, title, method, url, content_type, body_text)" +
                    "SELECT _id, title, method, url, content_type, content " +
                    "FROM request_record")

            // The new header table takes the old name, so the old table is renamed first; its
            // request_record_id values become request_id.
            db.execSQL("ALTER TABLE header RENAME TO header_temp")
            db.execSQL(DATABASE_CREATE_HEADER_TABLE)
            db.execSQL("INSERT INTO header(_id, request_id, name, value)" +
                    "SELECT _id, request_record_id, name, value " +
                    "FROM header_temp")

            db.execSQL("ALTER TABLE parameter RENAME TO parameter_temp")
            db.execSQL(DATABASE_CREATE_PARAMETER_TABLE)
            db.execSQL("INSERT INTO parameter(_id, request_id, name, value)" +
                    "SELECT _id, request_record_id, name, value " +
                    "FROM parameter_temp")

            // Old tables are dropped only after their rows have been copied.
            db.execSQL("DROP TABLE request_record")
            db.execSQL("DROP TABLE header_temp")
            db.execSQL("DROP TABLE parameter_temp")
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true)
        } else {
            db.execSQL("PRAGMA foreign_keys=ON;")
        }
    }
}
