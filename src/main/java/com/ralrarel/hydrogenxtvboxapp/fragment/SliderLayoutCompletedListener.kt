/*
 * After each completed layout, copies the slider list's current layout manager into the fragment,
 * or null when the binding is gone.
 */
package com.ralrarel.hydrogenxtvboxapp.fragment

import androidx.recyclerview.widget.RecyclerView

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class SliderLayoutCompletedListener(private val fragment: MoviesFragment) : DpadRecyclerView.OnLayoutCompletedListener {
    override fun onLayoutCompleted(state: RecyclerView.State) {
        fragment.layoutManagerMoviesSlider = fragment.binding?.rvSliderMovies?.layoutManager
    }
}
