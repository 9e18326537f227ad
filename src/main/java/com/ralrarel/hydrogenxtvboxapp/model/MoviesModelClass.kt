package com.ralrarel.hydrogenxtvboxapp.model

// One dashboard row of movies: a category (id "-1" is the favourites row) and its movies.
class MoviesModelClass {
    var liveStreamCategoryID: String? = null
    var liveStreamCategoryName: String? = null
    var liveStreamCounter: Int? = null
    var moviesList: ArrayList<LiveStreamsDBModel> = ArrayList()
    var currentIndexPosition: Int? = 0
}
