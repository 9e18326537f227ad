/*
 * Feeds a vertical TV list of series category rows, each showing a header and a horizontal
 * DpadRecyclerView of posters backed by its own SeriesPosterAdapter. A favorites row, marked by
 * category ID "-1", is kept at index 0 of categoriesList, and the add, update and remove methods
 * change that same caller-owned ArrayList in place before notifying this adapter. Most of them
 * then call back into DashboardTVActivity so the other adapters refresh as well. Which refreshes
 * run depends on a mode argument, the position argument and the shared globals
 * AppConst.seriesStreamIDsToNotify and AppConst.isSeriesFragmentResumedFrom.
 */
package com.ralrarel.hydrogenxtvboxapp.adapter

import com.rubensousa.dpadrecyclerview.ExtraLayoutSpaceStrategy
import android.annotation.SuppressLint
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
import com.ralrarel.hydrogenxtvboxapp.model.SeriesModelClass
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import com.rubensousa.dpadrecyclerview.ParentAlignment

/**
 * Lint is silenced for the whole class because several methods below refresh the full list with
 * notifyDataSetChanged.
 */
@SuppressLint("NotifyDataSetChanged")
class SeriesCategoriesAdapter(
        private val context: Context,
        private val categoriesList: ArrayList<SeriesModelClass>,
        private val posterBGColorPalleteView: View,
        private val lifecycleScope: LifecycleCoroutineScope,
        private val liveStreamDBHandler: LiveStreamDBHandler?,
        private val firebaseDBReference: DatabaseReference?,
        private val rootNode: String
) : RecyclerView.Adapter<SeriesCategoriesAdapter.ViewHolder>() {

    /**
     * The layout is picked by locale direction, so both layouts must hold views with the ids
     * mainRecyclerView, category_name and rootContainer; ViewHolder looks them up as non-null
     * properties and would throw during construction otherwise.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (Common.isSelectedLocaleRTL(context)) {
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.poster_layout_rtl, parent, false))
        } else {
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.poster, parent, false))
        }
    }

    /**
     * Rows with no series are still counted here; onBindViewHolder hides them instead of leaving
     * them out, so positions stay equal to categoriesList indices.
     */
    override fun getItemCount(): Int {
        return categoriesList.size
    }

    //setup data to the recyclerview with its corresponding view and also poster adapter object
    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Any exception while binding is caught and dropped, so the holder keeps whatever state it
        // had before this bind.
        try {
            if (categoriesList.get(position).seriesList.size > 0) {
                // A recycled holder may come from a hidden empty row.
                holder.rootContainer.setVisibility(View.VISIBLE)
                holder.categoryName.setVisibility(View.VISIBLE)
                holder.mainRecyclerView.setVisibility(View.VISIBLE)
                if (Common.isSelectedLocaleRTL(context)) {
                    // The favorites row shows the real size of its list, while other rows show
                    // liveStreamCounter, or 0 when it is null; a favorites row with 4 series shows
                    // "4" whatever its counter holds. The RTL format string takes the count first
                    // and the name second.
                    val listCount = if (categoriesList.get(position).liveStreamCategoryID == "-1") {
                        categoriesList.get(position).seriesList.size
                    } else categoriesList.get(position).liveStreamCounter ?: 0
                    holder.categoryName.text = context.getString(R.string.vod_title_count_rtl, listCount.toString(), categoriesList.get(position).liveStreamCategoryName)
                } else {
                    val listCount = if (categoriesList.get(position).liveStreamCategoryID == "-1") {
                        categoriesList.get(position).seriesList.size
                    } else categoriesList.get(position).liveStreamCounter ?: 0
                    holder.categoryName.text = context.getString(R.string.vod_title_count, categoriesList.get(position).liveStreamCategoryName, listCount.toString())
                }

                // Half the row width is laid out ahead of the visible start and nothing past the
                // end; a 1920 px wide row keeps 960 px of extra posters on the start side.
                holder.mainRecyclerView.setExtraLayoutSpaceStrategy(object : ExtraLayoutSpaceStrategy {
                    override fun calculateStartExtraLayoutSpace(state: RecyclerView.State): Int {
                        return holder.mainRecyclerView.width / 2
                    }

                    override fun calculateEndExtraLayoutSpace(state: RecyclerView.State): Int {
                        //extra layout space is only provided at the beginning
                        return 0
                    }
                })

                // A fresh poster adapter is built on every bind. The `!!` on currentIndexPosition
                // throws when it is null, and the catch above then leaves this row without a new
                // adapter. The title passed in is built as "name (counter)" from the raw counter.
                val adapter = SeriesPosterAdapter(context, categoriesList.get(position).seriesList, posterBGColorPalleteView, categoriesList.get(position).currentIndexPosition!!, lifecycleScope, liveStreamDBHandler, firebaseDBReference, rootNode, categoriesList.get(position).liveStreamCategoryName + " (" + categoriesList.get(position).liveStreamCounter + ")")

                val offset = Common.convertPixeltoDp(35, context)
                // The focused poster is aligned against the MIN edge using the offset computed
                // above and a 0.45f fraction.
                holder.mainRecyclerView.setParentAlignment(ParentAlignment(ParentAlignment.Edge.MIN, offset, 0.45f, true, false), true)

                val interpolator: Interpolator = LinearInterpolator()
                // Every smooth scroll takes a fixed 200 ms whatever its distance, and all scrolls
                // of this row reuse the single linear interpolator made above.
                holder.mainRecyclerView.setSmoothScrollBehavior(object : DpadRecyclerView.SmoothScrollByBehavior {
                    override fun configSmoothScrollByDuration(
                            dx: Int,
                            dy: Int
                    ): Int {
                        return 200
                    }

                    override fun configSmoothScrollByInterpolator(
                            dx: Int,
                            dy: Int
                    ): Interpolator? {
                        return interpolator
                    }
                })

                // With both flags false, D-pad focus cannot leave the row past its first or last
                // poster.
                holder.mainRecyclerView.setFocusOutAllowed(false, false)

                // The adapter is attached only after alignment, layout space and scroll behavior
                // are configured on the row.
                holder.mainRecyclerView.setAdapter(adapter)
            } else {
                // An empty category collapses all three views; the VISIBLE calls above undo this
                // when the holder is reused for a non-empty row.
                holder.rootContainer.setVisibility(View.GONE)
                holder.categoryName.setVisibility(View.GONE)
                holder.mainRecyclerView.setVisibility(View.GONE)
            }
        } catch (e: Exception) {
        }
    }

    //this adds favorite list in the mainRecyclerView List
    fun addFavoritesInAdapter(favoriteSeriesModelClass: SeriesModelClass, seriesPosition: Int, whichMode: String?, seriesResumedFrom: String?, categoryId: String?) {
        // Nothing happens on an empty list. When row 0 is already the favorites row it is
        // overwritten in place; otherwise the new row is inserted at index 0, and whichMode or
        // seriesPosition then picks which other adapters refresh.
        if (categoriesList.size > 0) {
            // The first row's category ID must be non-null here, since `!!` throws and this branch
            // has no catch.
            if (categoriesList[0].liveStreamCategoryID!! == "-1") {
                //updating this fav row in mainAdapter
                val updateFevRow = categoriesList[0]
                updateFevRow.liveStreamCategoryName = favoriteSeriesModelClass.liveStreamCategoryName

                updateFevRow.liveStreamCategoryID = favoriteSeriesModelClass.liveStreamCategoryID

                updateFevRow.seriesList = favoriteSeriesModelClass.seriesList

                updateFevRow.liveStreamCounter = favoriteSeriesModelClass.seriesList.size

                categoriesList[0] = updateFevRow
                // Row 0 is rebound before the mode checks, so the favorites row refreshes even
                // when whichMode is null.
                notifyItemChanged(0)

                // A null mode stops after the row refresh. For the empty mode the context must be
                // a DashboardTVActivity, because the casts are unchecked; categoryId.toString()
                // turns a null ID into the text "null", while the second call gets it unchanged.
                if (whichMode == null) return
                if (whichMode == "") {
                    (context as DashboardTVActivity).notifyTopPicksAdapter(categoryId.toString())
                    (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(categoryId)
                } else if (whichMode == "continue_watching") {
                    // "continue_watching" and "top_picks" each redraw this whole list and then
                    // notify the other of the two adapters, not the one named by the mode.
                    notifyDataSetChanged()
                    if (context is DashboardTVActivity) context.notifyTopPicksAdapter()
                } else if (whichMode == "top_picks") {
                    notifyDataSetChanged()
                    if (context is DashboardTVActivity) context.notifySeriesContinueWatchingAdapter()
                } else if (whichMode == "updateFromfirebase") {
                    // Exceptions from the callbacks are swallowed so the update cannot fail the
                    // caller.
                    try {
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter(categoryId)
                            context.notifySeriesContinueWatchingAdapterFavorites(categoryId)
                        }

                        // The shared AppConst IDs are copied into a new list before being passed
                        // on; when there are none, the method returns without that last
                        // notification.
                        val notifyStreamIds = ArrayList<String>()
                        if (AppConst.seriesStreamIDsToNotify.isEmpty()) {
                            return
                        } else {
                            notifyStreamIds.addAll(AppConst.seriesStreamIDsToNotify)
                        }

                        (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeSeries(notifyStreamIds)
                    } catch (e: Exception) {
                    }
                }
            } else {
                // The inserted object becomes row 0 directly, and notifyItemInserted runs before
                // any mode handling so every later position shifts down by one.
                try {
                    //Add Fav row at first position
                    categoriesList.add(0, favoriteSeriesModelClass)
                    notifyItemInserted(0)

                    // seriesPosition 1 is checked before whichMode and wins over every mode value.
                    if (seriesPosition == 1) {
                        if (context is DashboardTVActivity) {
                            context.favoriteRowInsertedSeriesFirstTime(whichMode)
                            context.notifyTopPicksAdapter(categoryId.toString())
                            context.notifySeriesContinueWatchingAdapterFavorites(categoryId)
                        }
                    } else if (whichMode == "top_picks") {
                        notifyDataSetChanged()
                        if (context is DashboardTVActivity) context.notifySeriesContinueWatchingAdapter()
                    } else if (whichMode == "continue_watching") {
                        notifyDataSetChanged()
                        if (context is DashboardTVActivity) context.notifyTopPicksAdapter()
                    } else if (whichMode == "updateFromfirebase") {
                        try {
                            // In firebase mode, a position of 0 or 1 sends the favorites' series
                            // IDs to the top picks adapter, while larger positions use the plain
                            // refreshes.
                            if (seriesPosition <= 1) {
                                //collect the series IDs of the favorites row
                                val listOfIDs = ArrayList<String>()
                                try {
                                    if (favoriteSeriesModelClass.seriesList.isNotEmpty()) {
                                        for (item in favoriteSeriesModelClass.seriesList) {
                                            // Null items and items without a seriesID are skipped,
                                            // so listOfIDs can be shorter than seriesList.
                                            if (item != null && item.seriesID != null) {
                                                listOfIDs.add(item.seriesID.toString())
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                }

                                (context as DashboardTVActivity).notifyTopPicksAdapterAfterResume(listOfIDs)
                                (context as DashboardTVActivity).favoriteRowInsertedSeriesFirstTime(whichMode)
                                (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(categoryId)

                                val notifyStreamIds = ArrayList<String>()
                                // An empty shared ID list ends the method here, after the other
                                // callbacks have already run.
                                if (AppConst.seriesStreamIDsToNotify.isEmpty()) {
                                    return
                                } else {
                                    notifyStreamIds.addAll(AppConst.seriesStreamIDsToNotify)
                                }

                                (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeSeries(notifyStreamIds)
                            } else {
                                (context as DashboardTVActivity).notifyTopPicksAdapter()
                                (context as DashboardTVActivity).notifySeriesContinueWatchingAdapter()

                                val notifyStreamIds = ArrayList<String>()
                                // Same early return as above for the plain refresh path.
                                if (AppConst.seriesStreamIDsToNotify.isEmpty()) {
                                    return
                                } else {
                                    notifyStreamIds.addAll(AppConst.seriesStreamIDsToNotify)
                                }

                                (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeSeries(notifyStreamIds)
                            }
                        } catch (e: Exception) {
                        }
                    } else if (whichMode == "resumed") {
                        (context as DashboardTVActivity).notifyTopPicksAdapter(categoryId.toString())
                        (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(categoryId)
                        (context as DashboardTVActivity).favoriteRowInsertedSeriesFirstTime(whichMode)
                    } else {
                        (context as DashboardTVActivity).notifyTopPicksAdapter(categoryId.toString())
                        (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(categoryId)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Appends a page of categories and announces only the new range; with 10 rows and 5 new ones,
     * positions 10 to 14 are inserted. An empty page notifies a range of 0 and still hides the
     * loader.
     */
    fun addMoreData(newSeriesList: ArrayList<SeriesModelClass>) {
        try {
            val curSize = categoriesList.size
            categoriesList.addAll(newSeriesList)
            notifyItemRangeInserted(curSize, newSeriesList.size)
            //Hide the loader
            if (context is DashboardTVActivity) context.hideLoader()
        } catch (e: Exception) {
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // init the item view's
        var mainRecyclerView: DpadRecyclerView = itemView.findViewById(R.id.mainRecyclerView)
        /**
         * These lookups run once per holder, and the views are reused across binds.
         */
        var categoryName: TextView = itemView.findViewById(R.id.category_name)
        var rootContainer: ConstraintLayout = itemView.findViewById(R.id.rootContainer)
    }

    /**
     * Only the first row with a matching ID is refreshed because of the break; no match means no
     * notification.
     */
    fun notifyRowWithCategoryID(categoryID: String) {
        for (i in categoriesList.indices) {
            if (categoriesList[i].liveStreamCategoryID == categoryID) {
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Returns true only when row 0 was the favorites row and was removed, so the caller can tell
     * whether anything changed.
     */
    fun removeFavoriteRow(): Boolean {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                //removing the fav row from mainAdapter
                categoriesList.removeAt(0)
                notifyItemRemoved(0)
                return true
            }
        }
        return false
    }

    /**
     * Only whichMode 1 reports the removal to the activity with whichMainPosition; any other value
     * just removes and animates the row.
     */
    fun removeFavoritesRowFromAdapter(whichMode: Int, whichMainPosition: Int) {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                //removing the fav row from mainAdapter
                categoriesList.removeAt(0)
                notifyItemRemoved(0)
                if (whichMode == 1) {
                    (context as DashboardTVActivity).favoriteRowRemovedSeries(whichMainPosition)
                }
            }
        }
    }

    /**
     * Same removal as above but redraws the whole list instead of animating a single removal.
     */
    fun removeFavoritesRowFromTopPicks() {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                //removing the fav row from mainAdapter
                categoriesList.removeAt(0)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Refreshes after the screen resumes. The branch is chosen first by where AppConst says the
     * fragment resumed from, then by seriesPosition.
     */
    fun updateAdapterAfterResume(favoriteSeriesModelClass: SeriesModelClass, seriesPosition: Int, categoryId: String?, streamIDList: ArrayList<String>) {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID!! == "-1") {
                //updating this fav row in mainAdapter
                val updateFevRow = categoriesList[0]
                updateFevRow.liveStreamCategoryName = favoriteSeriesModelClass.liveStreamCategoryName

                updateFevRow.liveStreamCategoryID = favoriteSeriesModelClass.liveStreamCategoryID

                updateFevRow.seriesList = favoriteSeriesModelClass.seriesList

                updateFevRow.liveStreamCounter = favoriteSeriesModelClass.seriesList.size

                categoriesList[0] = updateFevRow

                // Resuming from search or top picks redraws everything and stops, skipping the
                // position checks.
                if (AppConst.isSeriesFragmentResumedFrom == "search" || AppConst.isSeriesFragmentResumedFrom == "Top_Picks_Adapter") {
                    (context as DashboardTVActivity).notifyTopPicksAdapterAfterResume(streamIDList)
                    (context as DashboardTVActivity).notifySeriesContinueWatchingAdapter()
                    notifyDataSetChanged()
                    return
                } else if (seriesPosition == 0) {
                    if (context is DashboardTVActivity) {
                        notifyItemChanged(0)
                        context.notifySeriesRowWithCategoryID(categoryId!!)
                    }
                } else if (AppConst.isSeriesFragmentResumedFrom == "" && context is DashboardTVActivity) {
                    notifyItemChanged(0)
                    context.notifyTopPicksAdapter()
                    context.notifySeriesContinueWatchingAdapter()
                    context.notifySubAdapterWithStreamIDAfterResumeSeries(streamIDList)
                }
            } else {

                // No insert notification is sent here; each branch below decides how the list is
                // refreshed.
                categoriesList.add(0, favoriteSeriesModelClass)

                if (AppConst.isSeriesFragmentResumedFrom == "search" || AppConst.isSeriesFragmentResumedFrom == "Top_Picks_Adapter") {
                    // The search or top picks path sends only the ID refresh here and then reaches
                    // the full redraw at the end of the method.
                    if (context !is DashboardTVActivity) return
                    context.notifyTopPicksAdapterAfterResume(streamIDList)
                } else if (seriesPosition == 1) {
                    // Position 1 announces the insert, refreshes the related adapters and the
                    // category row, and returns before the full redraw.
                    notifyItemInserted(0)

                    if (context is DashboardTVActivity) {
                        context.notifyTopPicksAdapter()
                        context.notifySeriesContinueWatchingAdapter()
                        context.notifySeriesRowWithCategoryID(categoryId!!)
                        context.favoriteRowInsertedSeriesFirstTime("")
                    }
                    return
                } else {
                    //update old fav row
                    val updateFevRow = categoriesList[0]
                    updateFevRow.liveStreamCategoryName = favoriteSeriesModelClass.liveStreamCategoryName

                    updateFevRow.liveStreamCategoryID = favoriteSeriesModelClass.liveStreamCategoryID

                    updateFevRow.seriesList = favoriteSeriesModelClass.seriesList

                    updateFevRow.liveStreamCounter = favoriteSeriesModelClass.seriesList.size

                    categoriesList[0] = updateFevRow
                    // A nonzero position announces the insert and returns; position 0 falls
                    // through to the full redraw below.
                    if (seriesPosition != 0) {
                        notifyItemInserted(0)

                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter()
                            context.notifySeriesContinueWatchingAdapter()
                            context.notifySubAdapterWithStreamIDAfterResumeSeries(streamIDList)
                        }
                        return
                    } else {
                        if (context !is DashboardTVActivity) return
                        context.notifyTopPicksAdapter()
                    }
                }
                // Every path that reaches here has already returned unless context is a
                // DashboardTVActivity, which lets these calls compile without a cast.
                context.notifySeriesContinueWatchingAdapter()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Same update or insert of the favorites row as above, but it always redraws the whole list
     * and sends no activity callbacks; on an empty list nothing is inserted.
     */
    fun updateAdapterFromTopPicks(favoriteSeriesModelClass: SeriesModelClass) {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID!! == "-1") {
                //updating this fav row in mainAdapter
                val updateFevRow = categoriesList[0]
                updateFevRow.liveStreamCategoryName = favoriteSeriesModelClass.liveStreamCategoryName

                updateFevRow.liveStreamCategoryID = favoriteSeriesModelClass.liveStreamCategoryID

                updateFevRow.seriesList = favoriteSeriesModelClass.seriesList

                updateFevRow.liveStreamCounter = favoriteSeriesModelClass.seriesList.size

                categoriesList[0] = updateFevRow
                notifyDataSetChanged()
            } else {
                try {
                    //Add Fav row at first position
                    categoriesList.add(0, favoriteSeriesModelClass)
                    notifyDataSetChanged()
                } catch (e: Exception) {
                }
            }
        }
    }
}
