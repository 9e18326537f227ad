/*
 * Fills the dashboard's movie area with a slider of the latest movies and a paged list of movie
 * category rows, plus a Favourites row that is handled on its own. onViewCreated wires both
 * adapters, then one coroutine loads the top picks, the first page of rows, and finally launches
 * the favourites read on Dispatchers.IO. Later pages load when focus reaches the last rows of the
 * list. From its second call on, onResume launches a refresh on IO that is chosen by where the
 * dashboard was left for. The paging counters and flags change only on the main thread, since
 * lifecycleScope runs there and loadNextPage returns to it after its IO read.
 */
package com.ralrarel.hydrogenxtvboxapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.activity.DashboardTVActivity
import com.ralrarel.hydrogenxtvboxapp.adapter.MovieCategoriesAdapter
import com.ralrarel.hydrogenxtvboxapp.adapter.MoviePosterAdapter
import com.ralrarel.hydrogenxtvboxapp.databinding.FragmentMoviesBinding
import com.ralrarel.hydrogenxtvboxapp.model.MoviesModelClass
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The dashboard's movies: the top picks slider (the latest added movies) and the movie category
 * rows, a page at a time, with the Favourites row on top.
 */
class MoviesFragment : Fragment() {

    /**
     * Set in onCreateView; the tests also reach the rows through it.
     */
    var binding: FragmentMoviesBinding? = null
    var layoutManagerMoviesSlider: RecyclerView.LayoutManager? = null
    var moviesCategoriesAdapter: MovieCategoriesAdapter? = null
    var topPicksAdapter: MoviePosterAdapter? = null
    /**
     * Count of category rows fetched so far, used as the offset for the next getMovieRows call.
     */
    private var loadedRows = 0
    private var loadingPage = false
    /**
     * Becomes true once a page comes back shorter than PAGE_SIZE; after that loadNextPage does
     * nothing.
     */
    private var lastPageLoaded = false
    /**
     * Decides whether getFavouritesFromDB adds the Favourites row or updates the one already
     * there.
     */
    private var favouritesLoaded = false
    /**
     * Skips the first onResume, which follows the loading that onViewCreated starts itself.
     */
    private var resumedOnce = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMoviesBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dashboard = requireActivity() as DashboardTVActivity
        val binding = binding ?: return
        val db = Common.liveStreamDBHandler
        binding.rvSliderMovies.addOnLayoutCompletedListener(SliderLayoutCompletedListener(this))
        binding.rvSliderMovies.setSmoothScrollBehavior(LinearSmoothScrollConfig(LinearInterpolator()))
        val adapter = MovieCategoriesAdapter(dashboard, ArrayList(), dashboard.posterBGColorPalleteView,
            lifecycleScope, db, dashboard.getRef(), ROOT_NODE)
        moviesCategoriesAdapter = adapter
        binding.rvMovieCategories.adapter = adapter
        // Focus on any of the last ROWS_NEAR_END rows (2) launches another page, and a launch made
        // while a page is still loading is dropped by loadingPage.
        Common.onFocusNearEnd(binding.rvMovieCategories, ROWS_NEAR_END) { lifecycleScope.launch { loadNextPage() } }
        lifecycleScope.launch {
            // Reads the latest movies, with TOP_PICKS passed as the count; a null handler or null
            // result leaves the slider with an empty list.
            val topPicks = withContext(Dispatchers.IO) { db?.getLatestStreams(MoviePosterAdapter.TYPE, TOP_PICKS) }
            topPicksAdapter = MoviePosterAdapter(dashboard, topPicks ?: ArrayList(), dashboard.posterBGColorPalleteView,
                0, db, lifecycleScope, dashboard.getRef(), ROOT_NODE, getString(R.string.top_picks), "Top_Picks_Adapter")
            binding.rvSliderMovies.adapter = topPicksAdapter
            // The favourites read is launched only after this first page has been added, so the
            // Favourites row goes into a list that already holds rows.
            loadNextPage()
            lifecycleScope.launch(Dispatchers.IO, block = LocalDbFavoritesAdapterUpdate(this@MoviesFragment))
        }
    }

    override fun onResume() {
        super.onResume()
        if (resumedOnce) {
            // After a search, the search refresh runs; every other value, "" or
            // "Top_Picks_Adapter" included, takes the after-resume refresh.
            val update = if (AppConst.isMoviesFragmentResumedFrom() == "search") MasterSearchAdapterUpdate(this)
            else AfterResumeAdapterUpdate(this)
            lifecycleScope.launch(Dispatchers.IO, block = update)
        }
        resumedOnce = true
    }

    private suspend fun loadNextPage() {
        // Keeps pages from overlapping and stops paging after a short page.
        if (loadingPage || lastPageLoaded) return
        loadingPage = true
        (activity as? DashboardTVActivity)?.showLoader()
        val page = withContext(Dispatchers.IO) { Common.liveStreamDBHandler?.getMovieRows(loadedRows, PAGE_SIZE) }
        loadedRows += page?.size ?: 0
        // With PAGE_SIZE 5, a first page of 5 rows gives loadedRows 5 and keeps paging open; a
        // second page of 2 gives 7 and ends it. A null page counts as 0 rows and also ends paging.
        lastPageLoaded = (page?.size ?: 0) < PAGE_SIZE
        moviesCategoriesAdapter?.addMoreData(page ?: ArrayList())
        loadingPage = false
    }

    /**
     * Reads the movie favourites (its callers launch it on Dispatchers.IO) and puts, refreshes or
     * takes away the Favourites row.
     */
    suspend fun getFavouritesFromDB() {
        // Runs on the caller's dispatcher; "-1" is the favourites category id. A null handler or
        // null result returns with no change at all.
        val favourites = Common.liveStreamDBHandler?.getStreams(MoviePosterAdapter.TYPE, "-1") ?: return
        withContext(Dispatchers.Main) {
            val adapter = moviesCategoriesAdapter ?: return@withContext
            val dashboard = activity as? DashboardTVActivity ?: return@withContext
            // Copies the pending stream ids before clearing the shared list, so each refresh hands
            // on exactly the ids queued since the last one.
            val streamIDs = ArrayList(AppConst.moviesStreamIDsToNotify)
            AppConst.moviesStreamIDsToNotify.clear()
            if (favourites.isEmpty()) {
                // The focused row is read before the row is removed, so the dashboard gets the
                // position as it was before the list shifts.
                val focusedRow = dashboard.focusedRow(binding?.rvMovieCategories)
                if (adapter.removeFavoriteRow()) dashboard.favoriteRowRemovedMovies(focusedRow)
                dashboard.notifyTopPicksAdapterAfterResume(streamIDs)
                dashboard.notifyMoviesContinueWatchingAdapter()
                dashboard.notifySubAdapterWithStreamIDAfterResumeMovies(streamIDs)
            } else {
                val row = MoviesModelClass().apply {
                    liveStreamCategoryID = "-1"
                    liveStreamCategoryName = getString(R.string.favourites)
                    liveStreamCounter = favourites.size
                    moviesList = favourites
                }
                if (!favouritesLoaded) {
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    // The first non-empty read adds the row, passing today's date in yyyy-MM-dd
                    // form (Locale.US) twice; later reads update that row in place with the
                    // pending ids.
                    adapter.addFavoritesInAdapter(row, 1, "", today, today)
                } else {
                    adapter.updateAdapterAfterResume(row, 2, "-1", streamIDs)
                }
            }
            // This is set even when the list was empty, so once any read has run, a later
            // non-empty list goes to updateAdapterAfterResume.
            favouritesLoaded = true
            // Clears the resume source, so the next onResume takes the after-resume path unless
            // something sets the source again.
            AppConst.moviesFragmentResumedFrom = ""
        }
    }

    companion object {
        const val TAG = "movies_fragment"
        const val ROOT_NODE = "movies"
        const val PAGE_SIZE = 5
        const val ROWS_NEAR_END = 2
        const val TOP_PICKS = 10
    }
}
