/*
 * Looks up the movie for the STREAM_ID extra in the local database and shows its name. It then
 * queues a Coil request that loads the movie's icon into the poster view, with the placeholder on
 * error.
 */
package com.ralrarel.hydrogenxtvboxapp.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import coil.imageLoader
import coil.request.ImageRequest
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.adapter.MoviePosterAdapter
import com.ralrarel.hydrogenxtvboxapp.utils.Common

/** A movie's info: its name and its poster, for the stream id it is opened with. */
class MoviesInfoActivity : BaseActivity() {

    /**
     * Holds the poster request once it is built; stays null when the movie isn't found.
     */
    var posterRequest: ImageRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies_info)
        val name = findViewById<TextView>(R.id.movie_name)
        val streamId = intent.getStringExtra(STREAM_ID)
        val movie = streamId?.let { Common.liveStreamDBHandler?.getStream(it, MoviePosterAdapter.TYPE) }
        // A missing extra and an id that isn't in the database both end here, and no image request
        // is made.
        if (movie == null) {
            name.setText(R.string.movie_not_found)
            return
        }
        name.text = movie.name
        val request = ImageRequest.Builder(this)
            .data(movie.streamIcon)
            .target(findViewById<ImageView>(R.id.movie_poster))
            .error(R.drawable.poster_placeholder)
            .listener(MoviesInfoActivityVodInfoOneStreamListener())
            .build()
        posterRequest = request
        imageLoader.enqueue(request)
    }

    companion object {
        const val STREAM_ID = "STREAM_ID"
    }
}
