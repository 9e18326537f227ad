/*
 * Robolectric tests drive DashboardTVActivity over a catalogue that is written again before each
 * test. They cover paging of the movie rows, favourites toggled by long press, resuming after
 * favourites change directly in the database, and right-to-left labels. Each test opens the
 * activity through open(), and every step that changes the screen is followed by settle(), which
 * runs the main looper until no loader shows. Assertions then read the texts on screen, where a
 * row label is the category name plus its stream count, as in "Action (2)".
 */
package com.ralrarel.hydrogenxtvboxapp

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrarel.hydrogenxtvboxapp.Screens.category
import com.ralrarel.hydrogenxtvboxapp.Screens.stream
import com.ralrarel.hydrogenxtvboxapp.activity.DashboardTVActivity
import com.ralrarel.hydrogenxtvboxapp.activity.MoviesInfoActivity
import com.ralrarel.hydrogenxtvboxapp.adapter.SeriesCategoriesAdapter
import com.ralrarel.hydrogenxtvboxapp.fragment.MoviesFragment
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<DashboardTVActivity>
    /**
     * A getter, so after resume() it still names the controller's current activity.
     */
    private val dashboard get() = controller.get()

    // Seven movie categories (one empty), more than a page of five; three series categories.
    @Before
    fun loadDashboardCatalogue() = Screens.loadCatalogue(
        context,
        (listOf(category("movie", "10", "Action"), category("movie", "11", "Empty")) +
            (2..6).map { category("movie", "1$it", "Genre $it") } +
            listOf(category("series", "20", "Crime"), category("series", "21", "Quiet"), category("series", "22", "Fantasy"))
            ).joinToString(),
        (listOf(stream("movie", "501", "Alpha", "10"), stream("movie", "502", "Beta", "10")) +
            (2..6).map { stream("movie", "50${it + 1}", "Film $it", "1$it") } +
            listOf(stream("series", "601", "Case", "20"), stream("series", "602", "Realm", "22"))).joinToString(),
        """, "continue_watching": [{"type": "movie", "id": "502"}, {"type": "series", "id": "601"}]"""
    )

    /**
     * setup() runs the activity through create, start and resume before settling.
     */
    private fun open() {
        controller = Robolectric.buildActivity(DashboardTVActivity::class.java).setup()
        settle()
    }

    private fun settle() = Screens.settle(dashboard.window.decorView)

    private fun texts() = Screens.visibleTexts(dashboard.window.decorView)

    /**
     * Finds the first shown TextView with that exact text and returns its parent, which the tests
     * treat as the poster.
     */
    private fun poster(name: String, root: View = dashboard.window.decorView) =
        Screens.views(root).first { it is TextView && it.isShown && it.text == name }.parent as View

    private fun longPress(name: String) {
        poster(name).performLongClick()
        settle()
    }

    private fun resume() {
        // A full stop and restart cycle, so onResume runs a second time and MoviesFragment takes
        // its refresh path.
        controller.pause().stop().restart().start().resume()
        settle()
    }

    /**
     * The cast fails the test if no fragment carries MoviesFragment.TAG.
     */
    private fun movies() = dashboard.supportFragmentManager.findFragmentByTag(MoviesFragment.TAG) as MoviesFragment

    private fun movieRows() = movies().binding!!.rvMovieCategories

    @Test
    fun showsRowsAPageAtATimeWithContinueWatchingAndTopPicks() {
        open()
        val texts = texts()
        assertTrue(texts.containsAll(listOf("Continue watching movies", "Top picks", "Action (2)", "Genre 4 (1)",
            "Continue watching series", "Case", "Crime (1)", "Fantasy (1)")))
        // Nothing is a favourite yet, so no Favourites row shows, and the categories with no
        // streams show no label.
        assertFalse(texts.any { it.startsWith("Empty") || it.startsWith("Quiet") || it.startsWith("Favourites") })
        // The first page holds the first five movie categories: Action, Empty, and Genre 2 to 4.
        // That is why "Genre 4 (1)" shows while Genre 5 and Genre 6 are not yet loaded.
        assertEquals(MoviesFragment.PAGE_SIZE, movieRows().adapter!!.itemCount)
        // The hidden "Quiet" row's holder, bound again to "Crime" as a recycled holder is.
        val seriesRows = dashboard.findViewById<RecyclerView>(R.id.rv_series_categories)
        // Series position 1 is "Quiet", which has no streams. Binding its holder to "Crime" checks
        // that a label hidden for an empty row becomes visible again.
        val recycled = seriesRows.findViewHolderForAdapterPosition(1) as SeriesCategoriesAdapter.ViewHolder
        (seriesRows.adapter as SeriesCategoriesAdapter).bindViewHolder(recycled, 0)
        assertEquals(View.VISIBLE, recycled.categoryName.visibility)

        val lastRow = movieRows().findViewHolderForAdapterPosition(MoviesFragment.PAGE_SIZE - 1)!!.itemView
        // The row at position 4 is one of the last two rows, so focusing its first poster loads a
        // second page: 5 + 2 gives 7 rows, and that short page ends paging.
        lastRow.findViewById<RecyclerView>(R.id.mainRecyclerView).getChildAt(0).requestFocus()
        settle()
        assertEquals(7, movieRows().adapter!!.itemCount)
        assertTrue(texts().contains("Genre 6 (1)"))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.dashboard_loader).visibility)
    }

    @Test
    fun longPressTogglesMovieAndSeriesFavouritesRows() {
        open()
        // Alpha is stream 501, so this adds "Favourites (1)" at row 0 and shows the favourite mark
        // on Alpha's poster.
        longPress("Alpha")
        assertTrue(Common.liveStreamDBHandler!!.isFavourite("501", "movie"))
        assertEquals("Favourites (1)", movieRows().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.category_name).text)
        assertEquals(View.VISIBLE, poster("Alpha").findViewById<View>(R.id.poster_favourite).visibility)
        longPress("Realm")
        // Realm (602) is a series, so a second Favourites row appears in the series rows and the
        // label shows twice.
        assertEquals(2, texts().count { it == "Favourites (1)" })

        // Pressing each one again empties both favourites lists, so both rows go away and Alpha's
        // mark hides.
        longPress("Alpha")
        longPress("Realm")
        assertFalse(texts().contains("Favourites (1)"))
        assertEquals(View.GONE, poster("Alpha").findViewById<View>(R.id.poster_favourite).visibility)
    }

    @Test
    fun resumeFollowsFavouritesChangedElsewhere() {
        open()
        // Clicking Beta in the slider records "Top_Picks_Adapter" as the resume source and starts
        // the info screen for stream 502.
        poster("Beta", movies().binding!!.rvSliderMovies).performClick()
        assertEquals("Top_Picks_Adapter", AppConst.isMoviesFragmentResumedFrom())
        assertEquals("502", shadowOf(dashboard).nextStartedActivity.getStringExtra(MoviesInfoActivity.STREAM_ID))
        // Favourites change here in the database, not through the screen, and 502 is queued so its
        // poster redraws on resume.
        Common.liveStreamDBHandler!!.toggleFavourite("502", "movie")
        Common.liveStreamDBHandler!!.toggleFavourite("602", "series")
        AppConst.moviesStreamIDsToNotify.add("502")
        // The source is "Top_Picks_Adapter", so the after-resume refresh runs; both Favourites
        // rows appear and the category rows stay.
        resume()
        assertEquals(2, texts().count { it == "Favourites (1)" })
        assertTrue(texts().containsAll(listOf("Action (2)", "Genre 2 (1)", "Crime (1)", "Fantasy (1)")))
        assertEquals("", AppConst.isMoviesFragmentResumedFrom())

        Common.liveStreamDBHandler!!.toggleFavourite("502", "movie")
        Common.liveStreamDBHandler!!.toggleFavourite("602", "series")
        // Toggling both favourites back off empties the lists, so this resume must remove both
        // rows.
        resume()
        assertFalse(texts().contains("Favourites (1)"))
    }

    @Test
    fun rightToLeftPutsTheCountFirst() {
        // Sets a right-to-left layout direction qualifier before the activity is built; row labels
        // are then expected to show the count first.
        RuntimeEnvironment.setQualifiers("+ldrtl")
        open()
        assertTrue(texts().containsAll(listOf("(2) Action", "(1) Crime")))
    }
}
