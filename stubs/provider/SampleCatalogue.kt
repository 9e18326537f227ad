// Stand-in for the provider's catalogue download, which the app does not hold: it fills the app's
// own database from a JSON file (stubs/sample/catalogue.json is the start command's sample).
// Guide entries are given as a day relative to today with local start and stop times; poster paths
// are relative to the file.
package provider

import android.content.ContentValues
import android.content.Context
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import org.json.JSONObject
import java.io.File
import java.util.Calendar

object SampleCatalogue {

    fun load(context: Context, file: File) {
        val json = JSONObject(file.readText())
        val db = LiveStreamDBHandler(context).writableDatabase
        db.beginTransaction()
        try {
            listOf("categories", "streams", "epg", "favourites", "continue_watching").forEach { db.delete(it, null, null) }
            rows(json, "categories") { db.insert("categories", null, values("category_id" to it.getString("id"),
                "category_name" to it.getString("name"), "type" to it.getString("type"))) }
            rows(json, "streams") {
                val icon = it.optString("icon").takeIf(String::isNotEmpty)?.let { path -> File(file.parentFile, path).absolutePath }
                db.insert("streams", null, values("stream_id" to it.getString("id"), "name" to it.getString("name"),
                    "stream_icon" to icon, "category_id" to it.getString("category"), "type" to it.getString("type"),
                    "url" to it.optString("url"), "epg_channel_id" to it.optString("epg"), "added" to it.optLong("added")))
            }
            rows(json, "epg") { db.insert("epg", null, values("channel_id" to it.getString("channel"),
                "title" to it.getString("title"), "start" to time(it.getInt("day"), it.getString("start")),
                "stop" to time(it.getInt("day"), it.getString("stop")))) }
            rows(json, "favourites") { db.insert("favourites", null, values("stream_id" to it.getString("id"), "type" to it.getString("type"))) }
            var updated = System.currentTimeMillis()
            rows(json, "continue_watching") { db.insert("continue_watching", null, values("stream_id" to it.getString("id"),
                "type" to it.getString("type"), "updated" to updated--)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    private fun rows(json: JSONObject, name: String, insert: (JSONObject) -> Unit) {
        val array = json.optJSONArray(name) ?: return
        for (i in 0 until array.length()) insert(array.getJSONObject(i))
    }

    private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
        pairs.forEach { (key, value) ->
            when (value) {
                is Long -> put(key, value)
                null -> putNull(key)
                else -> put(key, value.toString())
            }
        }
    }

    /** Today plus day days, at "HH:mm" local time ("24:00" is the end of that day). */
    private fun time(day: Int, hourMinute: String): Long {
        val (hour, minute) = hourMinute.split(":").map(String::toInt)
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_MONTH, day)
        calendar.add(Calendar.MINUTE, hour * 60 + minute)
        return calendar.timeInMillis
    }
}
