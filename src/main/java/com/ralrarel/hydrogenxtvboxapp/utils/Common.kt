package com.ralrarel.hydrogenxtvboxapp.utils

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler

object Common {
    // Set up for every screen by BaseActivity.
    var liveStreamDBHandler: LiveStreamDBHandler? = null

    fun isSelectedLocaleRTL(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    // The login type kept in the login preferences ("" when none is kept).
    fun getCurrentAPPType(context: Context): String =
        context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .getString(AppConst.LOGIN_PREF_APP_TYPE, "") ?: ""

    fun convertPixeltoDp(px: Int, context: Context): Int =
        (px / context.resources.displayMetrics.density).toInt()

    /** Runs loadMore when focus comes into one of the last nearEnd rows of the list. */
    fun onFocusNearEnd(rows: RecyclerView, nearEnd: Int, loadMore: () -> Unit) {
        rows.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            val row = newFocus?.let { rows.findContainingViewHolder(it) } ?: return@addOnGlobalFocusChangeListener
            if (row.bindingAdapterPosition >= (rows.adapter?.itemCount ?: 0) - nearEnd) loadMore()
        }
    }
}
