/*
 * Drives the home screen: a dose-status panel for one chosen schedule occurrence and a list of
 * feed cards. displayStatus reads schedules, devices and schedule status from StorageInteractor,
 * picks an occurrence through getScheduleToday or, failing that, getScheduleNextTime, and stores
 * it in scheduleJsonObject and timeSerialSchedule. It then posts a numbered message to handler,
 * whose callback draws the panel from those fields and may broadcast a dose alarm. Feeds come from
 * ConnectEvent, are sorted, wrapped one per FeedSection and bound through FeedViewHolder. Tapping
 * a card marks it read via readFeedAndReload or opens a screen with request code 1, whose
 * feed_uuid result returns to readFeedAndReload.
 */
package com.velvivio.tallavo.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.layout.UiHelpers
import com.flyingwing.android.graphics.ImageProcessor
import com.flyingwing.android.net.NetworkUtils
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.Main
import com.velvivio.tallavo.view.family.FamilyDoseStatus
import com.velvivio.tallavo.view.family.FamilyInfo
import com.velvivio.tallavo.view.history.HistoryDetails
import com.velvivio.tallavo.view.home.HomeAlarm
import com.velvivio.tallavo.view.home.HomeShowFeedMessage
import com.velvivio.tallavo.view.schedule.SchedulePillSelfLowInventoryNotifcation
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Works with two kinds of host. When the activity is FamilyInfo, displayStatus reads the family
 * schedule list and attaches no devices; otherwise it reads the owner's devices and schedules.
 * onStart restyles the toolbar, and eatRateHandler updates the adherence line, only when the host
 * is Main.
 */
class FragHome : Fragment() {

    /**
     * Set in onViewCreated, registered for ACTION_TIME_TICK in onStart and unregistered in
     * onDetach. The lifecycle runs onViewCreated before onStart, so the lateinit is assigned by
     * the time it is registered. ACTION_TIME_TICK is sent once a minute and reaches only receivers
     * registered at runtime, so displayStatus re-evaluates the panel each minute while it is
     * registered.
     */
    lateinit var timeTickReceiver: BroadcastReceiver
    /**
     * Created in onCreate with a callback and no explicit Looper, so it is bound to the looper of
     * the thread running onCreate, the main thread, and its callback may touch views.
     * displayStatus, the only sender in this class, posts codes 1 to 6. The callback reads
     * scheduleJsonObject and timeSerialSchedule when it handles the message, so they must be set
     * before the message is posted.
     */
    lateinit var handler: Handler
    /**
     * Created in onCreate, before any view exists, so feed callbacks can add sections even if the
     * RecyclerView is not found. Holds one FeedSection per feed. readFeedAndReload and
     * reLoadFeedData clear it before refilling; the callback in onViewCreated adds to it and
     * attaches it to the RecyclerView.
     */
    lateinit var sectionAdapter: SectionedRecyclerViewAdapter

    /**
     * Created and registered for CONNECTIVITY_ACTION in onViewCreated and unregistered in
     * onDetach. It rewrites only the adherence line, choosing between the no-internet text and the
     * stored eat rate.
     */
    lateinit var networkStateReceiver: BroadcastReceiver


    /**
     * Schedule chosen by the last getScheduleToday or getScheduleNextTime run. Handler cases 3, 4
     * and 5 read its uuid, period, weekday, time and attached device, and eatRateHandler leaves
     * the adherence line alone while it is null. displayStatus treats null or an empty object as
     * nothing due.
     */
    var scheduleJsonObject: JSONObject? = null
    /**
     * Due time in milliseconds of the chosen occurrence of scheduleJsonObject. Zero means no
     * candidate yet. The search methods take the first acceptable candidate while it is 0 and
     * otherwise compare each candidate's distance from now against it, so displayStatus resets it
     * to 0 before each search.
     */
    var timeSerialSchedule: Long = 0

