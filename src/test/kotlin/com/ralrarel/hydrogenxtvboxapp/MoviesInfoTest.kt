/*
 * Checks that clicking a dashboard poster starts MoviesInfoActivity for that movie, and how the
 * info screen loads its poster through Coil. A poster file that exists ends in a SuccessResult and
 * a missing one in an ErrorResult. An id not in the catalogue shows a fixed message in place of
 * the name and builds no request. posterResult enqueues the activity's own request again on the
 * app's image loader and idles the main looper until the job ends, since Coil delivers results
 * there.
 */
package com.ralrarel.hydrogenxtvboxapp

import android.content.Intent
import android.widget.TextView
import coil.imageLoader
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult
import com.ralrarel.hydrogenxtvboxapp.Screens.category
import com.ralrarel.hydrogenxtvboxapp.Screens.stream
import com.ralrarel.hydrogenxtvboxapp.activity.DashboardTVActivity
import com.ralrarel.hydrogenxtvboxapp.activity.MoviesInfoActivity
import com.ralrarel.hydrogenxtvboxapp.activity.MoviesInfoActivityVodInfoOneStreamListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoviesInfoTest {

    /**
     * Builds the activity from the given intent, runs it to resumed, then waits for its loaders to
     * clear.
     */
    private fun open(intent: Intent): MoviesInfoActivity {
        val activity = Robolectric.buildActivity(MoviesInfoActivity::class.java, intent).setup().get()
        Screens.settle(activity.window.decorView)
        return activity
    }

    // Coil delivers to the main thread, which the looper runs here.
    private fun MoviesInfoActivity.posterResult(): ImageResult {
        // The request is enqueued again to get a job to wait on; the !! fails the test if the
        // activity built no request.
        val job = imageLoader.enqueue(posterRequest!!).job
        // Gives up with an AssertionError after 300 rounds of roughly 20 ms each.
        Screens.idleUntil { job.isCompleted }
        // Awaiting only after the job has completed keeps runBlocking from holding the main looper
        // that the result is delivered on.
        return runBlocking { job.await() }
    }

    private fun MoviesInfoActivity.name() = findViewById<TextView>(R.id.movie_name).text.toString()

    @Test
    fun posterClickOpensTheMovieWhosePosterRequestRunsThroughTheListener() {
        val context = RuntimeEnvironment.getApplication()
        // Posters are relative to the catalogue file, which Screens writes under target/.
        Screens.loadCatalogue(context, category("movie", "10", "Drama"), listOf(
            stream("movie", "504", "Ocean Deep", "10", """, "icon": "../stubs/sample/posters/ocean.png""""),
            stream("movie", "507", "Lost Poster", "10", """, "icon": "missing.png"""")).joinToString())
        // The dashboard is built only to click a poster; its started intent then opens the info
        // screen.
        val dashboard = Robolectric.buildActivity(DashboardTVActivity::class.java).setup().get()
        Screens.settle(dashboard.window.decorView)
        Screens.views(dashboard.window.decorView).first { it is TextView && it.text == "Ocean Deep" }.let { it.parent as android.view.View }.performClick()

        // Uses the intent the dashboard actually started, so the stream id comes from the click.
        val info = open(shadowOf(dashboard).nextStartedActivity)
        assertEquals("Ocean Deep", info.name())
        val request = info.posterRequest!!
        assertTrue(request.listener is MoviesInfoActivityVodInfoOneStreamListener)
        assertTrue(info.posterResult() is SuccessResult)

        // Opened directly with only STREAM_ID set; "missing.png" resolves to no file, so the load
        // must fail.
        val lost = open(Intent(context, MoviesInfoActivity::class.java).putExtra(MoviesInfoActivity.STREAM_ID, "507"))
        assertEquals("Lost Poster", lost.name())
        assertTrue(lost.posterResult() is ErrorResult)

        // Stream id 999 is in no category, so the screen shows the message and builds no poster
        // request.
        val unknown = open(Intent(context, MoviesInfoActivity::class.java).putExtra(MoviesInfoActivity.STREAM_ID, "999"))
        assertEquals("This movie is not in the catalogue", unknown.name())
        assertNull(unknown.posterRequest)
    }
}
