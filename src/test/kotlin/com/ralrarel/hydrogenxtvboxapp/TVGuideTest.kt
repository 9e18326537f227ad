/*
 * Drives TVGuideActivity under Robolectric against small catalogues written through Screens,
 * checking the category list, the day and time-of-day dialogs, the sidebar, playback and key
 * handling. Each test writes its data before open() builds the activity, so setup sees that
 * catalogue. The helpers do the interaction: click finds a shown TextView by its exact text,
 * clicks it and settles the tree, and key hands the shadow the focused view, then calls onKeyDown
 * directly and returns whether it was handled.
 */
package com.ralrarel.hydrogenxtvboxapp

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.ralrarel.hydrogenxtvboxapp.Screens.category
import com.ralrarel.hydrogenxtvboxapp.Screens.stream
import com.ralrarel.hydrogenxtvboxapp.activity.TVGuideActivity
import com.ralrarel.hydrogenxtvboxapp.fragment.EpgFragment
import com.ralrarel.hydrogenxtvboxapp.utils.AppConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TVGuideTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Three live categories with one stream each; only World News has a url, only channels w and s
     * have guide rows, and Sports Arena is the one favourite. Rows run 00:00 to 24:00, so the
     * expected "▶" entries do not depend on the hour the test runs.
     */
    private fun loadGuideCatalogue() = Screens.loadCatalogue(
        context,
        listOf(category("live", "1", "News"), category("live", "2", "Sports"), category("live", "3", "Kids")).joinToString(),
        listOf(
            stream("live", "101", "World News", "1", """, "epg": "w", "url": "http://localhost/101.ts""""),
            stream("live", "201", "Sports Arena", "2", """, "epg": "s""""),
            stream("live", "301", "Cartoon Time", "3", """, "epg": "c"""")
        ).joinToString(),
        """, "epg": [
            {"channel": "w", "day": 0, "start": "00:00", "stop": "24:00", "title": "All Day News"},
            {"channel": "w", "day": 1, "start": "00:00", "stop": "24:00", "title": "Tomorrow Show"},
            {"channel": "s", "day": 0, "start": "00:00", "stop": "24:00", "title": "Sports Now"}],
           "favourites": [{"type": "live", "id": "201"}]"""
    )

    private fun open(): TVGuideActivity {
        val activity = Robolectric.buildActivity(TVGuideActivity::class.java).setup().get()
        Screens.settle(activity.window.decorView)
        return activity
    }

    /**
     * Null when no fragment is tagged "epg_fragment", as the M3U case expects.
     */
    private fun TVGuideActivity.guide() = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment?

    private fun TVGuideActivity.texts() = Screens.visibleTexts(window.decorView)

    private fun TVGuideActivity.click(text: String) {
        // first() throws if no shown TextView has exactly this text, so sidebar labels must
        // include their count, such as "Kids (1)".
        Screens.views(window.decorView).first { it is TextView && it.isShown && it.text == text }.performClick()
        Screens.settle(window.decorView)
    }

    // Robolectric's activity reports the focus it is told of, as the platform reports its window's.
    private fun TVGuideActivity.focus() = window.decorView.findFocus()

    /**
     * Without telling the shadow, code inside onKeyDown that asks the activity for its focus would
     * not see the view that holds it.
     */
    private fun TVGuideActivity.key(keyCode: Int): Boolean {
        shadowOf(this).setCurrentFocus(focus())
        return onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    @Test
    fun opensTheFirstCategoryWithAllAndFavouritesInFront() {
        loadGuideCatalogue()
        val activity = open()
        // All counts every stream (3) and Favourites only 201 (1); both come before the
        // catalogue's categories, which keep their given order.
        assertEquals(listOf("All" to 3, "Favourites" to 1, "News" to 1, "Sports" to 1, "Kids" to 1),
            activity.getLiveListDetailAvailable()!!.map { it.liveStreamCategoryName to it.liveStreamCounter })
        // The guide opens on News, the first real category, not on All.
        assertTrue(activity.texts().containsAll(listOf("News", "World News", "▶ 00:00 All Day News")))
        assertFalse(activity.checkLoaderisVisible())
    }

    @Test
    fun anEmptyDatabaseShowsTheAllGuideAndM3uLoadsNoneSoBackFinishes() {
        Screens.loadCatalogue(context, "", "")
        val activity = open()
        // Even with no categories or streams, All and Favourites are still offered.
        assertEquals(listOf("All", "Favourites"), activity.getLiveListDetailAvailable()!!.map { it.liveStreamCategoryName })
        assertTrue(activity.texts().containsAll(listOf("All", "No channels in this category")))

        // commit() writes synchronously, so the next open() already sees the M3U type.
        context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
            .putString(AppConst.LOGIN_PREF_APP_TYPE, AppConst.TYPE_M3U).commit()
        val m3u = open()
        assertNull(m3u.guide())
        m3u.key(KeyEvent.KEYCODE_BACK)
        assertTrue(m3u.isFinishing)
    }

    @Test
    fun dayAndTimeOfDayDialogsShowTheShadowAndReloadTheGuide() {
        loadGuideCatalogue()
        val activity = open()
        val shadow = activity.findViewById<View>(R.id.programguide_shadow)
        activity.findViewById<View>(R.id.programguide_day_filter).performClick()
        assertEquals(View.VISIBLE, shadow.visibility)
        // Index DAYS_BEFORE_TODAY is today, as the jump-to-live check below confirms, so one past
        // it is tomorrow, where only "Tomorrow Show" (day 1) is listed.
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(EpgFragment.DAYS_BEFORE_TODAY + 1)
        Screens.settle(activity.window.decorView)
        assertEquals(View.GONE, shadow.visibility)
        assertEquals(EpgFragment.DAYS_BEFORE_TODAY + 1, activity.getCurrentlySelectedEPGDaysFilterIndex())
        assertTrue(activity.texts().contains("00:00 Tomorrow Show"))

        activity.findViewById<View>(R.id.programguide_time_of_day_filter).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(2)
        Screens.settle(activity.window.decorView)
        assertTrue(activity.texts().contains("Afternoon (12:00–18:00)"))
    }

    @Test
    fun sidebarPicksCategoriesClosesOnLeftAndBackAndJumpsToLive() {
        loadGuideCatalogue()
        val activity = open()
        activity.click("Options")
        assertTrue(activity.texts().containsAll(listOf("All (3)", "Favourites (1)", "Kids (1)")))
        activity.click("Kids (1)")
        assertFalse(activity.guide()!!.checkSidebarIsOpen())
        // Cartoon Time's channel c has no guide rows, hence the placeholder text.
        assertTrue(activity.texts().containsAll(listOf("Cartoon Time", "No guide information")))

        activity.click("Options")
        activity.click("Favourites (1)")
        assertTrue(activity.texts().containsAll(listOf("Favourites", "Sports Arena", "▶ 00:00 Sports Now")))

        activity.click("Options")
        activity.findViewById<View>(R.id.cl_day_filter).requestFocus()
        // In left-to-right layout, left from inside the sidebar closes it and the key counts as
        // handled.
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(activity.guide()!!.checkSidebarIsOpen())
        activity.click("Options")
        activity.key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.guide()!!.checkSidebarIsOpen())

        // Moving the day away first makes the jump observable: it must return to today and the
        // current time-of-day slot.
        activity.setCurrentlySelectedEPGDaysFilterIndex(0)
        activity.click("Options")
        activity.findViewById<View>(R.id.cl_jump_to_live).performClick()
        Screens.settle(activity.window.decorView)
        assertEquals(EpgFragment.DAYS_BEFORE_TODAY, activity.getCurrentlySelectedEPGDaysFilterIndex())
        assertEquals(EpgFragment.currentTimeOfDayIndex(), activity.getCurrentlySelectedEPGTimeOfDayFilterIndex())
        // Favourites is still the chosen category from the earlier pick, so focus lands on the
        // airing Sports Now entry.
        assertEquals("▶ 00:00 Sports Now", (activity.focus() as TextView).text)
    }

    @Test
    fun channelClickPlaysThenFullScreenUntilBack() {
        loadGuideCatalogue()
        val activity = open()
        activity.click("World News")
        assertTrue(activity.isChannelPlaying)
        val player = activity.findViewById<VideoView>(R.id.programguide_player)
        assertEquals("http://localhost/101.ts", shadowOf(player).videoURIString)
        assertFalse(activity.fullScreen())
        // A second click on the channel that is already playing switches to full screen; back then
        // leaves full screen without finishing.
        activity.click("World News")
        assertTrue(activity.fullScreen())
        activity.key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.fullScreen())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun keysMoveFocusIntoTheGridThrottleAndBackGoesToTopThenFinishes() {
        loadGuideCatalogue()
        val activity = open()
        activity.findViewById<View>(R.id.programguide_day_filter).requestFocus()
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(activity.guide()!!.programGuideGrid.hasFocus())
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_UP))
        // The first back moves focus from the grid to the top day filter, and only the second
        // finishes the activity.
        activity.key(KeyEvent.KEYCODE_BACK)
        assertEquals(R.id.programguide_day_filter, activity.focus().id)
        assertFalse(activity.isFinishing)
        activity.key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rightToLeftClosesTheSidebarWithRight() {
        // The added ldrtl qualifier must be set before the activity is built; left is then still
        // handled but keeps the sidebar open, and right closes it, mirroring the left-to-right
        // case.
        RuntimeEnvironment.setQualifiers("+ldrtl")
        loadGuideCatalogue()
        val activity = open()
        activity.click("Options")
        activity.findViewById<View>(R.id.cl_time_of_day).requestFocus()
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(activity.guide()!!.checkSidebarIsOpen())
        assertTrue(activity.key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertFalse(activity.guide()!!.checkSidebarIsOpen())
    }
}