    /**
     * Builds the message handler and the feed adapter and starts the eat-rate request. The view
     * does not exist yet, so both callbacks created here reach views through requireView at
     * handling time. Messages to handler are posted only from displayStatus, which in this class
     * runs from onResume, the time-tick receiver and updateScheduleData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout_frag_home_Layout = ConstraintLayout(requireActivity())
        layout_frag_home_Layout.setId(R.id.layout_fragment_home)

        // Message codes: 1 and 6 show the add-tallavo panel, and 2 shows it with the schedule_add
        // title. Code 3 shows the next dose in ThemeColor, 4 the dose to take in ThemeColorAlarm
        // and 5 the missed dose in ThemeColorExpired. For 4 and 5, arg1 equal to 1 marks an open
        // snooze window. Codes outside 1 to 6 fall through the when with no effect.
        handler = Handler(object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                // Skips drawing when the fragment has no activity or the activity is finishing. A
                // message can be queued while the fragment is attached and handled after it
                // detaches. Without this check, requireActivity, requireContext and getString
                // would throw IllegalStateException in that case.
                if (!(activity == null || requireActivity().isFinishing()))
                    when (msg.what) {
                        // Posted when no schedule was chosen and jasize is 0, that is, there are
                        // no devices. In family mode jasize stays 0, so this is also the family
                        // nothing-due result.
                        1 -> {
                            //nothing is set here
                            showAddTallavoState()
                        }

                        // Order matters: showAddTallavoState sets the tallavo_add title, and the
                        // line below overwrites it with schedule_add.
                        2 -> {
                            //nothing is due, device set
                            showAddTallavoState()

                            requireView().findViewById<TextView>(R.id.home_view_txt_title)
                                .setText(getString(R.string.schedule_add))
                        }

                        // Posted when the chosen occurrence is still in the future, or when it is
                        // due but already recorded as taken or skipped. Shows the dose panel with
                        // the next-dose label, and time, date and device name all use one color.
                        3 -> {
                            requireView().findViewById<ConstraintLayout>(R.id.home_dose_status_view)
                                .visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.home_add_tallavo_schedule_view)
                                .visibility = View.INVISIBLE


                            // Supplies the eat rate and the name of the device attached to
                            // scheduleJsonObject.
                            val storageInteractor = StorageInteractor.getInstance()

                            //Now

                            val c = ContextCompat.getColor(requireContext(), R.color.ThemeColor)


                            // When no network is available the adherence line shows
                            // home_no_internet; otherwise it shows the stored eat rate formatted
                            // into home_adherence. eatRateHandler and networkStateReceiver make
                            // the same choice, so the line stays consistent as replies and
                            // connectivity changes arrive.
                            if (!NetworkUtils.isAvailable(requireContext()))
                                requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                                    .setText(getString(R.string.home_no_internet))
                            else requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                                .setText(
                                    getString(
                                        R.string.home_adherence,
                                        storageInteractor.readEatRateSync()
                                    )
                                )



                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_status)
                                .setText(getString(R.string.common_next_dose))
                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_status)
                                .setTextColor(c)


                            // Formats timeSerialSchedule, which the search set just before this
                            // message was posted. Index 0 of the result goes to the time view and
                            // index 1 to the date view; cases 4 and 5 use the same indexing.
                            val timeAndDate = Global.getScheduleTimeAndDateForDisplay(
                                activity,
                                timeSerialSchedule,
                                0
                            )
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_time)
                                .setText(timeAndDate[0])
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_time)
                                .setTextColor(c)

                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_date)
                                .setText(timeAndDate[1])
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_date)
                                .setTextColor(c)

                            // The tallavo name is read from the device object stored on the
                            // schedule, not from the schedule's own fields, so it depends on what
                            // the search attached. In family mode the search attaches none.
                            val deviceJsonObject =
                                storageInteractor.optScheduleDevice(scheduleJsonObject)
                            requireView().findViewById<TextView>(R.id.home_view_txt_tallavo_name)
                                .setText(storageInteractor.optName(deviceJsonObject))
                            requireView().findViewById<TextView>(R.id.home_view_txt_tallavo_name)
                                .setTextColor(c)

                        }

                        // Posted when the chosen occurrence is due, not recorded as taken or
                        // skipped, and at most TIME_MILLIS_RULE_MISSED milliseconds late. Draws
                        // the take-dose state in ThemeColorAlarm and, outside a snooze window,
                        // broadcasts a dose-due alarm.
                        4 -> {
                            // arg1 comes from isSchedulePickUp in displayStatus: 1 while the
                            // snooze window for this occurrence is still open, 0 otherwise.
                            val is_snooze = if (msg.arg1 == 1) true else false

                            requireView().findViewById<ConstraintLayout>(R.id.home_dose_status_view)
                                .visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.home_add_tallavo_schedule_view)
                                .visibility = View.INVISIBLE


                            val storageInteractor = StorageInteractor.getInstance()

                            val c =
                                ContextCompat.getColor(requireContext(), R.color.ThemeColorAlarm)


                            // Unlike cases 3 and 5, this case sets the adherence line from the
                            // stored rate with no network check, so it shows the rate even when
                            // offline.
                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                                .setText(
                                    getString(
                                        R.string.home_adherence,
                                        storageInteractor.readEatRateSync()
                                    )
                                )



                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_status)
                                .setText(getString(R.string.common_take_dose))
                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_status)
                                .setTextColor(c)


                            val timeAndDate = Global.getScheduleTimeAndDateForDisplay(
                                activity,
                                timeSerialSchedule,
                                0
                            )
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_time)
                                .setText(timeAndDate[0])
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_time)
                                .setTextColor(c)

                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_date)
                                .setText(timeAndDate[1])
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_date)
                                .setTextColor(c)

                            val deviceJsonObject =
                                storageInteractor.optScheduleDevice(scheduleJsonObject)
                            requireView().findViewById<TextView>(R.id.home_view_txt_tallavo_name)
                                .setText(storageInteractor.optName(deviceJsonObject))
                            requireView().findViewById<TextView>(R.id.home_view_txt_tallavo_name)
                                .setTextColor(c)


                            // displayStatus runs each minute through the time tick, so this branch
                            // is reached again and again while a dose stays due. The broadcast is
                            // sent only when arg1 marks no snooze window and
                            // Global.isHomeAlarmViewExist is false. Each message that passes this
                            // gate sends another broadcast.
                            if (!is_snooze && !Global.isHomeAlarmViewExist) {
                                // The extras carry the schedule uuid, period, weekday, time and
                                // device name, plus the whole schedule as a JSON string.
                                val intent = Intent()

                                intent.putExtra(
                                    "id",
                                    storageInteractor.optUuid(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "frequence",
                                    storageInteractor.optPeriod(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "weekday",
                                    storageInteractor.optWeekday(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "schedule_time",
                                    storageInteractor.optScheduleTime(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "device_name",
                                    storageInteractor.optName(deviceJsonObject)
                                )
                                intent.putExtra(
                                    "schedule_object",
                                    scheduleJsonObject.toString()
                                )

                                // DOSE_DUE marks the take-dose alarm. Case 5 sends MISSED for missed.
                                intent.putExtra("dose_status", HomeAlarm.DOSE_STATUS_DOSE_DUE)

                                // Limited to this app's receivers registered for
                                // "MY_SELF_DOSE_ALARM".
                                intent.setAction(Main.MY_SELF_DOSE_ALARM)
                                intent.setPackage(requireContext().packageName)
                                // sendBroadcast queues delivery and returns at once, so the panel
                                // drawn above does not wait on how the receiver handles the alarm.
                                requireContext().sendBroadcast(intent)
                            }


                        }

                        // Posted when the chosen occurrence is unrecorded and more than
                        // TIME_MILLIS_RULE_MISSED but at most TIME_MILLIS_RULE_EXPIRED
                        // milliseconds late. Draws the missed state in ThemeColorExpired and,
                        // outside a snooze window, broadcasts a missed-dose alarm through the same
                        // gate as case 4.
                        5 -> {
                            val is_snooze = if (msg.arg1 == 1) true else false

                            requireView().findViewById<ConstraintLayout>(R.id.home_dose_status_view)
                                .visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.home_add_tallavo_schedule_view)
                                .visibility = View.INVISIBLE

                            val storageInteractor = StorageInteractor.getInstance()

                            val c =
                                ContextCompat.getColor(requireContext(), R.color.ThemeColorExpired)


                            if (!NetworkUtils.isAvailable(requireContext()))
                                requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                                    .setText(getString(R.string.home_no_internet))
                            else requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                                .setText(
                                    getString(
                                        R.string.home_adherence,
                                        storageInteractor.readEatRateSync()
                                    )
                                )



                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_status)
                                .setText(getString(R.string.common_dose_missed))
                            requireView().findViewById<TextView>(R.id.home_view_txt_dose_status)
                                .setTextColor(c)


                            // Same formatter as cases 3 and 4, given requireContext instead of
                            // activity. Both resolve to the host while the guard at the top of the
                            // callback holds.
                            val time = Global.getScheduleTimeAndDateForDisplay(
                                requireContext(),
                                timeSerialSchedule,
                                0
                            )
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_time)
                                .setText(time[0])
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_time)
                                .setTextColor(c)

                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_date)
                                .setText(time[1])
                            requireView().findViewById<TextView>(R.id.home_view_txt_schedule_date)
                                .setTextColor(c)

                            val deviceJsonObject =
                                storageInteractor.optScheduleDevice(scheduleJsonObject)
                            requireView().findViewById<TextView>(R.id.home_view_txt_tallavo_name)
                                .setText(storageInteractor.optName(deviceJsonObject))
                            requireView().findViewById<TextView>(R.id.home_view_txt_tallavo_name)
                                .setTextColor(c)


                            // Same gate as case 4: no broadcast inside a snooze window or while
                            // Global.isHomeAlarmViewExist is true.
                            if (!is_snooze && !Global.isHomeAlarmViewExist) {
                                val intent = Intent()

                                intent.putExtra(
                                    "id",
                                    storageInteractor.optUuid(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "frequence",
                                    storageInteractor.optPeriod(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "weekday",
                                    storageInteractor.optWeekday(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "schedule_time",
                                    storageInteractor.optScheduleTime(scheduleJsonObject)
                                )
                                intent.putExtra(
                                    "device_name",
                                    storageInteractor.optName(deviceJsonObject)
                                )
                                intent.putExtra(
                                    "schedule_object",
                                    scheduleJsonObject.toString()
                                )

                                // MISSED marks the missed-dose alarm, as opposed to DOSE_DUE in case 4.
                                intent.putExtra("dose_status", HomeAlarm.DOSE_STATUS_MISSED)

                                intent.setAction(Main.MY_SELF_DOSE_ALARM)
                                intent.setPackage(requireContext().packageName)
                                requireContext().sendBroadcast(intent)
                            }

                        }


                        // Posted only from the family branch of displayStatus when the family
                        // schedule list is empty. Draws the same state as case 1.
                        6 -> {
                            showAddTallavoState()
                        }
                    }

                // Returning false tells Handler that the callback did not consume the message.
                // Dispatch then falls through to the Handler's own handleMessage, which does
                // nothing for a plain Handler.
                return false
            }

            // Shows the add-tallavo panel and hides the dose panel. Callers may overwrite the
            // title afterwards, as case 2 does.
            private fun showAddTallavoState() {
                // INVISIBLE rather than GONE keeps both panels in their layout space, so switching
                // states does not shift the surrounding views.
                requireView().findViewById<ConstraintLayout>(R.id.home_dose_status_view).visibility =
                    View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.home_add_tallavo_schedule_view).visibility =
                    View.VISIBLE

                requireView().findViewById<TextView>(R.id.home_view_txt_title)
                    .setText(getString(R.string.tallavo_add))

            }
        })

        //start add feed recycr
        sectionAdapter = SectionedRecyclerViewAdapter()

        // Captured by eatRateHandler below, which re-reads the rate from it when the reply
        // arrives.
        val storageInteractor = StorageInteractor.getInstance()

        // Replies to getEatHistoryRate land here. The callback ignores the message contents and
        // redraws the line from readEatRateSync, so the reply acts as a signal to refresh.
        val eatRateHandler = Handler(object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                // Updates only when the host is Main and a schedule is chosen. Under any other
                // host, or before displayStatus has picked a schedule, the reply changes nothing.
                if (activity is Main && scheduleJsonObject != null)
                    if (!NetworkUtils.isAvailable(requireContext()))
                        requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                            .setText(getString(R.string.home_no_internet))
                    else requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                        .setText(
                            getString(
                                R.string.home_adherence,
                                storageInteractor.readEatRateSync()
                            )
                        )

                return false
            }

        })

        // The reply goes to eatRateHandler. It is created in onCreate, so it runs on the main looper.
        ConnectEvent.getInstance()
            .getEatHistoryRate(activity, storageInteractor.readLoginToken(), eatRateHandler)
    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself; attaching it here as well would add it twice.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_frag_home, container, false)
    }

    /**
     * Unregisters the receivers registered in onViewCreated and onStart. Both lateinit fields are
     * read here, so this assumes onViewCreated ran at least once; otherwise the access throws
     * UninitializedPropertyAccessException before anything is unregistered.
     */
    override fun onDetach() {
        super.onDetach()

        requireActivity().unregisterReceiver(timeTickReceiver)
        requireActivity().unregisterReceiver(networkStateReceiver)
    }

