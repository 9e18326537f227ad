/*
 * Inflates the movies fragment layout and keeps its root together with the slider and category row
 * lists found by id; the private constructor leaves inflate as the only way to make one.
 */
package com.ralrarel.hydrogenxtvboxapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralrarel.hydrogenxtvboxapp.R
import com.rubensousa.dpadrecyclerview.DpadRecyclerView

// View binding of res/layout/fragment_movies.xml, written by hand as no generator runs here.
class FragmentMoviesBinding private constructor(
    val root: View,
    val rvSliderMovies: DpadRecyclerView,
    val rvMovieCategories: DpadRecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMoviesBinding {
            // With attachToParent true, LayoutInflater returns the parent, so root is then the
            // parent view.
            val root = inflater.inflate(R.layout.fragment_movies, parent, attachToParent)
            return FragmentMoviesBinding(root, root.findViewById(R.id.rv_slider_movies),
                root.findViewById(R.id.rv_movie_categories))
        }
    }
}
