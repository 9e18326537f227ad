package com.ralrarel.hydrogenxtvboxapp.fragment

import kotlinx.coroutines.CoroutineScope

// Coroutine body that reloads the favourites from the local database.
class LocalDbFavoritesAdapterUpdate (private val fragment: MoviesFragment) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs on whichever dispatcher the caller launches this body with.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.getFavouritesFromDB()
    }
}
