/*
 * Keeps the catalogue in one SQLite file through SQLiteOpenHelper, whose onCreate makes five
 * tables when the file is first made. Every read goes through query, which runs raw SQL with
 * string arguments and closes its cursor. Stream reads go through streams, which maps the seven
 * selected columns to LiveStreamsDBModel. Favourites and continue watching join streams on both
 * stream_id and type, and series are stored as streams and copied into SeriesDBModel by toSeries.
 */
package com.ralrarel.hydrogenxtvboxapp.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamCategoryIdDBModel
import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamsDBModel
import com.ralrarel.hydrogenxtvboxapp.model.MoviesModelClass
import com.ralrarel.hydrogenxtvboxapp.model.SeriesDBModel
import com.ralrarel.hydrogenxtvboxapp.model.SeriesModelClass

/**
 * The app's catalogue: categories and streams of the types "live", "movie" and "series", the live
 * guide (epg), favourites and continue watching. Category id "0" reads every stream of a type and
 * "-1" its favourites.
 */
class LiveStreamDBHandler(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    class Programme(val title: String, val start: Long, val stop: Long)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * The tables have no keys, so the reads sort by rowid, which is insertion order.
         */
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)")
        db.execSQL(
            "CREATE TABLE streams (stream_id TEXT, name TEXT, stream_icon TEXT, category_id TEXT, " +
                "type TEXT, url TEXT, epg_channel_id TEXT, added INTEGER)"
        )
        db.execSQL("CREATE TABLE epg (channel_id TEXT, title TEXT, start INTEGER, stop INTEGER)")
        db.execSQL("CREATE TABLE favourites (stream_id TEXT, type TEXT)")
        db.execSQL("CREATE TABLE continue_watching (stream_id TEXT, type TEXT, updated INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    val allliveCategories: ArrayList<LiveStreamCategoryIdDBModel>
        get() = getCategories("live")

    /** The categories of a type in stored order, each with the count of its streams. */
    fun getCategories(type: String, offset: Int = 0, limit: Int = -1): ArrayList<LiveStreamCategoryIdDBModel> {
        val list = ArrayList<LiveStreamCategoryIdDBModel>()
        // In SQLite, LIMIT -1 means no limit, so the default reads every category; offset 10 with
        // limit 10 returns the 11th to 20th in stored order. The count takes only streams of the
        // category's own type.
        query(
            "SELECT c.category_id, c.category_name, (SELECT COUNT(*) FROM streams s WHERE " +
                "s.category_id = c.category_id AND s.type = c.type) FROM categories c WHERE c.type = ? " +
                "ORDER BY c.rowid LIMIT ? OFFSET ?", type, limit.toString(), offset.toString()
        ) {
            list.add(LiveStreamCategoryIdDBModel().apply {
                liveStreamCategoryID = it.getString(0)
                liveStreamCategoryName = it.getString(1)
                liveStreamCounter = it.getInt(2)
            })
        }
        return list
    }

    /** A page of dashboard movie rows: each category with its movies. */
    fun getMovieRows(offset: Int, limit: Int): ArrayList<MoviesModelClass> =
        getCategories("movie", offset, limit).mapTo(ArrayList()) { category ->
            MoviesModelClass().apply {
                liveStreamCategoryID = category.liveStreamCategoryID
                liveStreamCategoryName = category.liveStreamCategoryName
                liveStreamCounter = category.liveStreamCounter
                // Each category runs its own stream read, so a page of 10 categories costs 11
                // queries.
                moviesList = getStreams("movie", category.liveStreamCategoryID)
            }
        }

    /** A page of dashboard series rows: each category with its series. */
    fun getSeriesRows(offset: Int, limit: Int): ArrayList<SeriesModelClass> =
        getCategories("series", offset, limit).mapTo(ArrayList()) { category ->
            SeriesModelClass().apply {
                liveStreamCategoryID = category.liveStreamCategoryID
                liveStreamCategoryName = category.liveStreamCategoryName
                liveStreamCounter = category.liveStreamCounter
                seriesList = toSeries(getStreams("series", category.liveStreamCategoryID))
            }
        }

    fun getStreamsCount(type: String): Int {
        var count = 0
        // COUNT(*) always returns one row, so count is always set.
        query("SELECT COUNT(*) FROM streams WHERE type = ?", type) { count = it.getInt(0) }
        return count
    }

    /**
     * Favourites come back in the order they were added, by the favourites table's rowid; the
     * other reads keep stream insertion order.
     */
    fun getStreams(type: String, categoryId: String?): ArrayList<LiveStreamsDBModel> = when (categoryId) {
        "0" -> streams("WHERE type = ? ORDER BY rowid", type)
        "-1" -> streams(
            "JOIN favourites f ON f.stream_id = s.stream_id AND f.type = s.type WHERE s.type = ? " +
                "ORDER BY f.rowid", type
        )
        else -> streams("WHERE type = ? AND category_id = ? ORDER BY rowid", type, categoryId ?: "")
    }

    fun getStream(streamId: String, type: String): LiveStreamsDBModel? =
        streams("WHERE stream_id = ? AND type = ?", streamId, type).firstOrNull()

    /** Top picks: the most recently added streams of a type. */
    fun getLatestStreams(type: String, limit: Int): ArrayList<LiveStreamsDBModel> =
        streams("WHERE type = ? ORDER BY added DESC, rowid LIMIT ?", type, limit.toString())

    fun getContinueWatching(type: String): ArrayList<LiveStreamsDBModel> = streams(
        "JOIN continue_watching w ON w.stream_id = s.stream_id AND w.type = s.type WHERE s.type = ? " +
            "ORDER BY w.updated DESC", type
    )

    fun isFavourite(streamId: String?, type: String): Boolean {
        var found = false
        // Any matching row sets found.
        query("SELECT 1 FROM favourites WHERE stream_id = ? AND type = ?", streamId ?: "", type) { found = true }
        return found
    }

    /** Adds the stream to the favourites, or takes it out; returns whether it is one now. */
    fun toggleFavourite(streamId: String, type: String): Boolean {
        // The check and the write are separate statements; toggling twice in a row returns true
        // then false and leaves the table as it was.
        if (isFavourite(streamId, type)) {
            writableDatabase.delete("favourites", "stream_id = ? AND type = ?", arrayOf(streamId, type))
            return false
        }
        writableDatabase.insert("favourites", null, ContentValues().apply {
            put("stream_id", streamId)
            put("type", type)
        })
        return true
    }

    /** The channel's guide entries that overlap [from, to), in time order. */
    fun getProgrammes(channelId: String?, from: Long, to: Long): ArrayList<Programme> {
        val list = ArrayList<Programme>()
        query(
            "SELECT title, start, stop FROM epg WHERE channel_id = ? AND start < ? AND stop > ? ORDER BY start",
            channelId ?: "", to.toString(), from.toString()
        ) { list.add(Programme(it.getString(0), it.getLong(1), it.getLong(2))) }
        return list
    }

    /**
     * where is pasted after "FROM streams s", so it may begin with a JOIN as well as a WHERE. The
     * getString indexes below must follow the order of the select list.
     */
    private fun streams(where: String, vararg args: String): ArrayList<LiveStreamsDBModel> {
        val list = ArrayList<LiveStreamsDBModel>()
        query(
            "SELECT s.stream_id, s.name, s.stream_icon, s.category_id, s.type, s.url, s.epg_channel_id " +
                "FROM streams s $where", *args
        ) {
            list.add(LiveStreamsDBModel().apply {
                streamId = it.getString(0)
                name = it.getString(1)
                streamIcon = it.getString(2)
                categoryId = it.getString(3)
                streamType = it.getString(4)
                url = it.getString(5)
                epgChannelId = it.getString(6)
            })
        }
        return list
    }

    private fun query(sql: String, vararg args: String, row: (Cursor) -> Unit) {
        // use closes the cursor even when row throws; rows are handed out one at a time, so the
        // cursor must not be kept.
        readableDatabase.rawQuery(sql, args).use { cursor -> while (cursor.moveToNext()) row(cursor) }
    }

    companion object {
        const val DATABASE_NAME = "hydrogenx_catalogue.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file; onCreate runs
         * only for a new file.
         */
        const val DATABASE_VERSION = 1

        /**
         * Copies the id, the name, the icon as cover, and the category; url and guide channel are
         * not carried over.
         */
        fun toSeries(streams: List<LiveStreamsDBModel>): ArrayList<SeriesDBModel> =
            streams.mapTo(ArrayList()) { stream ->
                SeriesDBModel().apply {
                    seriesID = stream.streamId
                    name = stream.name
                    cover = stream.streamIcon
                    categoryId = stream.categoryId
                }
            }
    }
}
