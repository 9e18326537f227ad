package com.ralrarel.hydrogenxtvboxapp.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common

/** Base of every screen: sets up the app's database and reads the live favourites from it. */
open class BaseActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val handler = Common.liveStreamDBHandler ?: LiveStreamDBHandler(applicationContext)
        Common.liveStreamDBHandler = handler
        AppConst.liveFavouritesList = handler.getStreams("live", "-1")
        super.onCreate(savedInstanceState)
    }
}
