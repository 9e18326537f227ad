package com.ralrarel.hydrogenxtvboxapp.activity

import S1.e_2
import S1.g_2
import S1.r_2

/**
 * Every override only forwards to the g_2.b_2 default, so behavior matches that interface's own
 * defaults.
 */
class MoviesInfoActivityVodInfoOneStreamListener : g_2.b_2 {
    override fun onStart(request: g_2) {
        super.onStart(request)
    }

    override fun onCancel(request: g_2) {
        super.onCancel(request)
    }

    public override fun onError(request: g_2, result: e_2) {
        super.onError(request, result)
    }

    public override fun onSuccess(request: g_2, result: r_2) {
        super.onSuccess(request, result)
    }
}
