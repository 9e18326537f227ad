/*
 * Binds a list of movie streams to poster items and links each one to the rest of the app. A click
 * stores resumedFrom in AppConst and opens MoviesInfoActivity with the stream id. A long press
 * flips the favourite in the database on IO, queues the id in AppConst.moviesStreamIDsToNotify and
 * asks the dashboard to refresh. The list is held by reference, so notifyStreamIDs reads the same
 * entries the rows show.
 */
package com.ralrarel.hydrogenxtvboxapp.adapter

import android.content.Context
import android.content.Intent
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
import com.ralrarel.hydrogenxtvboxapp.activity.MoviesInfoActivity
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamsDBModel
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One row of movie posters: name, image and favourite mark. A click opens the movie's info
 * screen (marking where the dashboard was left for); a long press toggles the movie as a
 * favourite.
 */
class MoviePosterAdapter(
    private val context: Context,
    private val moviesList: ArrayList<LiveStreamsDBModel>,
    private val posterBGColorPalleteView: View,
    private val currentIndexPosition: Int,
    private val liveStreamDBHandler: LiveStreamDBHandler?,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val firebaseDBReference: DatabaseReference?,
    private val rootNode: String,
    private val title: String,
    private val resumedFrom: String = ""
) : RecyclerView.Adapter<MoviePosterAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.poster_image)
        val name: TextView = itemView.findViewById(R.id.poster_name)
        val favourite: View = itemView.findViewById(R.id.poster_favourite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.poster_item, parent, false))

    override fun getItemCount(): Int = moviesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = moviesList[position]
        holder.name.text = movie.name
        // The row title followed by the movie name, which accessibility services read out, for
        // example the continue-watching title with the film's name.
        holder.itemView.contentDescription = title + ": " + movie.name
        holder.image.load(movie.streamIcon) { error(R.drawable.poster_placeholder) }
        holder.favourite.visibility =
            if (liveStreamDBHandler?.isFavourite(movie.streamId, TYPE) == true) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            AppConst.moviesFragmentResumedFrom = resumedFrom
            context.startActivity(Intent(context, MoviesInfoActivity::class.java)
                .putExtra(MoviesInfoActivity.STREAM_ID, movie.streamId))
        }
        holder.itemView.setOnLongClickListener {
            // With no stream id the press isn't consumed and nothing is toggled.
            val streamId = movie.streamId ?: return@setOnLongClickListener false
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { liveStreamDBHandler?.toggleFavourite(streamId, TYPE) }
                // Queued only after the write finishes, so the refresh that follows reads the new
                // favourite state.
                AppConst.moviesStreamIDsToNotify.add(streamId)
                (context as? DashboardTVActivity)?.refreshMoviesFavourites()
            }
            // Consuming the long press keeps it from also counting as a click that opens the info
            // screen.
            true
        }
    }

    /** Redraws the posters of these stream ids. */
    fun notifyStreamIDs(streamIDs: List<String>) {
        // Example: for ids [c, x] over posters a, b, c, only position 2 is redrawn, and x matches
        // nothing.
        moviesList.forEachIndexed { index, movie -> if (movie.streamId in streamIDs) notifyItemChanged(index) }
    }

    companion object {
        const val TYPE = "movie"
    }
}
