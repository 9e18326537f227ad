/*
 * Builds the dashboard. On create it reads the movies and series continue-watching lists on IO and
 * fills their rows. It then pages series category rows into SeriesCategoriesAdapter and puts a
 * series Favourites row on top. Series rows arrive one page at a time whenever focus nears the end
 * of the list; loadingSeriesPage and lastSeriesPageLoaded guard each load, and loadedSeriesRows
 * sets its offset. After a favourite is toggled, the poster adapters call the public refresh and
 * notify methods here, which redraw the touched posters and rows and move focus. Movie rows live
 * in MoviesFragment, which is found by its tag.
 */
package com.ralrarel.hydrogenxtvboxapp.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.adapter.MoviePosterAdapter
import com.ralrarel.hydrogenxtvboxapp.adapter.SeriesCategoriesAdapter
import com.ralrarel.hydrogenxtvboxapp.adapter.SeriesPosterAdapter
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import com.ralrarel.hydrogenxtvboxapp.fragment.AfterResumeAdapterUpdate
import com.ralrarel.hydrogenxtvboxapp.fragment.MoviesFragment
import com.ralrarel.hydrogenxtvboxapp.model.SeriesModelClass
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: the movies and series continue-watching rows, the movies (MoviesFragment: top
 * picks and movie category rows) and the series category rows, a page at a time, each with a
 * Favourites row on top.
 */
class DashboardTVActivity : BaseActivity() {

