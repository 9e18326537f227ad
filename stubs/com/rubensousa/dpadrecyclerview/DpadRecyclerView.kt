// Replacement for dpadrecyclerview's DpadRecyclerView (the library is not served): a RecyclerView
// that lays out its own linear layout manager from android:orientation, with the extra layout
// space, parent alignment on focus, smooth scroll behaviour, focus-out and layout-completed hooks
// that the app calls.
package com.rubensousa.dpadrecyclerview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class DpadRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    interface SmoothScrollByBehavior {
        fun configSmoothScrollByDuration(dx: Int, dy: Int): Int
        fun configSmoothScrollByInterpolator(dx: Int, dy: Int): Interpolator?
    }

    interface OnLayoutCompletedListener {
        fun onLayoutCompleted(state: State)
    }

    private var extraLayoutSpaceStrategy: ExtraLayoutSpaceStrategy? = null
    private var parentAlignment: ParentAlignment? = null
    private var smoothAlignment = false
    private var smoothScrollBehavior: SmoothScrollByBehavior? = null
    private var focusOutFront = true
    private var focusOutBack = true
    private val layoutCompletedListeners = ArrayList<OnLayoutCompletedListener>()

    init {
        val orientation = attrs?.getAttributeIntValue(ANDROID_NAMESPACE, "orientation", VERTICAL) ?: VERTICAL
        // The stub always installs a LinearLayoutManager subclass picked by android:orientation
        // alone, whereas the library's DpadRecyclerView sets up its own pivot layout manager.
        layoutManager = DpadLayoutManager(context, orientation)
    }

    fun setExtraLayoutSpaceStrategy(strategy: ExtraLayoutSpaceStrategy?) {
        extraLayoutSpaceStrategy = strategy
        requestLayout()
    }

    fun setParentAlignment(alignment: ParentAlignment, smooth: Boolean) {
        parentAlignment = alignment
        smoothAlignment = smooth
    }

    fun setSmoothScrollBehavior(behavior: SmoothScrollByBehavior?) {
        smoothScrollBehavior = behavior
    }

    /** Whether focus may leave this list past its first (front) or its last (back) item. */
    fun setFocusOutAllowed(throughFront: Boolean, throughBack: Boolean) {
        focusOutFront = throughFront
        focusOutBack = throughBack
    }

    fun addOnLayoutCompletedListener(listener: OnLayoutCompletedListener) {
        layoutCompletedListeners.add(listener)
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        val behavior = smoothScrollBehavior ?: return super.smoothScrollBy(dx, dy)
        smoothScrollBy(dx, dy, behavior.configSmoothScrollByInterpolator(dx, dy),
            behavior.configSmoothScrollByDuration(dx, dy))
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        val found = super.focusSearch(focused, direction)
        if (found != null && isInside(found)) return found
        val horizontal = (layoutManager as? LinearLayoutManager)?.orientation == HORIZONTAL
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val front = if (!horizontal) View.FOCUS_UP else if (rtl) View.FOCUS_RIGHT else View.FOCUS_LEFT
        val back = if (!horizontal) View.FOCUS_DOWN else if (rtl) View.FOCUS_LEFT else View.FOCUS_RIGHT
        if (direction == front && !focusOutFront || direction == back && !focusOutBack) return focused
        return found
    }

    private fun isInside(view: View): Boolean {
        var parent = view.parent
        while (parent != null) {
            if (parent === this) return true
            parent = parent.parent
        }
        return false
    }

    /** How far to scroll so that the child sits on the parent alignment's keyline. */
    private fun alignmentDelta(child: View, alignment: ParentAlignment, horizontal: Boolean): Int {
        val size = if (horizontal) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom
        val start = if (horizontal) paddingLeft else paddingTop
        var keyline = start + alignment.offset
        if (alignment.isFractionEnabled) keyline += (size * alignment.fraction).toInt()
        val childStart = if (horizontal) child.left else child.top
        // Edge.MIN: never scroll back past the start of the content (a linear layout has nothing
        // before it to show, so the edge wins over the keyline either way).
        val scrolled = if (horizontal) computeHorizontalScrollOffset() else computeVerticalScrollOffset()
        return maxOf(childStart - keyline, -scrolled)
    }

    private inner class DpadLayoutManager(context: Context, orientation: Int) :
        LinearLayoutManager(context, orientation, false) {

        override fun calculateExtraLayoutSpace(state: State, extraLayoutSpace: IntArray) {
            val strategy = extraLayoutSpaceStrategy ?: return super.calculateExtraLayoutSpace(state, extraLayoutSpace)
            extraLayoutSpace[0] = strategy.calculateStartExtraLayoutSpace(state)
            extraLayoutSpace[1] = strategy.calculateEndExtraLayoutSpace(state)
        }

        override fun onLayoutCompleted(state: State) {
            super.onLayoutCompleted(state)
            layoutCompletedListeners.forEach { it.onLayoutCompleted(state) }
        }

        /**
         * Only the parent keyline is applied here; the library's DpadRecyclerView also places the
         * child by a child alignment, which this stub has no way to set.
         */
        override fun requestChildRectangleOnScreen(
            parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
        ): Boolean {
            val alignment = parentAlignment
                ?: return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
            val horizontal = orientation == HORIZONTAL
            val delta = alignmentDelta(child, alignment, horizontal)
            if (delta == 0) return false
            val dx = if (horizontal) delta else 0
            val dy = if (horizontal) 0 else delta
            if (smoothAlignment && !immediate) parent.smoothScrollBy(dx, dy) else parent.scrollBy(dx, dy)
            return true
        }
    }

    private companion object {
        const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"
    }
}
