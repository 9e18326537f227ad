package com.ralrarel.hydrogenxtvboxapp.utils

import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamsDBModel

object AppConst {
    const val LOGIN_SHARED_PREFERENCE = "loginPrefs"
    const val LOGIN_PREF_APP_TYPE = "appType"
    const val TYPE_M3U = "m3u"

    var shouldAnimateFragmentOnResume = true

    // The live favourites, read from the database by BaseActivity.
    var liveFavouritesList: ArrayList<LiveStreamsDBModel> = ArrayList()

    // Stream ids whose posters must redraw their favourite mark when the dashboard comes back.
    val moviesStreamIDsToNotify: ArrayList<String> = ArrayList()
    val seriesStreamIDsToNotify: ArrayList<String> = ArrayList()

    // Where the dashboard's movies or series were left for: "", "search" or "Top_Picks_Adapter".
    var moviesFragmentResumedFrom = ""
    var isSeriesFragmentResumedFrom = ""

    fun isMoviesFragmentResumedFrom(): String = moviesFragmentResumedFrom
}
