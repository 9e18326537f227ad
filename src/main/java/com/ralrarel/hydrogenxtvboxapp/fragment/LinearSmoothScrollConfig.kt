/*
 * Gives DpadRecyclerView smooth scrolls a fixed 320 ms duration and the injected linear
 * interpolator, whatever the scroll distance dx and dy.
 */
package com.ralrarel.hydrogenxtvboxapp.fragment

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class LinearSmoothScrollConfig(private val linearInterpolator: LinearInterpolator) : DpadRecyclerView.SmoothScrollByBehavior {
    override fun configSmoothScrollByDuration(dx: Int, dy: Int): Int {
        // A 10 px scroll and a 1000 px scroll both last 320 ms.
        return 320
    }

    override fun configSmoothScrollByInterpolator(dx: Int, dy: Int): Interpolator? {
        return linearInterpolator
    }
}
