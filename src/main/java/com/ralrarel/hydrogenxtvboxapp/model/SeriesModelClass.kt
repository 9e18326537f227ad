package com.ralrarel.hydrogenxtvboxapp.model

// One dashboard row of series: a category (id "-1" is the favourites row) and its series.
class SeriesModelClass {
    var liveStreamCategoryID: String? = null
    var liveStreamCategoryName: String? = null
    var liveStreamCounter: Int? = null
    var seriesList: ArrayList<SeriesDBModel> = ArrayList()
    var currentIndexPosition: Int? = 0
}
