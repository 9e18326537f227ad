// Replacement for dpadrecyclerview's extra layout space strategy: how many pixels DpadRecyclerView
// lays out beyond its visible area, before the start and after the end.
package com.rubensousa.dpadrecyclerview

import androidx.recyclerview.widget.RecyclerView

interface ExtraLayoutSpaceStrategy {
    fun calculateStartExtraLayoutSpace(state: RecyclerView.State): Int = 0
    fun calculateEndExtraLayoutSpace(state: RecyclerView.State): Int = 0
}
