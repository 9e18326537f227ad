/*
 * Shows a live category's channels in a list, each paired with the guide entries that overlap one
 * six-hour window of one day. loadGuide turns selectedDayIndex and selectedTimeOfDayIndex into
 * that window, reads channels and programmes on IO and swaps them into rows, which GuideAdapter
 * reads directly. A category change, a new day or time index, and autoScrollToBestProgramme each
 * call it again. Filter clicks and dialog picks go to the hosting TVGuideActivity rather than to
 * the setters here. A channel plays in a VideoView; full screen swaps the player's layout params,
 * and onBackPress restores them.
 */
package com.ralrarel.hydrogenxtvboxapp.fragment

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrarel.hydrogenxtvboxapp.R
import com.ralrarel.hydrogenxtvboxapp.activity.TVGuideActivity
import com.ralrarel.hydrogenxtvboxapp.database.LiveStreamDBHandler
import com.ralrarel.hydrogenxtvboxapp.model.LiveStreamsDBModel
import com.ralrarel.hydrogenxtvboxapp.utils.Common
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The TV guide of one live category: its channels, each with the guide entries of the selected
 * day and time of day, the programme on now marked. A click on a channel plays it in the guide's
 * player, a second click on it puts the player in full screen.
 */
class EpgFragment : Fragment() {

    /**
     * Built on the IO thread and only read afterwards.
     */
    class ChannelRow(val channel: LiveStreamsDBModel, val programmes: List<LiveStreamDBHandler.Programme>)

    lateinit var programGuideGrid: RecyclerView
    private lateinit var root: View
    private lateinit var categoryTitle: TextView
    private lateinit var dayFilter: TextView
    private lateinit var timeOfDayFilter: TextView
    private lateinit var emptyText: TextView
    private lateinit var sidebar: View
    private lateinit var sidebarCategories: LinearLayout
    private lateinit var shadow: View
    private lateinit var loader: ProgressBar
    private lateinit var player: VideoView
    /**
     * The player's own params, saved on entering full screen so back can restore them; null until
     * then.
     */
    private var playerLayoutParams: ViewGroup.LayoutParams? = null

    private var categoryId: String? = null
    private var categoryName: String? = null
    /**
     * Day indexes run from 0 to DAY_COUNT - 1 with today at DAYS_BEFORE_TODAY, so 0 is yesterday
     * and 6 is five days after today.
     */
    private var selectedDayIndex = DAYS_BEFORE_TODAY
    /**
     * Runs from 0 to 3, one per six-hour slice; opened at 14:00, it starts at 2.
     */
    private var selectedTimeOfDayIndex = currentTimeOfDayIndex()
    /**
     * Filled on the main thread after each load; GuideAdapter reads it directly.
     */
    private val rows = ArrayList<ChannelRow>()
    private var playingChannelId: String? = null
    private var fullScreen = false
    /**
     * One-shot flag: the first on-now programme that gets bound takes focus and clears it.
     */
    private var focusProgrammeOnNow = false

