package com.ralrarel.hydrogenxtvboxapp.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.ralrarel.hydrogenxtvboxapp.R

// View binding of res/layout/activity_tvguide.xml, written by hand as no generator runs here.
class ActivityTvguideBinding private constructor(val root: FrameLayout) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTvguideBinding =
            ActivityTvguideBinding(inflater.inflate(R.layout.activity_tvguide, null, false) as FrameLayout)
    }
}
