/*
 * Holds one series' id, name, cover and category id, all nullable.
 */
package com.ralrarel.hydrogenxtvboxapp.model

class SeriesDBModel {
    var seriesID: String? = null
    var name: String? = null
    var cover: String? = null
    var categoryId: String? = null
}