    /**
     * Wires the view. It hides both panels, attaches the click listeners, creates both receivers,
     * registers the network receiver and starts the first feed load. The time-tick receiver is
     * created here but registered in onStart.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Neither panel shows until the handler's first message picks one. The first displayStatus
        // call runs 360 ms after onResume.
        requireView().findViewById<ConstraintLayout>(R.id.home_dose_status_view).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.home_add_tallavo_schedule_view).visibility =
            View.INVISIBLE


        // The adherence line and the go button share HomeClickListener, told apart by the first
        // argument: 0 for the adherence line and 1 for the button.
        requireView().findViewById<TextView>(R.id.home_view_txt_dose_adherence).setOnClickListener(
            HomeClickListener(
                0,
                this
            )
        )


        requireView().findViewById<Button>(R.id.home_view_btn_go).setOnClickListener(
            HomeClickListener(
                1,
                this
            )
        )

        // On each tick while registered, runs displayStatus with the current wall-clock time.
        timeTickReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val current = System.currentTimeMillis()
                displayStatus(current)
            }
        }

        // Uses getView with safe calls, so a broadcast that arrives after the view is gone changes
        // nothing instead of throwing.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val storageInteractor = StorageInteractor.getInstance()


                if (!NetworkUtils.isAvailable(context))
                    getView()?.findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                        ?.setText(getString(R.string.home_no_internet))
                else getView()?.findViewById<TextView>(R.id.home_view_txt_dose_adherence)
                    ?.setText(
                        getString(
                            R.string.home_adherence,
                            storageInteractor.readEatRateSync()
                        )
                    )
            }
        }


        // Registered once per onViewCreated and unregistered in onDetach.
        requireActivity().registerReceiver(
            networkStateReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )


        val storageInteractor = StorageInteractor.getInstance()
        // First feed load. The reply Handler is created here on the main thread, so the reply is
        // handled there. Sections are added to whatever the adapter already holds, without
        // clearing it first.
        ConnectEvent.getInstance().getAllFeed(
            context, storageInteractor.readLoginToken(), Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    // Only a JSONArray reply is processed; any other obj leaves the list as it
                    // was.
                    if (msg.obj is JSONArray) {
                        sectionAdapter.notifyDataSetChanged()
                        var rawFeeds = msg.obj as JSONArray

                        // Reassigned to a new sorted array; the reply array itself is left as
                        // received.
                        rawFeeds = sortFeedsByCreateAtTime(rawFeeds)

                        for (j in 0 until rawFeeds.length()) {
                            val rawItem = Utils.getJSONObjectInJA(rawFeeds, j)

                            // Each feed becomes its own section with a single item.
                            sectionAdapter.addSection(FeedSection(rawItem))
                        }


                        // The view may be gone when the reply arrives, so the lookup is null-safe.
                        // In that case the sections are still added to the adapter, but nothing is
                        // attached to a view.
                        val recyclerView = getView()?.findViewById(
                            R.id.recycleview_home_feeds
                        ) as RecyclerView?

                        if (recyclerView != null) {

                            // The layout manager and adapter are attached after the sections are
                            // added, on each successful reply.
                            recyclerView.setLayoutManager(LinearLayoutManager(requireActivity().applicationContext))
                            recyclerView.setAdapter(sectionAdapter)


                            // Moves the list's bottom edge above the bottom navigation view, and
                            // also above the system navigation bar when the device has one. For
                            // example, with a navigation bar height of 48 and a
                            // bottomNavigationViewHeight of 56, the margin becomes 104; without
                            // the bar it is 56. requestLayout makes the new margin take effect.
                            val lp =
                                recyclerView.getLayoutParams() as ConstraintLayout.LayoutParams
                            if (Global.checkDeviceHasNavigationBar(context)) {
                                lp.bottomMargin =
                                    Global.getNavigationBarHeight(context) + Global.bottomNavigationViewHeight
                            } else {
                                lp.bottomMargin = Global.bottomNavigationViewHeight
                            }
                            recyclerView.setLayoutParams(lp)
                            recyclerView.requestLayout()
                        }
                    }
                    return false
                }
            })
        )

    }

    /**
     * Every startActivityForResult in this class uses request code 1. When the returned data
     * carries feed_uuid, that feed is marked read and the list is reloaded. A result without data
     * or without the extra changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            if (data != null) {
                if (data.hasExtra("feed_uuid")) {
                    // hasExtra only shows that the key exists. The non-null assertion throws if
                    // the value under it is not a String or is null.
                    val feedUuid = data.getStringExtra("feed_uuid")!!
                    readFeedAndReload(feedUuid)
                }
            }
        }
    }

    /**
     * Only forwards to the superclass; this fragment does not act on permission results.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Schedules displayStatus 360 ms after each resume on a Handler bound to the main looper, so
     * the panel reflects the current time when the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        Handler().postDelayed(object : Runnable {
            override fun run() {
                val current = System.currentTimeMillis()
                displayStatus(current)
            }
        }, 360)
    }

    /**
     * Shows the shared toolbar above the fragment content and registers the time-tick receiver.
     * The toolbar is looked up on the activity, so a host without R.id.toolbar skips the styling.
     */
    override fun onStart() {
        super.onStart()

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)


        if (toolbar != null) {
            toolbar.visibility = View.VISIBLE
            toolbar.bringToFront()


            if (activity is Main) {
                // Passing a color resource to getDrawable yields a ColorDrawable, which gives the
                // toolbar a transparent background. The menu icon is set only when the host is
                // Main.
                toolbar.background = ContextCompat.getDrawable(requireActivity() as Main, R.color.Transparent)
                toolbar.setNavigationIcon(R.drawable.menu_icon)
            }
        }


        // Registration is tied to onStart, and the matching unregister is in onDetach.
        requireActivity().registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    /**
     * Returns a new array sorted by CreatedAtDescComparator. The input array is not modified.
     */
    private fun sortFeedsByCreateAtTime(rawDataObject: JSONArray): JSONArray {
        // Copies the array's objects into a list, sorts the list with CreatedAtDescComparator and
        // writes the objects into this fresh JSONArray in sorted order.
        val sortedArray = JSONArray()

        // An entry that is not a JSON object makes getJSONObject throw JSONException and is
        // dropped. For example, an input of object A, the string x and object B yields a
        // two-element result.
        val jsonValues: MutableList<JSONObject> = ArrayList<JSONObject>()
        for (i in 0 until rawDataObject.length()) {
            try {
                jsonValues.add(rawDataObject.getJSONObject(i))
            } catch (e: JSONException) {
            }
        }

        // Collections.sort is stable, so feeds that the comparator ranks equal keep the order they
        // had in the reply.
        Collections.sort(jsonValues, CreatedAtDescComparator())

        for (j in 0 until jsonValues.size) {
            sortedArray.put(jsonValues.get(j))
        }

        return sortedArray
    }


