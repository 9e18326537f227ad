/*
 * Shows a vertical list of movie category rows, where each visible row holds a horizontal
 * DpadRecyclerView of posters driven by its own MoviePosterAdapter. categoriesList is shared by
 * reference with the caller and changed in place. Index 0 may hold a favorites row whose category
 * ID is "-1". The add, update and remove methods insert that row, overwrite it in place or drop
 * it, then notify this adapter. When the context is a DashboardTVActivity, they also call back
 * into it to refresh the top picks, continue watching and other rows, picking which ones from a
 * source string and an isLoaded value.
 */
package com.ralrarel.hydrogenxtvboxapp.adapter

import com.rubensousa.dpadrecyclerview.ExtraLayoutSpaceStrategy
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DatabaseReference
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.activity.DashboardTVActivity
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamsDBModel
import com.ralrarel.hydrogenxtvboxapp.model.MoviesModelClass
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import com.rubensousa.dpadrecyclerview.ParentAlignment

/**
 * The context is used for strings and inflation, and as the DashboardTVActivity target of
 * callbacks. The palette view, scope, DB handler, Firebase reference and rootNode are handed as
 * given to every MoviePosterAdapter this class creates.
 */
class MovieCategoriesAdapter(
    private val context: Context,
    private val categoriesList: ArrayList<MoviesModelClass>,
    private val posterBGColorPalleteView: View,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val liveStreamDBHandler: LiveStreamDBHandler?,
    private val firebaseDBReference: DatabaseReference?,
    private val rootNode: String
) : RecyclerView.Adapter<MovieCategoriesAdapter.ViewHolder>() {

    /**
     * Binding is wrapped in a try whose catch does nothing. Any exception, such as a null
     * currentIndexPosition, stops the bind partway, and the holder keeps whatever state it
     * reached, including the previous row's adapter.
     */
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        try {
            if (categoriesList[position].moviesList.isNotEmpty()) {
                // A recycled holder may come from a hidden empty row.
                holder.rootContainer.visibility = View.VISIBLE
                holder.categoryName.visibility = View.VISIBLE
                holder.mainRecyclerView.visibility = View.VISIBLE
                // The favorites row counts the movies it actually holds, while other rows show
                // liveStreamCounter, or 0 when it is null. For example, a category with
                // liveStreamCounter 120 and 20 loaded movies shows 120, while a favorites row with
                // 5 movies shows 5. The RTL and LTR branches compute the same value.
                val itemCounter = if (Common.isSelectedLocaleRTL(context)) {
                    if (categoriesList[position].liveStreamCategoryID == "-1") {
                        categoriesList[position].moviesList.size
                    } else {
                        categoriesList[position].liveStreamCounter ?: 0
                    }
                } else {
                    if (categoriesList[position].liveStreamCategoryID == "-1") {
                        categoriesList[position].moviesList.size
                    } else {
                        categoriesList[position].liveStreamCounter ?: 0
                    }
                }
                // The RTL string resource takes the count before the name, so the argument order
                // is swapped to match its placeholders.
                if (Common.isSelectedLocaleRTL(context)) {
                    holder.categoryName.text = context.getString(
                        R.string.vod_title_count_rtl, itemCounter.toString(),
                        categoriesList[position].liveStreamCategoryName
                    )
                } else {
                    holder.categoryName.text = context.getString(
                        R.string.vod_title_count, categoriesList[position].liveStreamCategoryName,
                        itemCounter.toString()
                    )
                }
                // Asks the row to lay out an extra half of its width before the start and nothing
                // past the end. The width is read each time layout asks, so on a 1920 px row this
                // gives 960 px.
                holder.mainRecyclerView.setExtraLayoutSpaceStrategy(object : ExtraLayoutSpaceStrategy {
                    override fun calculateEndExtraLayoutSpace(state: RecyclerView.State): Int {
                        return 0
                    }
                    override fun calculateStartExtraLayoutSpace(state: RecyclerView.State): Int {
                        return holder.mainRecyclerView.width / 2
                    }
                })
                // A new poster adapter is built on every bind, so a recycled row never keeps the
                // previous category's posters. The `!!` throws when currentIndexPosition is null,
                // which the outer catch absorbs. The last argument joins the name with the raw
                // liveStreamCounter, not with the itemCounter shown in the title.
                val posterAdapter =
                    MoviePosterAdapter(
                        context, categoriesList[position].moviesList,
                        posterBGColorPalleteView, categoriesList[position].currentIndexPosition!!,
                        liveStreamDBHandler, lifecycleScope, firebaseDBReference, rootNode,
                        categoriesList[position].liveStreamCategoryName + " (" + categoriesList[position].liveStreamCounter + ")"
                    )
                // Focused posters align to the MIN edge, offset by Common.convertPixeltoDp(35,
                // context), with fraction 0.45 and the two flags passed as given.
                val parentAlignment = ParentAlignment(
                    ParentAlignment.Edge.MIN, Common.convertPixeltoDp(35, context),
                    0.45f, true,
                    false
                )
                holder.mainRecyclerView.setParentAlignment(parentAlignment, true)
                // One interpolator is shared by both callbacks, so every smooth scroll in this row
                // runs at constant speed for 200 ms, whatever its distance.
                val linearInterpolator = LinearInterpolator()
                holder.mainRecyclerView.setSmoothScrollBehavior(object :
                    DpadRecyclerView.SmoothScrollByBehavior {
                    override fun configSmoothScrollByDuration(dx: Int, dy: Int): Int {
                        return 200
                    }

                    override fun configSmoothScrollByInterpolator(
                        dx: Int,
                        dy: Int
                    ): Interpolator {
                        return linearInterpolator
                    }

                })

                // Both flags are false, so DPAD focus cannot leave the row through its front or
                // its back end.
                holder.mainRecyclerView.setFocusOutAllowed(false, false)
                // The adapter is attached only after alignment, layout space and scrolling are
                // configured.
                holder.mainRecyclerView.setAdapter(posterAdapter)

            } else {
                // Empty categories collapse to GONE and take no space, yet they still count toward
                // getItemCount.
                holder.rootContainer.visibility = View.GONE
                holder.categoryName.visibility = View.GONE
                holder.mainRecyclerView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The layout is chosen from the locale when the holder is created. Both layouts must contain
     * the three IDs that ViewHolder looks up.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        if (Common.isSelectedLocaleRTL(context)) {
            val v = LayoutInflater.from(context)
                .inflate(R.layout.poster_layout_rtl, parent, false)
            return ViewHolder(v)
        } else {
            val v = LayoutInflater.from(context).inflate(R.layout.poster, parent, false)
            return ViewHolder(v)
        }
    }

    /**
     * New rows go after the old end, so the inserted range starts at the old size. For example, 10
     * rows plus 5 new ones gives notifyItemRangeInserted(10, 5). An empty list notifies zero items
     * and still hides the activity's loader.
     */
    fun addMoreData(newMoviesList: ArrayList<MoviesModelClass>) {
        try {
            val curSize = categoriesList.size
            categoriesList.addAll(newMoviesList)
            notifyItemRangeInserted(curSize, newMoviesList.size)
            if (context is DashboardTVActivity) {
                context.hideLoader()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * There are two paths: insert a new favorites row at index 0 when none exists, or overwrite
     * the existing one. After either, the activity's other sections are refreshed according to
     * isLoaded and fromWhichAdapter. Nothing happens when categoriesList is empty.
     */
    fun addFavoritesInAdapter(
        favoriteMovieModelClass: MoviesModelClass,
        isLoaded: Int,
        fromWhichAdapter: String?,
        currentDate: String?,
        dateAsKey: String?,
    ) {
        if (categoriesList.isNotEmpty()) {
            // Category ID "-1" marks the favorites row
            if (categoriesList[0].liveStreamCategoryID!! != "-1") {
                try {
                    // Inserting at 0 shifts every category down by one, which
                    // notifyItemInserted(0) reports without rebinding the others.
                    categoriesList.add(0, favoriteMovieModelClass)
                    notifyItemInserted(0)
                    // When isLoaded is 1, the activity is told this is the favorites row's first
                    // insertion, whatever the source, and top picks and continue watching are
                    // refreshed with dateAsKey.
                    if (isLoaded == 1) {
                        if (context is DashboardTVActivity) {
                            context.favoriteRowInsertedMoviesFirstTime(fromWhichAdapter)
                            context.notifyTopPicksAdapter(dateAsKey.toString())
                            context.notifyMoviesContinueWatchingAdapterFavorites(dateAsKey)
                        }
                    } else {
                        // The top_picks and continue_watching sources rebind every row, then
                        // refresh only the other section.
                        if (fromWhichAdapter == "top_picks") {
                            notifyDataSetChanged()
                            if (context is DashboardTVActivity) {
                                context.notifyMoviesContinueWatchingAdapter()
                            }
                        } else if (fromWhichAdapter == "continue_watching") {
                            notifyDataSetChanged()
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter()
                            }
                        } else if (fromWhichAdapter == "updateFromfirebase") {
                            if (isLoaded < 2) {
                                // Gathers the non-null stream IDs of the favorite movies as
                                // strings for notifyTopPicksAdapterAfterResume. An empty favorites
                                // list yields an empty list.
                                val listOfIDs: ArrayList<String> = ArrayList()
                                try {
                                    if (favoriteMovieModelClass.moviesList.isNotEmpty()) {
                                        for (movie: LiveStreamsDBModel? in favoriteMovieModelClass.moviesList) {
                                            if (movie != null) {
                                                if (movie.streamId != null) {
                                                    listOfIDs.add(movie.streamId.toString())
                                                }
                                            }
                                        }
                                    }
                                } catch (e: Exception) {

                                }
                                if (context is DashboardTVActivity) {
                                    context.notifyTopPicksAdapterAfterResume(listOfIDs)
                                    context.favoriteRowInsertedMoviesFirstTime(fromWhichAdapter)
                                    context.notifyMoviesContinueWatchingAdapterFavorites(dateAsKey)
                                }
                                try {
                                    // The shared global AppConst.moviesStreamIDsToNotify is copied
                                    // into a new list before handing it over. If the context is
                                    // not a DashboardTVActivity, the unchecked cast throws and the
                                    // surrounding catch absorbs it.
                                    if (AppConst.moviesStreamIDsToNotify.isNotEmpty()) {
                                        val streamIDs: ArrayList<String> = ArrayList()
                                        streamIDs.addAll(AppConst.moviesStreamIDsToNotify)
                                        (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeMovies(
                                            streamIDs
                                        )
                                    }
                                } catch (e: Exception) {
                                }
                            } else {
                                // When isLoaded is 2 or more, both sections are refreshed without
                                // stream IDs, and the pending global IDs are forwarded as above.
                                if (context is DashboardTVActivity) {
                                    context.notifyTopPicksAdapter()
                                    context.notifyMoviesContinueWatchingAdapter()
                                }
                                try {
                                    if (AppConst.moviesStreamIDsToNotify.isNotEmpty()) {
                                        val streamIDs: ArrayList<String> = ArrayList()
                                        streamIDs.addAll(AppConst.moviesStreamIDsToNotify)
                                        (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeMovies(
                                            streamIDs
                                        )
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        } else if (fromWhichAdapter == "resumed") {
                            // For the resumed source, only the activity is called beyond the
                            // earlier notifyItemInserted(0).
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter(dateAsKey.toString())
                                context.notifyMoviesContinueWatchingAdapterFavorites(dateAsKey)
                                context.favoriteRowInsertedMoviesFirstTime(
                                    fromWhichAdapter
                                )
                            }
                        } else {
                            // Any other source, including null or "", refreshes top picks and
                            // continue watching with dateAsKey.
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter(dateAsKey.toString())
                                context.notifyMoviesContinueWatchingAdapterFavorites(dateAsKey)
                            }
                        }
                    }
                } catch (e: Exception) {

                }
            } else {
                // The existing row object is changed in place, with liveStreamCounter reset to the
                // new list size. For example, 7 favorites gives a counter of 7. Storing it back at
                // index 0 puts the same object there again.
                val model: MoviesModelClass = categoriesList[0]
                model.liveStreamCategoryName = favoriteMovieModelClass.liveStreamCategoryName
                model.liveStreamCategoryID = favoriteMovieModelClass.liveStreamCategoryID
                model.moviesList = favoriteMovieModelClass.moviesList
                model.liveStreamCounter = favoriteMovieModelClass.moviesList.size
                categoriesList[0] = model
                notifyItemChanged(0)
                // Sources not listed here, such as "resumed" or null, get only the
                // notifyItemChanged(0) above. The "" branch casts without checking.
                when (fromWhichAdapter) {
                    "" -> {
                        (context as DashboardTVActivity).notifyTopPicksAdapter(
                            dateAsKey.toString()
                        )
                        (context as DashboardTVActivity).notifyMoviesContinueWatchingAdapterFavorites(dateAsKey)
                    }

                    "top_picks" -> {
                        // This full rebind follows the single-row change, so every row is bound
                        // again.
                        notifyDataSetChanged()
                        if (context is DashboardTVActivity) {
                            context.notifyMoviesContinueWatchingAdapter()
                        }
                    }

                    "continue_watching" -> {
                        notifyDataSetChanged()
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter()
                        }
                    }

                    "updateFromfirebase" -> {
                        // The try also covers the unchecked cast used to forward the global stream
                        // IDs.
                        try {
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter(dateAsKey)
                                context.notifyMoviesContinueWatchingAdapterFavorites(dateAsKey)
                            }
                            if (AppConst.moviesStreamIDsToNotify.isNotEmpty()) {
                                val streamIDs: ArrayList<String> = ArrayList()
                                streamIDs.addAll(AppConst.moviesStreamIDsToNotify)
                                (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeMovies(
                                    streamIDs
                                )
                            }
                        } catch (e: Exception) {
                        }

                    }
                }
            }
        }
    }

    /**
     * Removes the row only when index 0 is the favorites row. The Boolean tells the caller whether
     * anything was removed.
     */
    fun removeFavoriteRow(): Boolean {
        if (categoriesList.isNotEmpty() && categoriesList[0].liveStreamCategoryID == "-1") {
            categoriesList.removeAt(0)
            notifyItemRemoved(0)
            return true
        }
        return false
    }

    /**
     * Same check as removeFavoriteRow, but it rebinds all rows instead of animating one removal,
     * and reports nothing back.
     */
    fun removeFavoritesRowFromTopPicks() {
        if (categoriesList.isNotEmpty()) {
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                categoriesList.removeAt(0)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The activity is told about the removal, with currentIndex, only when fromWhichAdapter is 1.
     * The cast there is unchecked.
     */
    fun removeFavoritesRowFromAdapter(
        fromWhichAdapter: Int,
        currentIndex: Int
    ) {
        if (categoriesList.isNotEmpty()) {
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                categoriesList.removeAt(0)
                notifyItemRemoved(0)
                if (fromWhichAdapter == 1) {
                    (context as DashboardTVActivity).favoriteRowRemovedMovies(currentIndex)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    /**
     * Views are looked up once per holder and reused on every rebind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mainRecyclerView: DpadRecyclerView =
            itemView.findViewById(R.id.mainRecyclerView)
        var categoryName: TextView = itemView.findViewById(R.id.category_name)
        var rootContainer: ConstraintLayout = itemView.findViewById(R.id.rootContainer)

    }

    /**
     * Scans in order and refreshes only the first row whose ID matches. No match does nothing.
     */
    fun notifyRowWithCategoryID(categoryID: String) {
        for (index in categoriesList.indices) {
            if (categoriesList[index].liveStreamCategoryID == categoryID) {
                notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * Branches first on whether a favorites row exists, then on
     * AppConst.isMoviesFragmentResumedFrom() and isLoaded. The "search" and "Top_Picks_Adapter"
     * sources always end in a full rebind.
     */
    fun updateAdapterAfterResume(
        favoriteMovieModelClass: MoviesModelClass, isLoaded: Int,
        notifyMoviesRowByID: String?,
        streamIDList: ArrayList<String>
    ) {
        @Suppress("DEPRECATION")
        if (categoriesList.isNotEmpty()) {
            if (categoriesList[0].liveStreamCategoryID!! != "-1") {
                categoriesList.add(0, favoriteMovieModelClass)
                // The "search" and "Top_Picks_Adapter" branches do the same work. Both are gated
                // on the context type, so the inserted row is reported through
                // notifyDataSetChanged only when the context is a DashboardTVActivity.
                if (AppConst.isMoviesFragmentResumedFrom() == "search") {
                    if (context is DashboardTVActivity) {
                        context.notifyTopPicksAdapterAfterResume(streamIDList)
                        context.notifyMoviesContinueWatchingAdapter()
                        notifyDataSetChanged()
                    }
                } else if (AppConst.isMoviesFragmentResumedFrom() == "Top_Picks_Adapter") {
                    if (context is DashboardTVActivity) {
                        context.notifyTopPicksAdapterAfterResume(streamIDList)
                        context.notifyMoviesContinueWatchingAdapter()
                        notifyDataSetChanged()
                    }
                } else {
                    // The `!!` requires notifyMoviesRowByID to be non-null whenever this runs with
                    // a DashboardTVActivity context.
                    if (isLoaded == 1) {
                        notifyItemInserted(0)
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter()
                            context.notifyMoviesContinueWatchingAdapter()
                            context.notifyMoviesRowWithCategoryID(
                                notifyMoviesRowByID!!
                            )
                            context.favoriteRowInsertedMoviesFirstTime("")
                        }
                    } else {
                        // Index 0 is now the object just inserted, so these steps copy its fields
                        // onto itself and set liveStreamCounter to its list size.
                        val model: MoviesModelClass = categoriesList[0]
                        model.liveStreamCategoryName = favoriteMovieModelClass.liveStreamCategoryName
                        model.liveStreamCategoryID = favoriteMovieModelClass.liveStreamCategoryID
                        model.moviesList = favoriteMovieModelClass.moviesList
                        model.liveStreamCounter = favoriteMovieModelClass.moviesList.size
                        categoriesList[0] = model
                        // isLoaded 0 rebinds every row. Any other value except 1 reports an
                        // insertion and forwards streamIDList.
                        if (isLoaded == 0) {
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter()
                                context.notifyMoviesContinueWatchingAdapter()
                                notifyDataSetChanged()
                            }
                        } else {
                            notifyItemInserted(0)
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter()
                                context.notifyMoviesContinueWatchingAdapter()
                                context.notifySubAdapterWithStreamIDAfterResumeMovies(
                                    streamIDList
                                )
                            }
                        }
                    }
                }
            } else {

                // The existing favorites row is overwritten in place, as in addFavoritesInAdapter.
                val model: MoviesModelClass = categoriesList[0]
                model.liveStreamCategoryName = favoriteMovieModelClass.liveStreamCategoryName
                model.liveStreamCategoryID = favoriteMovieModelClass.liveStreamCategoryID
                model.moviesList = favoriteMovieModelClass.moviesList
                model.liveStreamCounter = favoriteMovieModelClass.moviesList.size
                categoriesList[0] = model
                if (AppConst.isMoviesFragmentResumedFrom() == "search") {
                    (context as DashboardTVActivity).notifyTopPicksAdapterAfterResume(streamIDList)
                    (context as DashboardTVActivity).notifyMoviesContinueWatchingAdapter()
                    notifyDataSetChanged()
                } else {
                    if (AppConst.isMoviesFragmentResumedFrom() == "Top_Picks_Adapter") {
                        (context as DashboardTVActivity).notifyTopPicksAdapterAfterResume(
                            streamIDList
                        )
                        (context as DashboardTVActivity).notifyMoviesContinueWatchingAdapter()
                        notifyDataSetChanged()
                    } else {
                        // isLoaded 0 refreshes only row 0 and the category named by
                        // notifyMoviesRowByID, which must be non-null.
                        if (isLoaded == 0) {
                            if (context is DashboardTVActivity) {
                                notifyItemChanged(0)
                                context.notifyMoviesRowWithCategoryID(
                                    notifyMoviesRowByID!!
                                )
                            }

                        } else {
                            // Any other isLoaded value acts only when the resume source is "".
                            // Otherwise the changed model is not reported.
                            if (AppConst.isMoviesFragmentResumedFrom() == "") {
                                if (context is DashboardTVActivity) {
                                    notifyItemChanged(0)
                                    context.notifyTopPicksAdapter()
                                    context.notifyMoviesContinueWatchingAdapter()
                                    context.notifySubAdapterWithStreamIDAfterResumeMovies(
                                        streamIDList
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same insert-or-overwrite logic as the other methods, but always rebinds every row
     * and makes no callbacks into the activity.
     */
    fun updateAdapterFromTopPicks(favoriteMovieModelClass: MoviesModelClass) {

        if (categoriesList.isNotEmpty()) {
            if (categoriesList[0].liveStreamCategoryID!! != "-1") {
                try {
                    categoriesList.add(0, favoriteMovieModelClass)
                    notifyDataSetChanged()
                } catch (e: Exception) {

                }
            } else {
                val model: MoviesModelClass = categoriesList[0]
                model.liveStreamCategoryName = favoriteMovieModelClass.liveStreamCategoryName
                model.liveStreamCategoryID = favoriteMovieModelClass.liveStreamCategoryID
                model.moviesList = favoriteMovieModelClass.moviesList
                model.liveStreamCounter = favoriteMovieModelClass.moviesList.size
                categoriesList[0] = model
                notifyDataSetChanged()
            }
        }
    }

}
