/*
 * Declares the Room database that holds the channel and downloaded-show tables, with migrations up
 * to schema version 3 and abstract DAO accessors. Each migration is a single private object
 * exposed through a read-only property that returns the same instance on every access.
 */
package ch.talronor.tv.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.download.dao.ChannelDao
import app.download.dao.ShowDownloadDao

abstract class Database : RoomDatabase() {

    companion object {

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Creates showdownloaddb with one column per ShowDownloadDb field. Only id, the
                // text primary key, is NOT NULL. IF NOT EXISTS makes this step do nothing on a
                // database that already has the table.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS showdownloaddb(id TEXT PRIMARY KEY NOT NULL, lastBookmark INTEGER, showImage BLOB, channelImage BLOB, channelEpg TEXT, showTitle TEXT, showDescription TEXT, showStartTime INTEGER, showEndTime INTEGER, showAge INTEGER, showCategoryId INTEGER, showMetacategory TEXT, showSerieId TEXT, showContentDuration INTEGER, showSubTitle TEXT, showShortDescription TEXT, showCountry TEXT, showYear TEXT, showSerieSeason INTEGER, showSerieEpNum INTEGER, showActors TEXT, showDirectors TEXT, showSubcategoryId INTEGER, showRatingNote INTEGER)"
                )
            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Both new columns are NOT NULL with default 0, so existing channel rows get 0.
                // That value reads back as false for the non-null Boolean fields mobilePlayable
                // and startoverable in ChannelDb.
                database.execSQL(
                    "ALTER TABLE ChannelDb ADD COLUMN mobilePlayable INTEGER NOT NULL default 0"
                )
                database.execSQL(
                    "ALTER TABLE ChannelDb ADD COLUMN startoverable INTEGER NOT NULL default 0"
                )
            }
        }

        val migration1To2: Migration
            get() = MIGRATION_1_2

        val migration2To3: Migration
            get() = MIGRATION_2_3

    }

    /**
     * Abstract, like the class, so a concrete subclass of this database must supply both DAOs.
     */
    abstract val showDownloadDao : ShowDownloadDao

    abstract val channelDao : ChannelDao

}