    /**
     * Calls readFeed for the given feed uuid. When the reply has what equal to 1, it clears the
     * list and fetches all feeds again; any other reply leaves the list unchanged. Card taps and
     * onActivityResult both use it.
     */
    fun readFeedAndReload(feedUuid: String) {
        val storageInteractor = StorageInteractor.getInstance()
        ConnectEvent.getInstance().readFeed(
            context,
            storageInteractor.readLoginToken(),
            feedUuid,
            Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    if (msg.what == 1) {
                        //reload
                        sectionAdapter.removeAllSections()
                        // The list is emptied and redrawn empty before the refetch, so stale cards
                        // do not stay on screen while the new list loads.
                        sectionAdapter.notifyDataSetChanged()

                        // The refetch adds one section per sorted feed and notifies once at the
                        // end. A reply that is not a JSONArray leaves the list empty.
                        ConnectEvent.getInstance().getAllFeed(
                            context,
                            storageInteractor.readLoginToken(),
                            Handler(object : Handler.Callback {
                                override fun handleMessage(msg: Message): Boolean {
                                    if (msg.obj is JSONArray) {
                                        var rawFeeds = msg.obj as JSONArray

                                        rawFeeds = sortFeedsByCreateAtTime(rawFeeds)

                                        for (j in 0 until rawFeeds.length()) {
                                            val rawItem = Utils.getJSONObjectInJA(rawFeeds, j)
                                            sectionAdapter.addSection(FeedSection(rawItem))
                                        }
                                        sectionAdapter.notifyDataSetChanged()
                                    }
                                    return false
                                }
                            })
                        )
                    }
                    return false
                }
            })
        )
    }


    /**
     * Fetches all feeds again without marking anything read. The adapter is cleared on every reply
     * before the type check, so a reply whose obj is not a JSONArray leaves the list empty.
     */
    fun reLoadFeedData() {
        val storageInteractor = StorageInteractor.getInstance()
        ConnectEvent.getInstance().getAllFeed(
            context, storageInteractor.readLoginToken(), Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    sectionAdapter.removeAllSections()
                    sectionAdapter.notifyDataSetChanged()

                    if (msg.obj is JSONArray) {
                        var rawFeeds = msg.obj as JSONArray

                        rawFeeds = sortFeedsByCreateAtTime(rawFeeds)

                        for (j in 0 until rawFeeds.length()) {
                            val rawItem = Utils.getJSONObjectInJA(rawFeeds, j)

                            sectionAdapter.addSection(FeedSection(rawItem))
                        }
                        sectionAdapter.notifyDataSetChanged()
                    }
                    return false
                }
            })
        )
    }


    /**
     * Refreshes the dose panel 2000 ms after the call. It uses the time at which the delayed task
     * runs, not the time of the call.
     */
    fun updateScheduleData() {

        Handler().postDelayed(object : Runnable {
            override fun run() {
                val current = System.currentTimeMillis()
                displayStatus(current)
            }
        }, 2000)
    }

    /**
     * Picks the occurrence to show and posts the matching handler code; it draws nothing itself.
     * It reads the schedule status once, chooses family or device data by host type, and searches
     * today's occurrences and then next occurrences. It then classifies the result by how late it
     * is and whether it is already recorded as taken or skipped.
     */
    fun displayStatus(current: Long) {

        val storageInteractor = StorageInteractor.getInstance()


        val familyDoseSchedules: JSONArray
        val displayDevices: JSONArray?

        val displaySchedules: JSONArray
        val scheduleStatus: JSONObject

        // One status snapshot feeds both searches and the checks below, so they all judge the same
        // state.
        scheduleStatus = storageInteractor.readScheduleStatusSync()


        // Device count for the device branch. The family branch never changes it, so when nothing
        // is due the family result is always code 1 rather than 2.
        var jasize = 0
        // A FamilyInfo host shows family schedules. No device list is used, so the searches attach
        // no device.
        if (activity is FamilyInfo) {
            familyDoseSchedules = storageInteractor.readFamilySchedulesSync()
            displayDevices = null
            displaySchedules = familyDoseSchedules

            // An empty family schedule list posts 6, which shows the add-tallavo panel.
            if (familyDoseSchedules.length() == 0)
                handler.sendEmptyMessage(6)
            else {
                // Reset so the search starts with no candidate; getScheduleToday takes the first
                // acceptable schedule while the value is 0.
                timeSerialSchedule = 0
                getScheduleToday(displaySchedules, displayDevices, scheduleStatus, current)


                //get a late due index

                if (timeSerialSchedule == 0.toLong())
                    // Runs only when today's search picked nothing and left timeSerialSchedule at
                    // 0.
                    getScheduleNextTime(displaySchedules, displayDevices, scheduleStatus, current)

                // Null or an empty object counts as nothing due and goes to code 1 or 2 below.
                if (!(scheduleJsonObject == null || scheduleJsonObject!!.length() == 0)) {


                    // The chosen occurrence has started. The snooze window, the lateness and the
                    // recorded state decide between codes 3, 4 and 5.
                    if (current >= timeSerialSchedule) {
                        // uuid keys every status lookup below. isSchedulePickUp is true only when
                        // the status marks this uuid as snoozed, its time serial equals
                        // timeSerialSchedule, and now is still within (coefficient + 1) intervals
                        // of the status time. For example, with a status time of T and a
                        // coefficient of 2, the window lasts until T + 3 *
                        // TIME_MILLIS_RULE_INTERVAL.
                        val uuid = storageInteractor.optUuid(scheduleJsonObject)

                        //timeout 15min
                        var isSchedulePickUp =
                            if (storageInteractor.isScheduleStatusSnooze(
                                    scheduleStatus,
                                    uuid
                                )
                                && storageInteractor.isMatchScheduleStatusTimeSerial(
                                    scheduleStatus,
                                    uuid,
                                    timeSerialSchedule
                                )
                                && current <= (storageInteractor.optScheduleStatusTimeSerial(
                                    scheduleStatus,
                                    uuid
                                )
                                        + (storageInteractor.optScheduleStatusIntervalCoefficient(
                                    scheduleStatus,
                                    uuid
                                ) + 1) * Global.TIME_MILLIS_RULE_INTERVAL)
                            ) true else false


                        // Milliseconds since the occurrence was due. It is not negative here
                        // because current >= timeSerialSchedule.
                        val timeout =
                            current - timeSerialSchedule // 1min = 60000, 59min = 3540000, 60min = 3600000, 61min = 3660000

                        // True when this occurrence is not yet taken: it is absent from dose
                        // history, and the status either is not finish or refers to another
                        // occurrence's time serial. A finish status left by an earlier occurrence
                        // therefore does not hide the current one.
                        val isScheduleDueToDismiss = !storageInteractor.isMatchScheduleAlreadyExistInDoseHistory(
                            scheduleJsonObject,
                            uuid,
                            timeSerialSchedule
                        ) && (!storageInteractor.isScheduleStatusFinish(
                            scheduleStatus,
                            uuid
                        ) || !storageInteractor.isMatchScheduleStatusTimeSerial(
                            scheduleStatus,
                            uuid,
                            timeSerialSchedule
                        ))

                        // The same test for skipping: true when the occurrence is not in dose
                        // history as skipped and the status is not a skip for this time serial.
                        val isScheduleDueToDismissSkip =
                            !storageInteractor.isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(
                                scheduleJsonObject,
                                uuid,
                                timeSerialSchedule
                            ) && (!storageInteractor.isScheduleStatusSkip(
                                scheduleStatus,
                                uuid
                            ) || !storageInteractor.isMatchScheduleStatusTimeSerial(
                                scheduleStatus,
                                uuid,
                                timeSerialSchedule
                            ))


                        // Both flags true means the occurrence is still open. Lateness then gives
                        // code 4 up to TIME_MILLIS_RULE_MISSED, code 5 up to
                        // TIME_MILLIS_RULE_EXPIRED, and no message beyond that, which leaves the
                        // panel as last drawn. For example, with MISSED at 900000 (15 minutes) and
                        // EXPIRED above 20 minutes, a dose 10 minutes late gives 4 and one 20
                        // minutes late gives 5.
                        if (isScheduleDueToDismiss && isScheduleDueToDismissSkip) {
                            if (timeout >= 0 && timeout <= Global.TIME_MILLIS_RULE_MISSED) {

                                val handlerMessage = Message.obtain(handler)
                                handlerMessage.what = 4
                                // Passes the snooze result so that cases 4 and 5 can hold back the
                                // alarm broadcast while the window is open.
                                handlerMessage.arg1 = if (isSchedulePickUp == true) 1 else 0
                                handler.sendMessage(handlerMessage)

                            } else if (timeout > Global.TIME_MILLIS_RULE_MISSED && timeout <= Global.TIME_MILLIS_RULE_EXPIRED) {

                                val handlerMessage = Message.obtain(handler)
                                handlerMessage.what = 5
                                handlerMessage.arg1 = if (isSchedulePickUp == true) 1 else 0
                                handler.sendMessage(handlerMessage)
                            }

                        } else {
                            // Already taken or skipped: the panel shows this occurrence under the
                            // next-dose label.
                            val handlerMessage = Message.obtain(handler)
                            handlerMessage.what = 3
                            handler.sendMessage(handlerMessage)
                        }


                    } else if (timeSerialSchedule > 0) {
                        //time is not up yet

                        val handlerMessage = Message.obtain(handler)
                        // timeSerialSchedule > 0 while current is earlier means the occurrence is
                        // still ahead, so it is shown as the next dose.
                        handlerMessage.what = 3
                        handler.sendMessage(handlerMessage)
                    }
                } else {
                    //nothing is due.

                    if (jasize == 0) {
                        // Code 1 when there are no devices, code 2 when devices exist but no
                        // schedule was chosen.
                        handler.sendEmptyMessage(1)
                    } else {
                        handler.sendEmptyMessage(2)
                    }
                }
            }
        } else {
            // Device branch. Devices and schedules come from storage with the same arguments. The
            // device list is asserted non-null, so a null from readDevicesAllSync throws here.
            displayDevices = storageInteractor.readDevicesAllSync(null, true, true)!!
            jasize = displayDevices.length()


            displaySchedules = storageInteractor.readSchedulesAllSync(null, true, true)
            // With no schedules at all, the panel goes straight to the add state, the searches are
            // skipped and displayStatus returns.
            if (displaySchedules.length() == 0) {
                if (jasize == 0) {
                    //nothing is set here
                    handler.sendEmptyMessage(1)
                } else {
                    //no schedule set , but device is here
                    handler.sendEmptyMessage(2)
                }

                return
            } else {
                // From here the logic matches the family branch, except that the device list is
                // passed so that the chosen schedule gets its device attached.
                timeSerialSchedule = 0
                getScheduleToday(displaySchedules, displayDevices, scheduleStatus, current)


                //get a late due index

                if (timeSerialSchedule == 0.toLong())
                    getScheduleNextTime(displaySchedules, displayDevices, scheduleStatus, current)

                if (!(scheduleJsonObject == null || scheduleJsonObject!!.length() == 0)) {


                    // Same classification and codes as the family branch above.
                    if (current >= timeSerialSchedule) {
                        val uuid = storageInteractor.optUuid(scheduleJsonObject)

                        //timeout 15min
                        var isSchedulePickUp =
                            if (storageInteractor.isScheduleStatusSnooze(
                                    scheduleStatus,
                                    uuid
                                )
                                && storageInteractor.isMatchScheduleStatusTimeSerial(
                                    scheduleStatus,
                                    uuid,
                                    timeSerialSchedule
                                )
                                && current <= (storageInteractor.optScheduleStatusTimeSerial(
                                    scheduleStatus,
                                    uuid
                                )
                                        + (storageInteractor.optScheduleStatusIntervalCoefficient(
                                    scheduleStatus,
                                    uuid
                                ) + 1) * Global.TIME_MILLIS_RULE_INTERVAL)
                            ) true else false


                        val timeout =
                            current - timeSerialSchedule // 1min = 60000, 59min = 3540000, 60min = 3600000, 61min = 3660000

                        val isScheduleDueToDismiss = !storageInteractor.isMatchScheduleAlreadyExistInDoseHistory(
                            scheduleJsonObject,
                            uuid,
                            timeSerialSchedule
                        ) && (!storageInteractor.isScheduleStatusFinish(
                            scheduleStatus,
                            uuid
                        ) || !storageInteractor.isMatchScheduleStatusTimeSerial(
                            scheduleStatus,
                            uuid,
                            timeSerialSchedule
                        ))

                        val isScheduleDueToDismissSkip =
                            !storageInteractor.isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(
                                scheduleJsonObject,
                                uuid,
                                timeSerialSchedule
                            ) && (!storageInteractor.isScheduleStatusSkip(
                                scheduleStatus,
                                uuid
                            ) || !storageInteractor.isMatchScheduleStatusTimeSerial(
                                scheduleStatus,
                                uuid,
                                timeSerialSchedule
                            ))


                        if (isScheduleDueToDismiss && isScheduleDueToDismissSkip) {
                            if (timeout >= 0 && timeout <= Global.TIME_MILLIS_RULE_MISSED) {

                                val handlerMessage = Message.obtain(handler)
                                handlerMessage.what = 4
                                handlerMessage.arg1 = if (isSchedulePickUp == true) 1 else 0
                                handler.sendMessage(handlerMessage)

                            } else if (timeout > Global.TIME_MILLIS_RULE_MISSED && timeout <= Global.TIME_MILLIS_RULE_EXPIRED) {

                                val handlerMessage = Message.obtain(handler)
                                handlerMessage.what = 5
                                handlerMessage.arg1 = if (isSchedulePickUp == true) 1 else 0
                                handler.sendMessage(handlerMessage)
                            }

                        } else {
                            val handlerMessage = Message.obtain(handler)
                            handlerMessage.what = 3
                            handler.sendMessage(handlerMessage)
                        }


                    } else if (timeSerialSchedule > 0) {
                        //time is not up yet

                        val handlerMessage = Message.obtain(handler)
                        handlerMessage.what = 3
                        handler.sendMessage(handlerMessage)
                    }
                } else {
                    //nothing is due.

                    if (jasize == 0) {
                        handler.sendEmptyMessage(1)
                    } else {
                        handler.sendEmptyMessage(2)
                    }
                }
            }
        }
    }


    /**
     * Scans every schedule and asks ScheduleService.findScheduleToDismiss for its occurrence time
     * relative to now. It skips occurrences already taken or skipped and keeps the best candidate
     * in timeSerialSchedule and scheduleJsonObject. Nothing is returned. Results build up across
     * calls through those fields, so the caller resets timeSerialSchedule first.
     */
    fun getScheduleToday(
        jsonArrayDisplaySchedules: JSONArray,
        jsonArrayDisplayDevices: JSONArray?,
        jsonObjectSchedulesStatus: JSONObject, timeSerialNow: Long,
    ) {
        val length = jsonArrayDisplaySchedules.length()

        val storageInteractor = StorageInteractor.getInstance()

        for (i in 0 until length) {
            // optJSONObject yields null for entries that are not objects, and those entries are
            // skipped.
            val jsonObject = jsonArrayDisplaySchedules.optJSONObject(i)
            if (null == jsonObject) {
                continue
            }


            // Occurrence time in milliseconds that the checks below compare against now and
            // against the current pick.
            var timeSerial = ScheduleService.findScheduleToDismiss(timeSerialNow, jsonObject)


            // Skips the schedule when this occurrence is in dose history, or when the status marks
            // it finished for this exact time serial. The empty then-branch means the loop goes on
            // to the next check.
            if (!storageInteractor.isMatchScheduleAlreadyExistInDoseHistory(
                    jsonObject, storageInteractor.optUuid(jsonObject),
                    timeSerial
                ) && (!storageInteractor.isScheduleStatusFinish(
                    jsonObjectSchedulesStatus,
                    storageInteractor.optUuid(jsonObject)
                )
                        || !storageInteractor.isMatchScheduleStatusTimeSerial(
                    jsonObjectSchedulesStatus,
                    storageInteractor.optUuid(jsonObject),
                    timeSerial
                ))
            ) {
            } else continue


            // Same test against skipped history and a skip status.
            if (!storageInteractor.isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(
                    jsonObject, storageInteractor.optUuid(jsonObject),
                    timeSerial
                ) && (!storageInteractor.isScheduleStatusSkip(
                    jsonObjectSchedulesStatus,
                    storageInteractor.optUuid(jsonObject)
                )
                        || !storageInteractor.isMatchScheduleStatusTimeSerial(
                    jsonObjectSchedulesStatus,
                    storageInteractor.optUuid(jsonObject),
                    timeSerial
                ))
            ) {
            } else continue


            // A positive diff means the occurrence is in the past; zero or negative means it is
            // now or ahead.
            val diff = timeSerialNow - timeSerial


            // A candidate is accepted in three cases: it is past, within TIME_MILLIS_RULE_EXPIRED
            // and earlier than the current pick; or it is now or ahead, the current pick is not
            // past and the candidate is closer to now; or nothing is picked yet. An accepted
            // candidate is then kept only if it is at most EXPIRED in the past. So a past-due
            // occurrence beats an upcoming one, and the earliest past-due one wins.
            if (!(diff > 0 && diff <= Global.TIME_MILLIS_RULE_EXPIRED &&
                        diff > (timeSerialNow - timeSerialSchedule))
                && !(
                        (diff <= 0 && (Math.abs(diff)
                            < Math.abs(timeSerialNow - timeSerialSchedule)) &&
                                (timeSerialNow <= timeSerialSchedule)) || (timeSerialSchedule == 0.toLong())
                        )
            ) continue
            else if (timeSerialNow <= (timeSerial + Global.TIME_MILLIS_RULE_EXPIRED)) {
                // Example with now at 10:00 and EXPIRED above 20 minutes: schedules at 9:40, 9:50
                // and 10:30 end with 9:40 in any order. If 10:30 comes first, it is taken because
                // nothing is picked yet. 9:40 then replaces it, because any past diff exceeds the
                // negative distance to a future pick. 9:50 is rejected because its 10 minutes do
                // not exceed the 20 minutes of 9:40.
                timeSerialSchedule = timeSerial
                scheduleJsonObject = jsonObject


                // Attaches the matching device to the chosen schedule so that optScheduleDevice in
                // the handler can read the tallavo name. In family mode devices are null and this
                // step is skipped.
                if (jsonArrayDisplayDevices != null) {
                    // Errors from the lookup or the put are swallowed, so a schedule whose device
                    // is not found stays chosen without a newly attached device.
                    try {
                        storageInteractor.putScheduleDeviceAndDeviceId(
                            jsonObject,
                            jsonArrayDisplayDevices.optJSONObject(
                                storageInteractor.findPositionByUuid(
                                    jsonArrayDisplayDevices, storageInteractor.optDeviceId(
                                        jsonObject
                                    )
                                )
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Same loop and selection as getScheduleToday, but the occurrence time comes from
     * ScheduleService.findScheduleToDismissForNextTime. displayStatus calls it only when
     * getScheduleToday left timeSerialSchedule at 0, so it starts with no candidate.
     */
    fun getScheduleNextTime(
        jsonArrayDisplaySchedules: JSONArray,
        jsonArrayDisplayDevices: JSONArray?,
        jsonObjectSchedulesStatus: JSONObject, timeSerialNow: Long,
    ) {
        val length = jsonArrayDisplaySchedules.length()

        val storageInteractor = StorageInteractor.getInstance()

        for (i in 0 until length) {
            var jsonObject = jsonArrayDisplaySchedules.optJSONObject(i)
            if (null == jsonObject) {
                continue
            }


            // Only the source of the occurrence time differs from getScheduleToday; the taken,
            // skipped, distance and expiry checks below are the same.
            val timeSerial = ScheduleService.findScheduleToDismissForNextTime(timeSerialNow, jsonObject)

            if (!storageInteractor.isMatchScheduleAlreadyExistInDoseHistory(
                    jsonObject, storageInteractor.optUuid(jsonObject), timeSerial
                ) && (!storageInteractor.isScheduleStatusFinish(
                    jsonObjectSchedulesStatus,
                    storageInteractor.optUuid(jsonObject)
                )
                        || !storageInteractor.isMatchScheduleStatusTimeSerial(
                    jsonObjectSchedulesStatus,
                    storageInteractor.optUuid(jsonObject), timeSerial
                ))
            ) {
            } else continue


            if (!storageInteractor.isMatchScheduleAlreadyExistInDoseHistoryIsSkipped(
                    jsonObject, storageInteractor.optUuid(jsonObject), timeSerial
                ) && (!storageInteractor.isScheduleStatusSkip(
                    jsonObjectSchedulesStatus, storageInteractor.optUuid(jsonObject)
                )
                        || !storageInteractor.isMatchScheduleStatusTimeSerial(
                    jsonObjectSchedulesStatus, storageInteractor.optUuid(jsonObject),
                    timeSerial
                ))
            ) {
            } else continue


            val diff = timeSerialNow - timeSerial


            // Same acceptance rule as in getScheduleToday: a past occurrence within EXPIRED beats
            // any future one, the earliest past one wins, and among future ones the nearest wins.
            if (!(diff > 0 && diff <= Global.TIME_MILLIS_RULE_EXPIRED &&
                        diff > (timeSerialNow - timeSerialSchedule))
                && !((diff <= 0 && (Math.abs(diff) < Math.abs(timeSerialNow - timeSerialSchedule)) &&
                        (timeSerialNow <= timeSerialSchedule)) || (timeSerialSchedule == 0.toLong()))
            ) continue
            else if (timeSerialNow <= (timeSerial + Global.TIME_MILLIS_RULE_EXPIRED)) {
                timeSerialSchedule = timeSerial
                scheduleJsonObject = jsonObject


                // Attaches the matching device as in getScheduleToday and swallows lookup errors
                // the same way.
                if (jsonArrayDisplayDevices != null) {
                    try {
                        storageInteractor.putScheduleDeviceAndDeviceId(
                            jsonObject,
                            jsonArrayDisplayDevices.optJSONObject(
                                storageInteractor.findPositionByUuid(
                                    jsonArrayDisplayDevices, storageInteractor.optDeviceId(jsonObject)
                                )
                            )
                        )
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }


    /**
     * Formats a millisecond time in the default time zone, using the time pattern from
     * common_date_format_string_time. With get_date true, the month/day/year date and a space are
     * put in front of the time.
     */
    private fun getReminderTimeString(l: Long, get_date: Boolean): String {
        val cal = Calendar.getInstance()
        cal.setTimeZone(TimeZone.getDefault())
        cal.setTimeInMillis(l)

        // The pattern ends with a space, so the date and the time join without another separator.
        val dateFormater = SimpleDateFormat("MM/dd/yyyy ", Locale.getDefault())

        val dateTmp = dateFormater.format(cal.getTime())

        val format = SimpleDateFormat(getString(R.string.common_date_format_string_time), Locale.getDefault())

        val time = format.format(cal.getTime())

        if (get_date)
            return dateTmp + time
        else return time
    }

    /**
     * True when l falls on the calendar day before today in the default time zone. Only year,
     * month and day are compared, so any time of that day matches.
     */
    private fun checkTimeStampIsYesterday(l: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.setTimeZone(TimeZone.getDefault())
        cal.setTimeInMillis(l)

        val calR = Calendar.getInstance()
        calR.setTimeZone(TimeZone.getDefault())
        // Calendar.add rolls over months and years. On the first day of a month, one day back
        // lands on the last day of the previous month; on the first day of a year, it lands on the
        // last day of the previous year.
        calR.add(Calendar.DAY_OF_MONTH, -1)

        if (calR.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
            calR.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
            calR.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)
        ) return true
        else return false
    }


    /**
     * One card per feed. SectionParameters sets only an item layout, so the section has no header
     * or footer, and getContentItemsTotal reports one item. Binding styles the card by feed type,
     * and the click listener routes the tap by the same type.
     */
    inner class FeedSection(jsonHomeFeedObject: JSONObject) : StatelessSection(

        SectionParameters.Builder(R.layout.home_feeds_section_item_cardview)
            .build()
    ) {
        /**
         * The feed JSON this section shows; it is read again at click time to route the tap.
         */
        var feedObject: JSONObject

        init {
            feedObject = jsonHomeFeedObject
        }


        /**
         * One item per section, so each feed maps to exactly one card.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return FeedViewHolder(view)
        }

        /**
         * Holders are recycled across feeds. The first lines reset the alpha, text size and
         * background that branches change, and each branch then sets what differs for its type.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as FeedViewHolder


            val storageInteractor = StorageInteractor.getInstance()

            // Default card: title and details visible, one-line text and sub-icon hidden by alpha,
            // both texts at size 20, no image background. Alpha 0 hides a view but keeps its
            // layout space.
            itemHolder.titleText.setAlpha(1.0f)
            itemHolder.detailsText.setAlpha(1.0f) //defalt is visible
            itemHolder.oneLineDetailsText.setAlpha(0.0f) //defalt is disapear
            itemHolder.subInfoImage.setAlpha(0.0f) //defalt is disapear
            itemHolder.detailsText.setTextSize(20f) // defult is large size
            itemHolder.oneLineDetailsText.setTextSize(20f) //defult is large size
            itemHolder.infoImage.setBackground(null)

            // An absent or unknown type defaults to PBSFeedsMessageTypeUnknown and reaches the
            // else branch, which leaves the reset defaults in place.
            val feedType = storageInteractor.optFeedType(feedObject, Global.PBSFeedsMessageTypeUnknown)

            when (feedType) {
                // Invitation received: sender name as the title, a fixed detail text, and the
                // sender's avatar.
                Global.PBSFeedsMessageTypeSendInvitation ->
                    //1. Group Invitation
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.detailsText
                        )
                        itemHolder.detailsText.setText(getString(R.string.home_feeds_view_received_invitation))

                        //imge url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        // Clears the background so that a previous card's background does not show
                        // on this card.
                        itemHolder.infoImage.setBackgroundResource(0)
                        // The avatar request gets the view's layout height as the size. Its result
                        // goes to an AvatarLoadListener built with this branch's number and the
                        // holder.
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(1, itemHolder)
                        )
                    }

                // Invitation accepted: same layout as the invitation card, with a different detail
                // string and listener number.
                Global.PBSFeedsMessageTypeAcceptInvitation ->
                    //2. Group Invite Acceptance
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.detailsText
                        )
                        itemHolder.detailsText.setText(getString(R.string.home_feeds_view_accept_your_invitation))

                        //imge url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(2, itemHolder)
                        )
                    }

                // Running low: the title and details are hidden, and one line in ThemeColorAlarm
                // is shown with a pill-bottle icon.
                Global.PBSFeedsMessageTypeRunningLowDrug ->
                    //3. Pill Inventory Reminder
                    {
                        itemHolder.titleText.setAlpha(0.0f)
                        itemHolder.detailsText.setAlpha(0.0f)
                        itemHolder.oneLineDetailsText.setAlpha(1.0f)

                        //text color
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.oneLineDetailsText
                        )
                        itemHolder.oneLineDetailsText.setText(getString(R.string.home_feeds_view_low_drug))

                        //icon
                        itemHolder.infoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_pill_bottle
                            )
                        )
                    }

                // Own missed dose: fixed title in ThemeColorExpired, with the scheduled time in
                // the details.
                Global.PBSFeedsMessageTypeSelfMissedDose ->
                    //4. Self-Missed Dose
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorExpired,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(getString(R.string.home_feeds_view_self_missed_dose_title))
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorExpired,
                            itemHolder.detailsText
                        )


                        // The feed stores seconds, which are multiplied by 1000 to get
                        // milliseconds: 90 becomes 90000. An absent value defaults to 0, the
                        // epoch.
                        val cTime =
                            storageInteractor.optFeedReminderScheduleTimeStamp(feedObject, 0L) * 1000
                        val timeText = getReminderTimeString(cTime, false)
                        // Today gives the today string. Any other day, including older ones and
                        // the 0 default, gives the yesterday string.
                        if (DateUtils.isToday(
                                storageInteractor.optFeedReminderScheduleTimeStamp(
                                    feedObject,
                                    0L
                                ) * 1000
                            )
                        ) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_missed_dose_today_text,
                                timeText
                            )
                        )
                        else itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_missed_dose_yesterday_text,
                                timeText
                            )
                        )

                        //icon
                        itemHolder.infoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_self_missed_dose
                            )
                        )
                    }

                // Family member missed a dose: sender name and avatar, with a gendered word and
                // the scheduled time.
                Global.PBSFeedsMessageTypeFamilyMissedDose ->
                    //5. Family Missed Dose
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorExpired,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorExpired,
                            itemHolder.detailsText
                        )

                        val cTime =
                            storageInteractor.optFeedReminderScheduleTimeStamp(feedObject, 0L) * 1000
                        val timeText = getReminderTimeString(cTime, false)

                        var genderWord = ""
                        // Female gives the female word, male the male word, and any other value joins
                        // both with "/".
                        val gender = storageInteractor.optFeedSenderGender(feedObject)
                        if (gender == Global.PBSUserGenderFemale)
                            genderWord = getString(R.string.family_notification_gender_female)
                        else if (gender == Global.PBSUserGenderMale)
                            genderWord = getString(R.string.family_notification_gender_male)
                        else genderWord =
                            getString(R.string.family_notification_gender_male) + "/" +
                                    getString(R.string.family_notification_gender_female)


                        // Same today-or-otherwise split as the self missed-dose card, with the
                        // gender word as the first format argument.
                        if (DateUtils.isToday(
                                storageInteractor.optFeedReminderScheduleTimeStamp(
                                    feedObject,
                                    0L
                                ) * 1000
                            )
                        ) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_missed_dose_today_text,
                                genderWord,
                                timeText
                            )
                        )
                        else itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_missed_dose_yesterday_text,
                                genderWord,
                                timeText
                            )
                        )


                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(3, itemHolder)
                        )
                    }

                // Text reminder from a family member: sender name and avatar, plus a text-message
                // sub-icon made visible by alpha.
                Global.PBSFeedsMessageTypeSendMessageReminder ->
                    //6. Reminder to Family Member
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.detailsText
                        )
                        itemHolder.detailsText.setText(getString(R.string.home_feeds_view_received_reminder))

                        //imge url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(4, itemHolder)
                        )


                        //Text message icon
                        itemHolder.subInfoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_text_message
                            )
                        )
                        // The sub-icon is made visible only for this type and the voice reminder
                        // type, because binding resets its alpha to 0 for every card.
                        itemHolder.subInfoImage.setAlpha(1.0f)
                    }

                // Voice reminder: same as the text reminder, but with a play-audio sub-icon.
                Global.PBSFeedsMessageTypeSendVoiceReminder ->
                    //7. Voice Reminder to Family Member
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.HomeFeedBlue,
                            itemHolder.detailsText
                        )
                        itemHolder.detailsText.setText(getString(R.string.home_feeds_view_received_reminder))

                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(5, itemHolder)
                        )


                        //Voice icon
                        itemHolder.subInfoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_play_audio
                            )
                        )
                        itemHolder.subInfoImage.setAlpha(1.0f)
                    }

                // Own taken dose in ThemeColor with a check icon. Unlike the missed and skipped
                // cards, the time text here splits three ways.
                Global.PBSFeedsMessageTypeSelfTakenDose ->
                    //8. Self-Taken Dose
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColor,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(getString(R.string.home_feeds_view_self_taken_dose_title))
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColor,
                            itemHolder.detailsText
                        )

                        val cTime =
                            storageInteractor.optFeedReminderScheduleTimeStamp(feedObject, 0L) * 1000
                        val timeText = getReminderTimeString(cTime, false)
                        // Today shows the time in the today string, and yesterday shows it in the
                        // yesterday string. Any older day, or the 0 default, shows date and time
                        // in the today string.
                        if (DateUtils.isToday(
                                storageInteractor.optFeedReminderScheduleTimeStamp(
                                    feedObject,
                                    0L
                                ) * 1000
                            )
                        ) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_taken_dose_today_text,
                                timeText
                            )
                        )
                        else if (checkTimeStampIsYesterday(cTime)) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_taken_dose_yesterday_text,
                                timeText
                            )
                        )
                        else {
                            // Older than yesterday: the time string includes the date, and the
                            // today format string is reused around it.
                            val dateTimeText = getReminderTimeString(cTime, true)

                            itemHolder.detailsText.setText(
                                getString(
                                    R.string.home_feeds_view_self_taken_dose_today_text,
                                    dateTimeText
                                )
                            )
                        }

                        //icon
                        itemHolder.infoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.history_check
                            )
                        )
                    }

                // Family member took a dose: sender name and avatar, with the same three-way time
                // split as the self taken card and the gender word first.
                Global.PBSFeedsMessageTypeFamilyTakenDose ->
                    //9. Family Taken Dose
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColor,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColor,
                            itemHolder.detailsText
                        )

                        // Same gender rule as the family missed-dose card: the female word, the
                        // male word, or both joined by a slash for any other value.
                        var genderWord = ""
                        val gender = storageInteractor.optFeedSenderGender(feedObject)
                        if (gender == Global.PBSUserGenderFemale)
                            genderWord = getString(R.string.family_notification_gender_female)
                        else if (gender == Global.PBSUserGenderMale)
                            genderWord = getString(R.string.family_notification_gender_male)
                        else genderWord =
                            getString(R.string.family_notification_gender_male) + "/" +
                                    getString(R.string.family_notification_gender_female)


                        val cTime =
                            storageInteractor.optFeedReminderScheduleTimeStamp(feedObject, 0L) * 1000
                        val timeText = getReminderTimeString(cTime, false)

                        if (DateUtils.isToday(
                                storageInteractor.optFeedReminderScheduleTimeStamp(
                                    feedObject,
                                    0L
                                ) * 1000
                            )
                        ) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_taken_dose_today_text,
                                genderWord, timeText
                            )
                        )
                        else if (checkTimeStampIsYesterday(cTime)) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_taken_dose_yesterday_text,
                                genderWord, timeText
                            )
                        )
                        else {
                            val dateTimeText = getReminderTimeString(cTime, true)

                            itemHolder.detailsText.setText(
                                getString(
                                    R.string.home_feeds_view_family_taken_dose_today_text,
                                    genderWord, dateTimeText
                                )
                            )
                        }

                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(6, itemHolder)
                        )
                    }

                // Own skipped dose in ThemeColorAlarm, with the today-or-otherwise split used by
                // the missed cards.
                Global.PBSFeedsMessageTypeSelfSkipDose ->
                    //10. Self-Skipped Dose
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(getString(R.string.home_feeds_view_self_skipped_dose_title))
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )

                        val cTime =
                            storageInteractor.optFeedReminderScheduleTimeStamp(feedObject, 0L) * 1000
                        val timeText = getReminderTimeString(cTime, false)
                        if (DateUtils.isToday(
                                storageInteractor.optFeedReminderScheduleTimeStamp(
                                    feedObject,
                                    0L
                                ) * 1000
                            )
                        ) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_skipped_dose_today_text,
                                timeText
                            )
                        )
                        else itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_skipped_dose_yesterday_text,
                                timeText
                            )
                        )

                        //icon
                        itemHolder.infoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_self_skiped_dose
                            )
                        )
                    }

                // Family member skipped a dose: sender name, avatar, gender word and time, with
                // the today-or-otherwise split.
                Global.PBSFeedsMessageTypeFamilySkipDose ->
                    //11. Family Skipped Dose
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )


                        // Gender word chosen as in the other family cards.
                        var genderWord = ""
                        val gender = storageInteractor.optFeedSenderGender(feedObject)
                        if (gender == Global.PBSUserGenderFemale)
                            genderWord = getString(R.string.family_notification_gender_female)
                        else if (gender == Global.PBSUserGenderMale)
                            genderWord = getString(R.string.family_notification_gender_male)
                        else genderWord =
                            getString(R.string.family_notification_gender_male) + "/" +
                                    getString(R.string.family_notification_gender_female)


                        val cTime =
                            storageInteractor.optFeedReminderScheduleTimeStamp(feedObject, 0L) * 1000
                        val timeText = getReminderTimeString(cTime, false)
                        if (DateUtils.isToday(
                                storageInteractor.optFeedReminderScheduleTimeStamp(
                                    feedObject,
                                    0L
                                ) * 1000
                            )
                        ) itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_skipped_dose_today_text,
                                genderWord, timeText
                            )
                        )
                        else itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_skipped_dose_yesterday_text,
                                genderWord, timeText
                            )
                        )

                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(7, itemHolder)
                        )
                    }

                // Own low inventory: a fixed title, with the pill name in the details.
                Global.PBSFeedsMessageTypeSelfLowInventoryAlarm ->
                    //12. Low inventory Reminder (self)
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(getString(R.string.home_feeds_view_self_low_inventory_title))
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )

                        // The pill object comes from the feed. Its product name is used when
                        // non-empty, otherwise its name; for example, an empty product name and a
                        // name of Vitamin D give Vitamin D.
                        val jsonObjectPill = storageInteractor.optFeedSchedulePill(feedObject)
                        val name =
                            if (storageInteractor.optProductName(jsonObjectPill).length > 0) storageInteractor.optProductName(
                                jsonObjectPill
                            )
                            else storageInteractor.optName(jsonObjectPill)


                        itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_self_low_inventory_text,
                                name
                            )
                        )


                        //icon
                        itemHolder.infoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_pill_bottle
                            )
                        )
                    }

                // Family member low on inventory: sender name and avatar, with the pill name
                // chosen the same way as in the self card.
                Global.PBSFeedsMessageTypeFamilyLowInventoryAlarm ->
                    //13. Low inventory Reminder (family member)
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )

                        val jsonObjectPill = storageInteractor.optFeedSchedulePill(feedObject)
                        val name =
                            if (storageInteractor.optProductName(jsonObjectPill).length > 0) storageInteractor.optProductName(
                                jsonObjectPill
                            )
                            else storageInteractor.optName(jsonObjectPill)

                        itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_low_inventory_text,
                                name
                            )
                        )

                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(0, itemHolder)
                        )
                    }

                // Own wrong pill: fixed title and text, shown with the skipped-dose icon.
                Global.PBSFeedsMessageTypeSelfWrongPill ->
                    //14. Wrong Pill Taken
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(getString(R.string.home_feeds_view_self_wrong_pill_title))
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )

                        itemHolder.detailsText.setText(getString(R.string.home_feeds_view_self_wrong_pill_text))


                        //icon
                        itemHolder.infoImage.setImageDrawable(
                            ContextCompat.getDrawable(
                                itemHolder.infoImage.context,
                                R.drawable.home_feeds_icon_self_skiped_dose
                            )
                        )
                    }

                // Family member took the wrong pill: sender name, avatar and a fixed text.
                Global.PBSFeedsMessageTypeFamilyWrongPill ->
                    //15. Family Took Wrong Pill
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )

                        itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_wrong_pill_text
                            )
                        )


                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL,
                            itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(8, itemHolder)
                        )
                    }

                // Family member changed the dose history: details in a smaller font, with the full
                // date and time of the entry.
                Global.PBSFeedsMessageTypeFamilyChangeDoseHistory ->
                    //16. Family member changed the dose history
                    {
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.titleText
                        )
                        itemHolder.titleText.setText(
                            storageInteractor.optFeedSenderName(
                                feedObject
                            )
                        )
                        UiHelpers.applyContextColor(
                            itemHolder.infoImage,
                            R.color.ThemeColorAlarm,
                            itemHolder.detailsText
                        )


                        // The next binding resets the size to 20, so a recycled holder does not
                        // keep 18.
                        itemHolder.detailsText.setTextSize(18f) //extend use content is more less font raise.

                        // Uses the dose-history timestamp field rather than the reminder one; it
                        // is also in seconds, and the text always includes the date.
                        val cTime =
                            storageInteractor.optFeedDoseHistoryScheduleTimeStamp(feedObject, 0L) * 1000
                        val tmpString = getReminderTimeString(cTime, true)

                        itemHolder.detailsText.setText(
                            getString(
                                R.string.home_feeds_view_family_change_dose_history_text,
                                tmpString
                            )
                        )


                        //image url
                        val avatarURL = storageInteractor.optFeedSenderAvatarUrl(feedObject)
                        itemHolder.infoImage.setBackgroundResource(0)
                        ImageProcessor.getImageAsyncRemoteOnly(
                            itemHolder.infoImage.context,
                            avatarURL, itemHolder.infoImage.layoutParams.height,
                            AvatarLoadListener(9, itemHolder)
                        )
                    }
                else -> {}
            }


            // The type is read again at tap time. Most types mark the feed read through
            // readFeedAndReload, and the invitation types and family missed, taken and skipped
            // also switch Main's bottom tab to the family drawer. Reminders, low inventory, family
            // wrong pill and history changes open a screen with request code 1, so marking them
            // read depends on that screen returning feed_uuid.
            itemHolder.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    when (storageInteractor.optFeedType(feedObject, Global.PBSFeedsMessageTypeUnknown)) {
                        Global.PBSFeedsMessageTypeSendInvitation ->
                            //1. Group Invitation
                            {
                                // Marks this feed read and reloads the list. The tab switch below
                                // runs right after the request is sent, not after the reply
                                // arrives.
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)

                                Main.gotoBottomTab(R.id.drawer_family)
                            }

                        Global.PBSFeedsMessageTypeAcceptInvitation ->
                            //2. Group Invite Acceptance
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)
                                Main.gotoBottomTab(R.id.drawer_family)
                            }

                        // Running low and the self missed, taken, skipped and wrong-pill types
                        // only mark the feed read and stay on this screen.
                        Global.PBSFeedsMessageTypeRunningLowDrug ->
                            //3. Pill Inventory Reminder
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)
                            }

                        Global.PBSFeedsMessageTypeSelfMissedDose ->
                            //4. Self-Missed Dose
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)
                            }

                        Global.PBSFeedsMessageTypeFamilyMissedDose ->
                            //5. Family Missed Dose
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)

                                Main.gotoBottomTab(R.id.drawer_family)
                            }

                        Global.PBSFeedsMessageTypeSendMessageReminder ->
                            //6. Reminder to Family Member
                            {
                                // The whole feed is passed as a JSON string. If the screen returns
                                // feed_uuid, onActivityResult marks that feed read.
                                val intent = Intent(context, HomeShowFeedMessage::class.java)
                                intent.putExtra(
                                    "feeds_object",
                                    feedObject.toString()
                                )
                                startActivityForResult(intent, 1)
                            }

                        Global.PBSFeedsMessageTypeSendVoiceReminder ->
                            //7. Voice Reminder to Family Member
                            {
                                val intent = Intent(context, HomeShowFeedMessage::class.java)
                                intent.putExtra(
                                    "feeds_object",
                                    feedObject.toString()
                                )
                                startActivityForResult(intent, 1)
                            }

                        Global.PBSFeedsMessageTypeSelfTakenDose ->
                            //8. Self-Taken Dose
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)
                            }

                        Global.PBSFeedsMessageTypeFamilyTakenDose ->
                            //9. Family Taken Dose
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)

                                Main.gotoBottomTab(R.id.drawer_family)
                            }

                        Global.PBSFeedsMessageTypeSelfSkipDose ->
                            //10. Self-Skipped Dose
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)
                            }

                        Global.PBSFeedsMessageTypeFamilySkipDose ->
                            //11. Family Skipped Dose
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)

                                Main.gotoBottomTab(R.id.drawer_family)

                            }

                        Global.PBSFeedsMessageTypeSelfLowInventoryAlarm ->
                            //12. Low inventory Reminder (self)
                            {
                                // Opens the notification screen only when Global reports that no
                                // notification with this key is already displayed. The key is the
                                // display type followed by the sender name, so two feeds from one
                                // sender share a key.
                                if (!Global.isFamilyNotificationDisplayed(
                                        Global.PBXDisplayTypeForSelfLowInventoryFeed.toString()
                                                + storageInteractor.optFeedSenderName(feedObject)
                                    )
                                ) {
                                    val intent = Intent(
                                        context,
                                        SchedulePillSelfLowInventoryNotifcation::class.java
                                    )

                                    intent.putExtra(
                                        "feed_uuid",
                                        storageInteractor.optFeedUUID(feedObject)
                                    )
                                    intent.putExtra(
                                        "name",
                                        storageInteractor.optFeedSenderName(feedObject)
                                    )
                                    intent.putExtra(
                                        "phone",
                                        storageInteractor.optFeedSenderPhone(feedObject)
                                    )
                                    intent.putExtra(
                                        "family_member_id",
                                        storageInteractor.optFeedSenderUUID(feedObject)
                                    )
                                    intent.putExtra(
                                        "avatar_url",
                                        storageInteractor.optFeedSenderAvatarUrl(feedObject)
                                    )

                                    // Must match the prefix of the key checked above.
                                    intent.putExtra("displaytype", Global.PBXDisplayTypeForSelfLowInventoryFeed)
                                    // The pill object is passed as a JSON string; it is the same
                                    // object the card read its name from.
                                    intent.putExtra(
                                        "schedule_pill_obj",
                                        storageInteractor.optFeedSchedulePill(feedObject)
                                            .toString()
                                    )
                                    startActivityForResult(intent, 1)
                                }
                            }

                        Global.PBSFeedsMessageTypeFamilyLowInventoryAlarm ->
                            //13. Low inventory Reminder (family member)
                            {
                                // The key prefix matches the displaytype passed below.
                                if (!Global.isFamilyNotificationDisplayed(
                                        Global.PBXDisplayTypeForFamilyLowInventory.toString()
                                                + storageInteractor.optFeedSenderName(feedObject)
                                    )
                                ) {
                                    // Family low inventory opens FamilyDoseStatus with the same
                                    // identity extras as the self case, gated by its own key.
                                    val intent = Intent(context, FamilyDoseStatus::class.java)

                                    intent.putExtra(
                                        "feed_uuid",
                                        storageInteractor.optFeedUUID(feedObject)
                                    )
                                    intent.putExtra(
                                        "name",
                                        storageInteractor.optFeedSenderName(feedObject)
                                    )
                                    intent.putExtra(
                                        "phone",
                                        storageInteractor.optFeedSenderPhone(feedObject)
                                    )
                                    intent.putExtra(
                                        "family_member_id",
                                        storageInteractor.optFeedSenderUUID(feedObject)
                                    )
                                    intent.putExtra(
                                        "avatar_url",
                                        storageInteractor.optFeedSenderAvatarUrl(feedObject)
                                    )

                                    intent.putExtra("displaytype", Global.PBXDisplayTypeForFamilyLowInventory)
                                    intent.putExtra(
                                        "schedule_pill_obj",
                                        storageInteractor.optFeedSchedulePill(feedObject)
                                            .toString()
                                    )
                                    startActivityForResult(intent, 1)
                                }
                            }

                        Global.PBSFeedsMessageTypeSelfWrongPill ->
                            //14. Wrong Pill Taken
                            {
                                val feedUuid = storageInteractor.optFeedUUID(feedObject)
                                readFeedAndReload(feedUuid)
                            }

                        Global.PBSFeedsMessageTypeFamilyWrongPill ->
                            //15. Family Took Wrong Pill
                            {
                                // The key prefix matches the displaytype passed below.
                                if (!Global.isFamilyNotificationDisplayed(
                                        Global.PBXDisplayTypeForFamilyWrongPill.toString()
                                                + storageInteractor.optFeedSenderName(feedObject)
                                    )
                                ) {
                                    // Family wrong pill also opens FamilyDoseStatus, adding a
                                    // dose_status extra and no pill object.
                                    val intent =
                                        Intent(context, FamilyDoseStatus::class.java)

                                    intent.putExtra(
                                        "feed_uuid",
                                        storageInteractor.optFeedUUID(feedObject)
                                    )
                                    intent.putExtra(
                                        "name",
                                        storageInteractor.optFeedSenderName(feedObject)
                                    )
                                    intent.putExtra(
                                        "phone",
                                        storageInteractor.optFeedSenderPhone(feedObject)
                                    )
                                    intent.putExtra(
                                        "family_member_id",
                                        storageInteractor.optFeedSenderUUID(feedObject)
                                    )
                                    intent.putExtra(
                                        "avatar_url",
                                        storageInteractor.optFeedSenderAvatarUrl(feedObject)
                                    )

                                    intent.putExtra("dose_status", 2)
                                    intent.putExtra("displaytype", Global.PBXDisplayTypeForFamilyWrongPill)
                                    startActivityForResult(intent, 1)
                                }
                            }

                        Global.PBSFeedsMessageTypeFamilyChangeDoseHistory ->
                            //16. Family member changed the dose history
                            {
                                // Opens HistoryDetails with the whole feed as JSON, and no display
                                // gate is checked first.
                                val intent = Intent(context, HistoryDetails::class.java)

                                intent.putExtra(
                                    "feeds_object",
                                    feedObject.toString()
                                )
                                // This displaytype tells HistoryDetails that the feed came from home.
                                intent.putExtra(
                                    "displaytype",
                                    Global.PBXDisplayTypeForFamilyDoseHistoryChange
                                )
                                startActivityForResult(intent, 1)
                            }

                        else -> {}
                    }
                }
            })
        }
    }


    /**
     * Looks up the card's five views once per holder, so binding does not look them up again.
     */
    inner class FeedViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val infoImage: ImageView
        val subInfoImage: ImageView
        val titleText: TextView
        val detailsText: TextView
        val oneLineDetailsText: TextView

        init {
            // Each lookup is cast without a null check, so a layout that lacks one of these ids
            // throws when the holder is created.
            infoImage = rootView.findViewById<View>(R.id.home_feeds_img_view_info) as ImageView
            subInfoImage =
                rootView.findViewById<View>(R.id.home_feeds_img_view_sub_info) as ImageView
            titleText = rootView.findViewById<View>(R.id.home_feeds_txt_view_title) as TextView
            detailsText = rootView.findViewById<View>(R.id.home_feeds_txt_view_details) as TextView
            oneLineDetailsText =
                rootView.findViewById<View>(R.id.home_feeds_txt_view_one_line_details) as TextView
        }
    }
}
