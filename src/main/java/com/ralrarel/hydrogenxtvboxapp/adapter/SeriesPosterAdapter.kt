/*
 * Binds series to poster items with the same layout as the movie rows, but with no click action. A
 * long press flips the series favourite in the database on IO and queues its id in
 * AppConst.seriesStreamIDsToNotify. It then asks the dashboard to rebuild the series Favourites
 * row, and that refresh copies and clears the queued ids. The list is held by reference for
 * notifyStreamIDs.
 */
package com.ralrarel.hydrogenxtvboxapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.firebase.database.DatabaseReference
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.activity.DashboardTVActivity
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import com.ralrarel.hydrogenxtvboxapp.model.SeriesDBModel
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One row of series posters: name, cover and favourite mark; a long press toggles the favourite. */
class SeriesPosterAdapter(
    private val context: Context,
    private val seriesList: ArrayList<SeriesDBModel>,
    private val posterBGColorPalleteView: View,
    private val currentIndexPosition: Int,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val liveStreamDBHandler: LiveStreamDBHandler?,
    private val firebaseDBReference: DatabaseReference?,
    private val rootNode: String,
    private val title: String
) : RecyclerView.Adapter<SeriesPosterAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.poster_image)
        val name: TextView = itemView.findViewById(R.id.poster_name)
        val favourite: View = itemView.findViewById(R.id.poster_favourite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.poster_item, parent, false))

    override fun getItemCount(): Int = seriesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val series = seriesList[position]
        holder.name.text = series.name
        holder.itemView.contentDescription = title + ": " + series.name
        // Coil loads the cover and shows the placeholder when the load fails.
        holder.cover.load(series.cover) { error(R.drawable.poster_placeholder) }
        holder.favourite.visibility =
            if (liveStreamDBHandler?.isFavourite(series.seriesID, TYPE) == true) View.VISIBLE else View.GONE
        holder.itemView.setOnLongClickListener {
            // With no series id the long press isn't consumed and nothing changes.
            val seriesID = series.seriesID ?: return@setOnLongClickListener false
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { liveStreamDBHandler?.toggleFavourite(seriesID, TYPE) }
                // The id is queued after the write, so the refresh that follows reads the new
                // favourite state.
                AppConst.seriesStreamIDsToNotify.add(seriesID)
                (context as? DashboardTVActivity)?.refreshSeriesFavourites()
            }
            // Consuming the press ends its handling here.
            true
        }
    }

    /** Redraws the posters of these series ids. */
    fun notifyStreamIDs(seriesIDs: List<String>) {
        // Only positions whose id is in the list are redrawn; a null id never matches.
        seriesList.forEachIndexed { index, series -> if (series.seriesID in seriesIDs) notifyItemChanged(index) }
    }

    companion object {
        const val TYPE = "series"
    }
}
