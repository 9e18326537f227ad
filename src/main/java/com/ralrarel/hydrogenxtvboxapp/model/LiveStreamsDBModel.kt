package com.ralrarel.hydrogenxtvboxapp.model

// A live channel or a movie as the database holds it.
class LiveStreamsDBModel {
    var streamId: String? = null
    var name: String? = null
    var streamIcon: String? = null
    var categoryId: String? = null
    var streamType: String? = null
    var url: String? = null
    var epgChannelId: String? = null
}