    /**
     * Null when the host isn't a TVGuideActivity or the fragment is detached, which makes every
     * guide?. call do nothing.
     */
    private val guide get() = activity as? TVGuideActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_epg, container, false)
        // The category comes from the arguments, so it survives recreation; later changes go
        // through userChangedCategory.
        categoryId = arguments?.getString(TVGuideActivity.SELECTED_CATEGORY_ID)
        categoryName = arguments?.getString(TVGuideActivity.SELECTED_CATEGORY_NAME)
        programGuideGrid = root.findViewById(R.id.programguide_grid)
        categoryTitle = root.findViewById(R.id.programguide_category)
        dayFilter = root.findViewById(R.id.programguide_day_filter)
        timeOfDayFilter = root.findViewById(R.id.programguide_time_of_day_filter)
        emptyText = root.findViewById(R.id.programguide_empty)
        sidebar = root.findViewById(R.id.programguide_sidebar)
        sidebarCategories = root.findViewById(R.id.sidebar_categories)
        shadow = root.findViewById(R.id.programguide_shadow)
        loader = root.findViewById(R.id.programguide_loader)
        player = root.findViewById(R.id.programguide_player)

        programGuideGrid.layoutManager = LinearLayoutManager(requireContext())
        programGuideGrid.adapter = GuideAdapter()
        dayFilter.setOnClickListener { guide?.showProgramGuideDateDialog() }
        timeOfDayFilter.setOnClickListener { guide?.showProgramGuideTimeOfDayDialog() }
        root.findViewById<View>(R.id.programguide_options).setOnClickListener { showOptionsSidebar() }
        root.findViewById<View>(R.id.cl_jump_to_live).setOnClickListener { guide?.autoScrollToCurrentProgram() }
        root.findViewById<View>(R.id.cl_day_filter).setOnClickListener { guide?.showProgramGuideDateDialog() }
        root.findViewById<View>(R.id.cl_time_of_day).setOnClickListener { guide?.showProgramGuideTimeOfDayDialog() }
        // Runs after every view is looked up, because loadGuide writes to them.
        loadGuide()
        return root
    }

    private fun loadGuide() {
        categoryTitle.text = categoryName
        dayFilter.text = getProgramGuideSelectedDate()
        timeOfDayFilter.text = getProgramGuideSelectedTimeOfDay()
        loader.visibility = View.VISIBLE
        // Example: day index 1 and time index 2 give from = today's midnight + 12 h and to = from
        // + 6 h, a 12:00 to 18:00 window, in milliseconds.
        val from = dayStart(selectedDayIndex) + selectedTimeOfDayIndex * HOURS_PER_TIME_OF_DAY * HOUR
        val to = from + HOURS_PER_TIME_OF_DAY * HOUR
        // The id is captured here, so the IO block reads the category as it was when the load
        // started.
        val id = categoryId
        // Tied to the view's lifecycle, so the load is cancelled instead of being applied to a
        // destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                val db = Common.liveStreamDBHandler
                // Category id "0" reads all live channels and "-1" the live favourites; with no
                // database handler the result is null.
                db?.getStreams("live", id)?.map { ChannelRow(it, db.getProgrammes(it.epgChannelId, from, to)) }
            }
            rows.clear()
            // A null result shows as an empty guide with the empty text.
            rows.addAll(loaded ?: emptyList())
            programGuideGrid.adapter?.notifyDataSetChanged()
            emptyText.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            loader.visibility = View.GONE
        }
    }

    fun userChangedCategory(id: String?, name: String?) {
        categoryId = id
        categoryName = name
        // Forgetting the playing channel makes the next click on it play it instead of going full
        // screen.
        playingChannelId = null
        player.stopPlayback()
        loadGuide()
    }

    private fun showOptionsSidebar() {
        // Rebuilt on each open, so the activated item and the counts follow the current state.
        sidebarCategories.removeAllViews()
        for (category in guide?.getLiveListDetailAvailable() ?: arrayListOf()) {
            val item = layoutInflater.inflate(R.layout.sidebar_category, sidebarCategories, false) as TextView
            item.text = getString(R.string.vod_title_count, category.liveStreamCategoryName,
                category.liveStreamCounter.toString())
            // Marks the category now on show.
            item.isActivated = category.liveStreamCategoryID == categoryId
            item.setOnClickListener {
                guide?.handleCategoryClick(category.liveStreamCategoryID, category.liveStreamCategoryName)
                hideOptionsSidebar(true)
            }
            sidebarCategories.addView(item)
        }
        sidebar.visibility = View.VISIBLE
        // Moves D-pad focus into the sidebar.
        root.findViewById<View>(R.id.cl_jump_to_live).requestFocus()
    }

    fun checkSidebarIsOpen(): Boolean = sidebar.visibility == View.VISIBLE

    /** Closes the sidebar; with restoreFocus the focus goes back to the control that opened it. */
    fun hideOptionsSidebar(restoreFocus: Boolean) {
        sidebar.visibility = View.GONE
        // With false, focus stays wherever it is.
        if (restoreFocus) root.findViewById<View>(R.id.programguide_options).requestFocus()
    }

    /** Focus is down in the guide, so back first brings it to the top. */
    fun shouldResetFocusToTop(): Boolean = programGuideGrid.hasFocus()

    fun resetFocusToTop() {
        // Scrolls to the top first, then gives focus to the day filter above the list.
        programGuideGrid.scrollToPosition(0)
        dayFilter.requestFocus()
    }

    fun checkLoaderisVisible(): Boolean = loader.visibility == View.VISIBLE

    fun showShadowBehindDialog() {
        shadow.visibility = View.VISIBLE
    }

    fun hideShadowBehindDialog() {
        shadow.visibility = View.GONE
    }

    fun getCurrentlySelectedEPGDaysFilterIndex(): Int = selectedDayIndex

    fun getCurrentlySelectedEPGTimeOfDayFilterIndex(): Int = selectedTimeOfDayIndex

    fun setCurrentlySelectedEPGDaysFilterIndex(index: Int) {
        // Each setter reloads at once with the new window.
        selectedDayIndex = index
        loadGuide()
    }

    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(index: Int) {
        selectedTimeOfDayIndex = index
        loadGuide()
    }

    fun getProgramGuideSelectedDate(): String = dayLabel(selectedDayIndex)

    fun getProgramGuideSelectedTimeOfDay(): String =
        resources.getStringArray(R.array.time_of_day)[selectedTimeOfDayIndex]

    fun showEPGDaysDialog() {
        // One label per day index, yesterday first.
        val days = (0 until DAY_COUNT).map(::dayLabel).toTypedArray()
        // The checked item comes from the activity, falling back to 0 (yesterday) when there is no
        // guide.
        showFilterDialog(R.string.select_day, days, guide?.getCurrentlySelectedEPGDaysFilterIndex() ?: 0) {
            guide?.setCurrentlySelectedEPGDaysFilterIndex(it)
        }
    }

    fun showEPGTimeOfDayDialog() {
        showFilterDialog(R.string.select_time_of_day, resources.getStringArray(R.array.time_of_day),
            guide?.getCurrentlySelectedEPGTimeOfDayFilterIndex() ?: 0) {
            guide?.setCurrentlySelectedEPGTimeOfDayFilterIndex(it)
        }
    }

    private fun showFilterDialog(title: Int, items: Array<String>, checked: Int, pick: (Int) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setSingleChoiceItems(items, checked) { dialog, which ->
                pick(which)
                dialog.dismiss()
            }
            .setOnDismissListener { guide?.hideShadowBehindDialog() }
            .show()
        // Shown after show() returns, behind the open dialog.
        guide?.showShadowBehindDialog()
    }

    /** Today, the time of day of now, and focus on the programme on now. */
    fun autoScrollToBestProgramme() {
        selectedDayIndex = DAYS_BEFORE_TODAY
        selectedTimeOfDayIndex = currentTimeOfDayIndex()
        // Taken by the first on-now programme bound after the reload.
        focusProgrammeOnNow = true
        loadGuide()
    }

    private fun onChannelClick(channel: LiveStreamsDBModel) {
        // A second click on the channel that is playing goes full screen instead of restarting it.
        if (playingChannelId == channel.streamId && guide?.isChannelPlaying == true) {
            enterFullScreen()
            return
        }
        playingChannelId = channel.streamId
        player.setVideoURI(Uri.parse(channel.url ?: ""))
        player.start()
        // Tells the activity a channel is playing, which the check above reads on the next click.
        guide?.isChannelPlaying = true
    }

    private fun enterFullScreen() {
        playerLayoutParams = player.layoutParams
        // These are FrameLayout params, so they only fill the screen when the player's parent is a
        // FrameLayout.
        player.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        // Draws the player above its siblings.
        player.bringToFront()
        player.requestFocus()
        fullScreen = true
    }

    fun isPlayerInFullScreen(): Boolean = fullScreen

    /** Back in full screen puts the player back in its place in the guide. */
    fun onBackPress() {
        // Does nothing outside full screen.
        if (!fullScreen) return
        player.layoutParams = playerLayoutParams
        fullScreen = false
        programGuideGrid.requestFocus()
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is reported as handled whether or not the player was in full screen; other keys are
        // left to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPress()
            return true
        }
        return false
    }

    @Suppress("UNUSED_PARAMETER")
    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = true

    private fun dayLabel(index: Int): String =
        SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(Date(dayStart(index)))

    private fun dayStart(index: Int): Long {
        val day = Calendar.getInstance()
        day.set(Calendar.HOUR_OF_DAY, 0)
        day.set(Calendar.MINUTE, 0)
        day.set(Calendar.SECOND, 0)
        day.set(Calendar.MILLISECOND, 0)
        // Midnight today shifted by index - 1 days: index 0 gives yesterday's midnight, index 3
        // two days after today; Calendar carries across month and year ends.
        day.add(Calendar.DAY_OF_MONTH, index - DAYS_BEFORE_TODAY)
        return day.timeInMillis
    }

    private inner class GuideAdapter : RecyclerView.Adapter<GuideAdapter.RowHolder>() {

        inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
            val channelName: TextView = view.findViewById(R.id.channel_name)
            val programmes: LinearLayout = view.findViewById(R.id.channel_programmes)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
            RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.epg_channel_row, parent, false))

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = rows[position]
            holder.channelName.text = row.channel.name
            holder.channelName.setOnClickListener { onChannelClick(row.channel) }
            // Holders are recycled, so the old programme views are cleared first.
            holder.programmes.removeAllViews()
            val now = System.currentTimeMillis()
            val time = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Every item, the empty one too, plays the row's channel when clicked.
            fun programmeView(): TextView {
                val item = LayoutInflater.from(holder.itemView.context)
                    .inflate(R.layout.epg_programme, holder.programmes, false) as TextView
                item.setOnClickListener { onChannelClick(row.channel) }
                holder.programmes.addView(item)
                return item
            }
            for (programme in row.programmes) {
                val item = programmeView()
                // Start counts and stop doesn't: for a 12:00 to 13:00 programme with now at 13:00,
                // it isn't on now.
                val onNow = now >= programme.start && now < programme.stop
                val text = time.format(Date(programme.start)) + " " + programme.title
                item.text = if (onNow) getString(R.string.programme_on_now, text) else text
                item.isActivated = onNow
                if (onNow && focusProgrammeOnNow) {
                    focusProgrammeOnNow = false
                    // Posted so focus is asked for once the item is attached and laid out.
                    item.post { item.requestFocus() }
                }
            }
            // A channel with no entries in the window still gets one clickable item.
            if (row.programmes.isEmpty()) programmeView().setText(R.string.no_programmes)
        }
    }

    companion object {
        const val DAYS_BEFORE_TODAY = 1
        /**
         * Seven day indexes: yesterday, today and the five days after.
         */
        const val DAY_COUNT = 7
        /**
         * Six-hour slices split the day into four.
         */
        const val HOURS_PER_TIME_OF_DAY = 6
        private const val HOUR = 3_600_000L

        fun currentTimeOfDayIndex(): Int =
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / HOURS_PER_TIME_OF_DAY

        fun newInstance(categoryId: String?, categoryName: String?): EpgFragment {
            val fragment = EpgFragment()
            // Arguments survive recreation, unlike constructor parameters.
            fragment.arguments = Bundle().apply {
                putString(TVGuideActivity.SELECTED_CATEGORY_ID, categoryId)
                putString(TVGuideActivity.SELECTED_CATEGORY_NAME, categoryName)
            }
            return fragment
        }
    }
}