    lateinit var posterBGColorPalleteView: View
    private lateinit var loader: View
    private lateinit var moviesContinueWatching: DpadRecyclerView
    private lateinit var seriesContinueWatching: DpadRecyclerView
    private lateinit var seriesCategories: DpadRecyclerView
    /**
     * Stays null when FirebaseDatabase.getInstance throws; the adapters are handed it as it is,
     * null or not.
     */
    private var ref: DatabaseReference? = null
    private var seriesCategoriesAdapter: SeriesCategoriesAdapter? = null
    /**
     * Count of series category rows loaded so far, used as the offset of the next page.
     */
    private var loadedSeriesRows = 0
    /**
     * True while a page read is running, so focus events near the end don't start a second,
     * overlapping read.
     */
    private var loadingSeriesPage = false
    /**
     * Set once a page comes back shorter than the page size; no more pages are asked for after
     * that.
     */
    private var lastSeriesPageLoaded = false
    /**
     * Decides between adding the series Favourites row the first time and updating it afterwards.
     */
    private var seriesFavouritesLoaded = false
    /**
     * Lets onResume skip the resume that follows onCreate, which already reads the favourites
     * itself.
     */
    private var resumedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first, because BaseActivity puts the database handler in Common,
        // and the reads below take it from there.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        posterBGColorPalleteView = findViewById(R.id.poster_palette_background)
        loader = findViewById(R.id.dashboard_loader)
        moviesContinueWatching = findViewById(R.id.rv_movies_continue_watching)
        seriesContinueWatching = findViewById(R.id.rv_series_continue_watching)
        seriesCategories = findViewById(R.id.rv_series_categories)
        try {
            ref = FirebaseDatabase.getInstance().reference
        } catch (ignored: Exception) {
        }
        showLoader()
        // On recreation the fragment manager restores MoviesFragment itself; replacing it again
        // would throw the restored one away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.movies_fragment_container, MoviesFragment(), MoviesFragment.TAG).commit()
        }
        val db = Common.liveStreamDBHandler
        val adapter = SeriesCategoriesAdapter(this, ArrayList(), posterBGColorPalleteView, lifecycleScope, db, ref, ROOT_NODE_SERIES)
        seriesCategoriesAdapter = adapter
        seriesCategories.adapter = adapter
        // Near the end of the list a page load is launched; the guards in loadNextSeriesPage drop
        // it while one is running or after the last page.
        Common.onFocusNearEnd(seriesCategories, MoviesFragment.ROWS_NEAR_END) { lifecycleScope.launch { loadNextSeriesPage() } }
        lifecycleScope.launch {
            // Both continue-watching lists are read on IO, one after the other, and a missing
            // handler gives empty lists. Series entries are stored as streams and turned into
            // SeriesDBModel by toSeries.
            val movies = withContext(Dispatchers.IO) { db?.getContinueWatching(MoviePosterAdapter.TYPE) } ?: ArrayList()
            val series = withContext(Dispatchers.IO) {
                db?.getContinueWatching(SeriesPosterAdapter.TYPE)?.let(LiveStreamDBHandler::toSeries)
            } ?: ArrayList()
            moviesContinueWatching.adapter = MoviePosterAdapter(this@DashboardTVActivity, movies, posterBGColorPalleteView,
                0, db, lifecycleScope, ref, MoviesFragment.ROOT_NODE, getString(R.string.continue_watching_movies))
            seriesContinueWatching.adapter = SeriesPosterAdapter(this@DashboardTVActivity, series, posterBGColorPalleteView,
                0, lifecycleScope, db, ref, ROOT_NODE_SERIES, getString(R.string.continue_watching_series))
            // A row and its title are hidden together when the list is empty, for example when no
            // movie has been watched yet.
            showRow(R.id.movies_continue_watching_title, moviesContinueWatching, movies.isNotEmpty())
            showRow(R.id.series_continue_watching_title, seriesContinueWatching, series.isNotEmpty())
            // The first series page loads only after the continue-watching rows are set, and then
            // the Favourites row is added above it.
            loadNextSeriesPage()
            getSeriesFavouritesFromDB()
        }
    }

    override fun onResume() {
        super.onResume()
        // Later resumes reread the favourites after a return from another screen, where a
        // favourite may have changed.
        if (resumedOnce) lifecycleScope.launch { getSeriesFavouritesFromDB() }
        resumedOnce = true
    }

    private fun showRow(titleId: Int, row: View, show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(titleId).visibility = visibility
        row.visibility = visibility
    }

    private suspend fun loadNextSeriesPage() {
        // A call made while a page is loading, or after the last page, returns at once.
        if (loadingSeriesPage || lastSeriesPageLoaded) return
        loadingSeriesPage = true
        showLoader()
        val page = withContext(Dispatchers.IO) {
            Common.liveStreamDBHandler?.getSeriesRows(loadedSeriesRows, MoviesFragment.PAGE_SIZE)
        }
        // Example: with a page size of 10, the first call reads offset 0 and gets 10 rows, so the
        // next call reads from offset 10; a page of 4 rows then ends paging. A null page (no
        // handler) counts as zero rows.
        loadedSeriesRows += page?.size ?: 0
        lastSeriesPageLoaded = (page?.size ?: 0) < MoviesFragment.PAGE_SIZE
        seriesCategoriesAdapter?.addMoreData(page ?: ArrayList())
        loadingSeriesPage = false
    }

    /** Reads the series favourites and puts, refreshes or takes away the series Favourites row. */
    private suspend fun getSeriesFavouritesFromDB() {
        // With no database handler nothing changes; favourites are stored as streams and turned
        // into series by toSeries.
        val favourites = withContext(Dispatchers.IO) {
            Common.liveStreamDBHandler?.getStreams(SeriesPosterAdapter.TYPE, "-1")?.let(LiveStreamDBHandler::toSeries)
        } ?: return
        val adapter = seriesCategoriesAdapter ?: return
        // The ids toggled since the last refresh are copied and the shared list is cleared, so ids
        // added by a later long press wait for the next refresh.
        val seriesIDs = ArrayList(AppConst.seriesStreamIDsToNotify)
        AppConst.seriesStreamIDsToNotify.clear()
        if (favourites.isEmpty()) {
            // The focused row is read before the Favourites row goes, so focus can be moved one
            // row up afterwards.
            val focused = focusedRow(seriesCategories)
            if (adapter.removeFavoriteRow()) favoriteRowRemovedSeries(focused)
            notifyTopPicksAdapterAfterResume(seriesIDs)
            notifySeriesContinueWatchingAdapter()
            notifySubAdapterWithStreamIDAfterResumeSeries(seriesIDs)
        } else {
            // The Favourites row uses category id "-1", the same id the database uses to read
            // favourites.
            val row = SeriesModelClass().apply {
                liveStreamCategoryID = "-1"
                liveStreamCategoryName = getString(R.string.favourites)
                liveStreamCounter = favourites.size
                seriesList = favourites
            }
            // The first time the row is added; after that the existing row is updated and handed
            // the toggled ids.
            if (!seriesFavouritesLoaded) {
                adapter.addFavoritesInAdapter(row, 1, "", AppConst.isSeriesFragmentResumedFrom, "-1")
            } else {
                adapter.updateAdapterAfterResume(row, 2, "-1", seriesIDs)
            }
        }
        // Set even when there were no favourites, so a later non-empty read goes to
        // updateAdapterAfterResume.
        seriesFavouritesLoaded = true
        // The resumed-from marker is used once, by the add above, and then cleared.
        AppConst.isSeriesFragmentResumedFrom = ""
    }

    fun refreshMoviesFavourites() {
        val fragment = moviesFragment() ?: return
        // The refresh runs on IO, with AfterResumeAdapterUpdate built on the fragment as the
        // coroutine block; nothing happens when no fragment is attached under the tag.
        lifecycleScope.launch(Dispatchers.IO, block = AfterResumeAdapterUpdate(fragment))
    }

    fun refreshSeriesFavourites() {
        lifecycleScope.launch { getSeriesFavouritesFromDB() }
    }

    fun getRef(): DatabaseReference? = ref

    fun showLoader() {
        loader.visibility = View.VISIBLE
    }

    fun hideLoader() {
        loader.visibility = View.GONE
    }

    private fun moviesFragment(): MoviesFragment? =
        supportFragmentManager.findFragmentByTag(MoviesFragment.TAG) as? MoviesFragment

    /**
     * Null while the fragment or its binding is not there, and each caller below passes that on.
     */
    private fun movieRows(): RecyclerView? = moviesFragment()?.binding?.rvMovieCategories

    /** The adapter position of the focused row of a category list, -1 when none has focus. */
    fun focusedRow(rows: RecyclerView?): Int = rows?.focusedChild?.let { rows.getChildAdapterPosition(it) } ?: -1

    // With no row focused the list shows its top, where row 0 came in.
    private fun focusRow(rows: RecyclerView?, position: Int) {
        if (rows == null) return
        if (position < 0) return rows.scrollToPosition(0)
        rows.scrollToPosition(position)
        // Focus is requested after the scroll's layout pass, when a view holder for the position
        // exists; asked at once, the lookup can still come back null.
        rows.post { rows.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    // Row 0 came in: the focused row moved one down, and focus stays on it.
    fun favoriteRowInsertedMoviesFirstTime(fromWhichAdapter: String?) {
        // The focused position is read and handed straight back, so the list scrolls to the row
        // holding focus and asks focus for it again.
        focusRow(movieRows(), focusedRow(movieRows()))
    }

    fun favoriteRowInsertedSeriesFirstTime(fromWhichAdapter: String?) {
        focusRow(seriesCategories, focusedRow(seriesCategories))
    }

    // Row 0 went: the row that was focused at currentIndex is now one up.
    fun favoriteRowRemovedMovies(currentIndex: Int) {
        // Example: focus on row 3 before the removal moves to row 2, and focus on the removed row
        // 0 stays at 0. With -1, nothing focused, nothing moves.
        if (currentIndex >= 0) focusRow(movieRows(), maxOf(currentIndex - 1, 0))
    }

    fun favoriteRowRemovedSeries(currentIndex: Int) {
        if (currentIndex >= 0) focusRow(seriesCategories, maxOf(currentIndex - 1, 0))
    }

    fun notifyTopPicksAdapter(dateAsKey: String? = null) {
        moviesFragment()?.topPicksAdapter?.notifyDataSetChanged()
    }

    fun notifyTopPicksAdapterAfterResume(streamIDs: ArrayList<String>) {
        moviesFragment()?.topPicksAdapter?.notifyStreamIDs(streamIDs)
    }

    fun notifyMoviesContinueWatchingAdapter() {
        moviesContinueWatching.adapter?.notifyDataSetChanged()
    }

    fun notifyMoviesContinueWatchingAdapterFavorites(dateAsKey: String?) {
        notifyMoviesContinueWatchingAdapter()
    }

    fun notifySeriesContinueWatchingAdapter() {
        seriesContinueWatching.adapter?.notifyDataSetChanged()
    }

    fun notifySeriesContinueWatchingAdapterFavorites(categoryId: String?) {
        notifySeriesContinueWatchingAdapter()
    }

    /**
     * Only rows laid out as children are visited; rows off screen rebind from their data when
     * scrolled back. A row without a mainRecyclerView, or whose list has no adapter, is skipped.
     */
    private fun posterAdapters(rows: RecyclerView?): List<RecyclerView.Adapter<*>> =
        (0 until (rows?.childCount ?: 0)).mapNotNull {
            rows?.getChildAt(it)?.findViewById<RecyclerView>(R.id.mainRecyclerView)?.adapter
        }

    fun notifySubAdapterWithStreamIDAfterResumeMovies(streamIDs: ArrayList<String>) {
        // The safe cast passes over adapters of other types.
        posterAdapters(movieRows()).forEach { (it as? MoviePosterAdapter)?.notifyStreamIDs(streamIDs) }
    }

    fun notifySubAdapterWithStreamIDAfterResumeSeries(seriesIDs: ArrayList<String>) {
        posterAdapters(seriesCategories).forEach { (it as? SeriesPosterAdapter)?.notifyStreamIDs(seriesIDs) }
    }

    fun notifyMoviesRowWithCategoryID(categoryID: String) {
        moviesFragment()?.moviesCategoriesAdapter?.notifyRowWithCategoryID(categoryID)
    }

    fun notifySeriesRowWithCategoryID(categoryID: String) {
        seriesCategoriesAdapter?.notifyRowWithCategoryID(categoryID)
    }

    companion object {
        /**
         * Passed as rootNode to every series poster and category adapter built here.
         */
        const val ROOT_NODE_SERIES = "series"
    }
}
