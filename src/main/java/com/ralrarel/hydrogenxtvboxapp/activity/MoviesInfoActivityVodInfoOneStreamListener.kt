package com.ralrarel.hydrogenxtvboxapp.activity

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Every override only forwards to the ImageRequest.Listener default, so behavior matches that interface's own
 * defaults.
 */
class MoviesInfoActivityVodInfoOneStreamListener : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        super.onStart(request)
    }

    override fun onCancel(request: ImageRequest) {
        super.onCancel(request)
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        super.onError(request, result)
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        super.onSuccess(request, result)
    }
}
