// Replacement for dpadrecyclerview's parent alignment: where DpadRecyclerView puts the focused
// child, a keyline at offset plus fraction of its size, kept from scrolling past the given edge.
package com.rubensousa.dpadrecyclerview

class ParentAlignment(
    val edge: Edge,
    val offset: Int,
    val fraction: Float,
    val isFractionEnabled: Boolean,
    val preferKeylineOverEdge: Boolean
) {
    enum class Edge {
        /** The start of the content stays at the start of the list. */
        MIN
    }
}
