/*
 * Holds a category's id, name, and a stream count that starts at 0.
 */
package com.ralrarel.hydrogenxtvboxapp.model

class LiveStreamCategoryIdDBModel {
    var liveStreamCategoryID: String? = null
    var liveStreamCategoryName: String? = null
    var liveStreamCounter: Int = 0
}
