package com.ralrarel.hydrogenxtvboxapp

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import org.robolectric.Shadows.shadowOf
import provider.SampleCatalogue
import java.io.File
import java.time.Duration

/** What the start command and the tests share: a catalogue in the app's database, and a settled screen. */
object Screens {

    fun loadCatalogue(context: Context, file: File) {
        Common.liveStreamDBHandler?.close()
        Common.liveStreamDBHandler = null
        AppConst.moviesStreamIDsToNotify.clear()
        AppConst.seriesStreamIDsToNotify.clear()
        AppConst.moviesFragmentResumedFrom = ""
        AppConst.isSeriesFragmentResumedFrom = ""
        SampleCatalogue.load(context, file)
    }

    /** Loads a catalogue given as the JSON arrays that stubs/sample/catalogue.json holds. */
    fun loadCatalogue(context: Context, categories: String, streams: String, more: String = "") {
        val file = File.createTempFile("catalogue", ".json", File("target"))
        file.writeText("""{"categories": [$categories], "streams": [$streams] $more}""")
        loadCatalogue(context, file)
    }

    fun category(type: String, id: String, name: String) = """{"type": "$type", "id": "$id", "name": "$name"}"""

    fun stream(type: String, id: String, name: String, category: String, more: String = "") =
        """{"type": "$type", "id": "$id", "name": "$name", "category": "$category" $more}"""

    /** Runs the main looper (work on Dispatchers.IO runs on real threads) until done holds. */
    fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the screen did not settle")
    }

    /** Idles until no loader shows, then a little more for the rows' own work. */
    fun settle(root: View) {
        idleUntil { views(root).none { it is ProgressBar && it.isShown } }
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The texts the screen shows, in layout order. */
    fun visibleTexts(root: View): List<String> =
        views(root).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }
}
