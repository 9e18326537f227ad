/*
 * Hosts the program guide screen. On create, it reads live categories from the stream database on
 * the IO dispatcher, puts an "all" entry and a favourites entry in front, picks a starting
 * category and attaches an EpgFragment under the tag "epg_fragment". Most other methods look that
 * fragment up by tag, cast it and delegate to it, so they only do their work once the fragment is
 * committed. Some fall back to a default when the lookup fails; others call it directly. Key
 * handling depends on fullScreen(): in full screen, keys go to the fragment; otherwise the
 * activity throttles up/down D-pad presses and steers focus between the header filters, the
 * sidebar and the grid.
 */
package com.ralrarel.hydrogenxtvboxapp.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.databinding.ActivityTvguideBinding
import com.ralrarel.hydrogenxtvboxapp.fragment.EpgFragment
import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamCategoryIdDBModel
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TVGuideActivity : BaseActivity() {

    private var binding: ActivityTvguideBinding? = null
    private var loginSharedPreferences: SharedPreferences? = null


    /**
     * Starting category for EpgFragment.newInstance, chosen in loadCategoriesFromDB and later
     * replaced by handleCategoryClick.
     */
    private var liveStreamSelectedCategoryID: String? = null
    private var liveStreamSelectedCategoryName: String? = null
    /**
     * After a load, index 0 is the "all" entry, index 1 is favourites, and database categories
     * follow from index 2.
     */
    private var liveListDetailAvailable: ArrayList<LiveStreamCategoryIdDBModel>? = null
    /**
     * After a load this is the same list object as liveListDetailAvailable, because
     * setLiveListDetailAvailable stores this reference rather than a copy.
     */
    var liveListDetail: ArrayList<LiveStreamCategoryIdDBModel>? = null

    var isChannelPlaying: Boolean = false

    /**
     * Last accepted up/down press, shared by both directions. With DpadPauseTime 250, presses at
     * 1000 and 1200 ms give 200 < 250, so the second is swallowed and the time stays 1000; a press
     * at 1300 gives 300 and is accepted.
     */
    private var DPADLastPressTime: Long = 0
    private val DpadPauseTime = 250

    private var ref: DatabaseReference? = null

    /**
     * Only stored and returned here through the setters and getter; onKeyDown never reads it.
     */
    private var shouldBlockLeftRightDPADEvent: Boolean = false
    /**
     * Back order is: close the sidebar if open, else move focus to the top if the fragment asks
     * for it, else finish. With no fragment attached (M3U, or no categories loaded), back finishes.
     */
    private fun backPressed() {
        // The catch also swallows a ClassCastException if the tag is held by a fragment of another
        // type, in which case back does nothing.
        try {
            if (supportFragmentManager.findFragmentByTag("epg_fragment") != null) {
                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                if (fragment.checkSidebarIsOpen()) {
                    fragment.hideOptionsSidebar(true)
                }
                else if (fragment.shouldResetFocusToTop()) {
                    resetFocusToTop()
                } else {
                    finish()
                }
            } else {
                finish()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Only registers on API 33 and later; older versions reach backPressed through onKeyDown's
     * KEYCODE_BACK branch. In full screen, back goes to the fragment's own onBackPress instead of
     * the sidebar/focus/finish order.
     */
    private fun handleBackPress() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
                if (fullScreen()){
                    onBackPressInActivity()
                }else{
                    backPressed()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvguideBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        loginSharedPreferences =
            getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)

        // A new screen starts with no channel marked as playing; handleCategoryClick resets this
        // the same way.
        isChannelPlaying = false

        try {
            // If this throws, ref stays null and getRef returns null.
            ref = FirebaseDatabase.getInstance().reference
        } catch (ignored: Exception) {
        }

        // Set before any fragment exists, so the fragment created below sees false on its first
        // resume.
        AppConst.shouldAnimateFragmentOnResume = false

        // The load only launches a coroutine, so the fragment attaches later. The back callback
        // registered next tolerates that: fullScreen() returns false without a fragment and
        // backPressed then finishes.
        loadCategoriesFromDB()
        handleBackPress()
    }

    @SuppressLint("GestureBackNavigation")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // If the fragment lookup or cast throws here, control falls through to super.onKeyDown
        // below.
        if (fullScreen()) {
            try {
                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                return fragment.onKeyDown(keyCode, event)
            } catch (ignored: Exception) {
            }

        } else {
            when (keyCode) {
                // There is no return in this branch, so after backPressed the event still reaches
                // super.onKeyDown.
                KeyEvent.KEYCODE_BACK -> {
                    backPressed()
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Returning true consumes a press inside the pause window. Returning false
                    // after recording the time lets normal focus movement happen.
                    if (System.currentTimeMillis() - DPADLastPressTime < DpadPauseTime) {
                        return true
                    }
                    DPADLastPressTime = System.currentTimeMillis()
                    return false
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (System.currentTimeMillis() - DPADLastPressTime < DpadPauseTime) {
                        return true
                    }
                    DPADLastPressTime = System.currentTimeMillis()
                    try {
                        // From either filter view, down goes straight to the grid. The key is
                        // consumed even when programGuideGrid is null.
                        if (currentFocus?.id == R.id.programguide_day_filter ||
                            currentFocus?.id == R.id.programguide_time_of_day_filter ) {
                            val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                            if (fragment.programGuideGrid != null) {
                                fragment.programGuideGrid.requestFocus()
                            }
                            return true
                        }
                    } catch (ignored: Exception) {
                    }
                    return false
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {
                        // Left on any of the three header controls is always consumed. Only in
                        // left-to-right layouts does it also close an open sidebar; the right
                        // branch does the mirror for right-to-left, so the closing direction
                        // follows the layout direction.
                        if (currentFocus?.id == R.id.cl_jump_to_live ||
                            currentFocus?.id == R.id.cl_day_filter ||
            currentFocus?.id == R.id.cl_time_of_day) {
                            if (!Common.isSelectedLocaleRTL(this)) {
                                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                                if (fragment.checkSidebarIsOpen()) {
                                    fragment.hideOptionsSidebar(true)
                                }
                            }
                            return true
                        }
                    } catch (ignored: Exception) {
                    }
                    return false
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    try {
                        if (currentFocus?.id == R.id.cl_jump_to_live ||
                            currentFocus?.id == R.id.cl_day_filter ||
                            currentFocus?.id == R.id.cl_time_of_day) {
                            if (Common.isSelectedLocaleRTL(this)) {
                                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                                if (fragment.checkSidebarIsOpen()) {
                                    fragment.hideOptionsSidebar(true)
                                }
                            }
                            return true
                        }
                    } catch (ignored: Exception) {
                    }
                    return false
                }
            }
        }
        // Reached for keys not handled above, after back, and when the full-screen fragment lookup
        // threw.
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Outside full screen, and when the fragment lookup fails, every key-up is reported as
        // consumed and super.onKeyUp is never called.
        return if (fullScreen()) {
            try {
                val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
                return fragment.onKeyUp(keyCode, event)
            } catch (ignored: Exception) {
                true
            }

        } else true
    }

    fun hideShadowBehindDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        fragment.hideShadowBehindDialog()
    }

    fun showShadowBehindDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        fragment.showShadowBehindDialog()
    }

    /**
     * Writes the same field as shouldBlockLeftRightDPADEvent(Boolean) further down.
     */
    fun setShouldBlockLeftRightDPADEvent(shouldBlockLeftRightDPADEvent: Boolean) {
        this.shouldBlockLeftRightDPADEvent = shouldBlockLeftRightDPADEvent
    }

    fun getShouldBlockLeftRightDPADEvent(): Boolean {
        return shouldBlockLeftRightDPADEvent
    }

    /**
     * Returns 0 when no EpgFragment is attached or the cast fails; the days getter below does the
     * same.
     */
    fun getCurrentlySelectedEPGTimeOfDayFilterIndex(): Int {
        var selectiveTimeOfDayIndex = 0
        try {
            val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            selectiveTimeOfDayIndex = fragment.getCurrentlySelectedEPGTimeOfDayFilterIndex()
        } catch (ignored: Exception) {
        }

        return selectiveTimeOfDayIndex
    }

    fun getCurrentlySelectedEPGDaysFilterIndex(): Int {
        var selectiveDaysIndex = 0
        try {
            val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            selectiveDaysIndex = fragment.getCurrentlySelectedEPGDaysFilterIndex()
        } catch (ignored: Exception) {
        }

        return selectiveDaysIndex
    }


    fun shouldBlockLeftRightDPADEvent(shouldBlockLeftRightDPADEvent: Boolean) {
        this.shouldBlockLeftRightDPADEvent = shouldBlockLeftRightDPADEvent
    }

    /**
     * Without an attached fragment the index is silently dropped; the days setter behaves the same
     * way.
     */
    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(selectiveTimeOfDayIndex : Int) {
        try {
            val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            fragment.setCurrentlySelectedEPGTimeOfDayFilterIndex(selectiveTimeOfDayIndex)
        } catch (ignored: Exception) {
        }

    }

    fun setCurrentlySelectedEPGDaysFilterIndex(selectiveDaysIndex: Int) {
        try {
            val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            fragment.setCurrentlySelectedEPGDaysFilterIndex(selectiveDaysIndex)
        } catch (ignored: Exception) {
        }

    }

    fun getLiveListDetailAvailable(): ArrayList<LiveStreamCategoryIdDBModel>? {
        return liveListDetailAvailable
    }

    fun setLiveListDetailAvailable(liveListDetailAvailable: ArrayList<LiveStreamCategoryIdDBModel>?) {
        this.liveListDetailAvailable = liveListDetailAvailable
    }

    private fun loadCategoriesFromDB(){

        // Runs on Main. The database read switches to IO, and the category choice and fragment
        // commit run back on Main once withContext returns.
        lifecycleScope.launch(Dispatchers.Main) {

            withContext(Dispatchers.IO) {

                try {

                    // Null on the first load, so this clears nothing then.
                    liveListDetailAvailable?.clear()

                    liveListDetail = Common.liveStreamDBHandler?.allliveCategories

                    // If the handler is null, the !! throws and the catch leaves
                    // liveListDetailAvailable unchanged (null on a first load), so no fragment is
                    // attached. If allliveCategories is null, the adds below do nothing and null
                    // is stored.
                    val allLivecount =
                        Common.liveStreamDBHandler?.getStreamsCount("live")!!

                    val liveAllModel = LiveStreamCategoryIdDBModel()
                    val favouritesModel = LiveStreamCategoryIdDBModel()
                    // Ids "0" and "-1" mark the two entries built here rather than read from the
                    // database; their counters come from the live stream count and the favourites
                    // list size.
                    liveAllModel.liveStreamCategoryID = "0"

                    liveAllModel.liveStreamCategoryName = resources.getString(R.string.all)
                    liveAllModel.liveStreamCounter = allLivecount

                    favouritesModel.liveStreamCategoryID = "-1"
                    favouritesModel.liveStreamCategoryName = resources.getString(R.string.favourites)
                    favouritesModel.liveStreamCounter = AppConst.liveFavouritesList.size


                    // These insert positions are why the selection below treats index 2 as the
                    // first database category.
                    liveListDetail?.add(0, liveAllModel)
                    liveListDetail?.add(1, favouritesModel)

                    setLiveListDetailAvailable(liveListDetail)


                } catch (ignored: Exception) {
                }

            }

            // For M3U no fragment is attached at all, so later lookups fail and back simply
            // finishes.
            if (Common.getCurrentAPPType(this@TVGuideActivity) != AppConst.TYPE_M3U) {
                if (liveListDetailAvailable != null) {
                    if (liveListDetailAvailable!!.isNotEmpty()) {
                    // Example: three database categories make a list of 5, and the first database
                    // category (index 2) is selected. No database categories leave a list of 2,
                    // and the "all" entry with id "0" is selected.
                    if (liveListDetailAvailable!!.size > 2) {
                        liveStreamSelectedCategoryID = liveListDetailAvailable!![2].liveStreamCategoryID
                        liveStreamSelectedCategoryName = liveListDetailAvailable!![2].liveStreamCategoryName
                    } else {
                        liveStreamSelectedCategoryID = liveListDetailAvailable!![0].liveStreamCategoryID
                        liveStreamSelectedCategoryName = liveListDetailAvailable!![0].liveStreamCategoryName
                    }
                    loadEPGFragment()
                    }
                }
            }
        }
    }

    /**
     * replace() drops any earlier fragment in the container. commit() is asynchronous, so a
     * findFragmentByTag right after this can still miss the new fragment.
     */
    private fun loadEPGFragment() {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container,
                EpgFragment.newInstance(liveStreamSelectedCategoryID, liveStreamSelectedCategoryName),"epg_fragment")
            .commit()
    }

    /**
     * The fields are updated even when no fragment is attached; only the fragment notification is
     * skipped.
     */
    fun handleCategoryClick(liveStreamSelectedCategoryID: String?, liveStreamSelectedCategoryName: String?) {
        this.liveStreamSelectedCategoryID = liveStreamSelectedCategoryID
        this.liveStreamSelectedCategoryName = liveStreamSelectedCategoryName

        isChannelPlaying = false
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).userChangedCategory(
                liveStreamSelectedCategoryID,
                liveStreamSelectedCategoryName
            )
        } catch (ignored: Exception) {
        }

    }


    private fun resetFocusToTop() {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        fragment.resetFocusToTop()
    }
    /**
     * Used by the back callback when the player is in full screen; does nothing if the fragment is
     * missing.
     */
    fun onBackPressInActivity(){
        try {
            val fragment =
                supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            fragment.onBackPress()
        }catch (_: Exception){
        }

    }

    fun autoScrollToCurrentProgram() {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        // Closes the sidebar with false before scrolling the grid to the best programme.
        fragment.hideOptionsSidebar(false)
        fragment.autoScrollToBestProgramme()
    }

    /**
     * Reports false when no EpgFragment is attached.
     */
    fun checkLoaderisVisible(): Boolean {
        return try {
            val fragment =
                supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            fragment.checkLoaderisVisible()
        }catch (_: Exception){
            false
        }

    }

    /**
     * False without an attached EpgFragment, which sends key and back handling down the
     * non-full-screen paths.
     */
    fun fullScreen(): Boolean {
        return try {
            val fragment =
                supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
            fragment.isPlayerInFullScreen()
        } catch (_: Exception) {
            false
        }
    }

    fun setRef(ref: DatabaseReference?) {
        this.ref = ref
    }

    fun getRef(): DatabaseReference? {
        return ref
    }

    fun getProgramGuideSelectedTimeOfDay(): String {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        return fragment.getProgramGuideSelectedTimeOfDay()
    }

    fun getProgramGuideSelectedDate(): String {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        return fragment.getProgramGuideSelectedDate()
    }

    fun showProgramGuideDateDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        fragment.showEPGDaysDialog()
    }

    fun showProgramGuideTimeOfDayDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment
        fragment.showEPGTimeOfDayDialog()
    }


    /**
     * Neither key is read anywhere in this class.
     */
    companion object {
        const val SELECTED_CATEGORY_ID = "SELECTED_CATEGORY_ID"
        const val SELECTED_CATEGORY_NAME = "SELECTED_CATEGORY_NAME"
    }

}
