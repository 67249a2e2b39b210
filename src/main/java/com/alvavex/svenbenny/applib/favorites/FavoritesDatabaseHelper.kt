/*
 * Defines the SQLite schema for the bookmarks table, plus the column names and queries that the
 * adapter and dialog use to read rows. onCreate joins one string fragment per column into a create
 * statement, and onUpgrade drops the table and calls onCreate again.
 */
package com.alvavex.svenbenny.applib.favorites

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Database helper class used to create a sqlite database to save the favorite
 * verticals of the magazine.
 *
 */
class FavoritesDatabaseHelper constructor(context: Context) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

    override fun onCreate(db: SQLiteDatabase) {

        val create = "create table $tableName"
        val idg = "$idColumn integer primary key autoincrement,"
        val type = "$typeColumn text not null,"
        val issueId = "$issueIdColumn text not null,"
        val verticalAvailable = "$issueAvailableColumn byte,"
        val verticalId = "$verticalIdColumn text,"
        val name = "$nameColumn text,"
        val verticalNum = "$verticalNumColumn integer"

        // Every fragment but the last ends with a comma, so together they form one valid column
        // list inside the parentheses.
        val createTable = create + "($idg" + type + issueId + verticalAvailable +
                verticalId + name + verticalNum + ");"

        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Recreating the table on any version change discards all saved bookmarks.
        val sql = "drop table if exists " + tableName
        db.execSQL(sql)
        onCreate(db)
    }

    companion object {

        private val databaseVersion = 1
        private val databaseName = "BookmarksDB"
        val tableName = "bookmarks"

        /**
         * CursorAdapter subclasses such as FavoritesAdapter need a column named _id in their
         * cursor.
         */
        private val idColumn = "_id"
        val typeColumn = "type"
        val issueIdColumn = "issue_id"
        val issueAvailableColumn = "issue_available"
        val verticalIdColumn = "vertical_id"
        val nameColumn = "bookmark_name"
        val verticalNumColumn = "vertical_num"

        /**
         * Groups rows by issue, then sorts them by vertical position within each issue.
         */
        val allBookmarksQuery = "select * from " + FavoritesDatabaseHelper.tableName +
                " order by " + FavoritesDatabaseHelper.issueIdColumn + ", " +
                FavoritesDatabaseHelper.verticalNumColumn

        /**
         * Takes two bind arguments in order, type then issue id; the dialog passes "2" and the
         * current issue id.
         */
        val bookmarksByTypeQuery = "select * from " + FavoritesDatabaseHelper.tableName +
                " where " + FavoritesDatabaseHelper.typeColumn + " = ? and " +
                FavoritesDatabaseHelper.issueIdColumn + "= ? order by " +
                FavoritesDatabaseHelper.verticalNumColumn

        val flags = 2
    }
}
