/*
 * Shows the vitals devices returned by the API, keeps local storage in line with that response,
 * and starts ScheduleService when at least one BP or BG device exists. onCreateView inflates the
 * binding and sets up a vertical list over mList. Clicks go to FragmentVitalsClickListener with
 * indices 0 to 2. getList runs on every resume and on swipe-to-refresh. Its callback saves each
 * device, drops stored BP or BG entries whose type is missing, toggles the add button, and then
 * refills mList in place so the adapter sees the new rows.
 */
package com.velvivio.tallavo.view.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.databinding.FragmentVitasBinding
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.widget.adapter.DeviceAdapter

class FragmentVitals : Fragment() {

    lateinit var mBinding: FragmentVitasBinding
    /**
     * The adapter is given this same list, so it must be cleared and refilled in place. Assigning
     * a new list here would leave the adapter showing the old rows.
     */
    var mList = ArrayList<Device>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_vitas,
            container,
            false
        )

        val manager = LinearLayoutManager(context)
        manager.orientation = RecyclerView.VERTICAL
        mBinding.listVitasDevice.layoutManager = manager

        val adapter = DeviceAdapter(mList)
        // Index 0 opens the BP record list and index 1 opens the BG record list; index 2 (the add
        // button below) opens the add-device screen.
        adapter.setOnBPItemClickListener(FragmentVitalsClickListener(0, this))
        adapter.setOnBGItemClickListener(FragmentVitalsClickListener(1, this))

        mBinding.listVitasDevice.adapter = adapter
        mBinding.swipeRefresh.setOnRefreshListener { getList() }
        mBinding.btnAddDevice.setOnClickListener(FragmentVitalsClickListener(2, this))
        return mBinding.root
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, so returning from the add-device or record screens shows the
        // current device set.
        getList()
    }

    fun getList() {
        // Turns the spinner on and hides the add button until the response decides whether it
        // should show. The refresh layout is also passed to the callback.
        mBinding.swipeRefresh.isRefreshing = true
        mBinding.btnAddDevice.visibility = View.GONE

        // call getVitasDevices API
        ApiCaller
            .getInstance()
            .getVitasDevices()
            .enqueue(object : ApiCaller.Companion.DialogAuthCallback<ApiWrapper<List<Device>>>(requireActivity(), mBinding.swipeRefresh) {
                override fun onResponse(response: ApiWrapper<List<Device>>?) {
                    // These flags record whether the response contained at least one device of
                    // each type.
                    var hasBP = false
                    var hasBG = false

                    for (device in response?.data!!) {
                        Storage.saveVitalsDevice(device)

                        if (device.getType() == Device.Type.BP) {
                            hasBP = true
                        }
                        if (device.getType() == Device.Type.BG) {
                            hasBG = true
                        }
                    }

                    // Remove missing BP and BG devices from storage
                    if (!hasBP) {
                        Storage.removeVitalsDevice(Device.Type.BP)
                    }
                    if (!hasBG) {
                        Storage.removeVitalsDevice(Device.Type.BG)
                    }

                    // Start schedule service
                    if (hasBP || hasBG) {
                        // The response can arrive after the fragment has detached, so the service
                        // starts only while an activity is attached.
                        if (activity != null) {
                            // On API 26 and later the service is launched with
                            // startForegroundService; older versions use startService. Both send
                            // the action "START".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity?.startForegroundService(
                                    Intent(activity, ScheduleService::class.java)
                                            .setAction("START")
                                )
                            } else {
                                activity?.startService(
                                    Intent(activity, ScheduleService::class.java)
                                            .setAction("START")
                                )
                            }
                        }
                    }

                    // Show add button while a device type is missing
                    mBinding.btnAddDevice.visibility =
                            if (!hasBG || !hasBP)
                                // The button is hidden only when both types are present. An empty
                                // response clears both types from storage, starts no service,
                                // shows the button and empties the list.
                                View.VISIBLE
                            else View.GONE

                    mList.clear()
                    mList.addAll(response?.data!!)

                    // The whole list is rebound because the rows are replaced wholesale rather
                    // than diffed.
                    mBinding.listVitasDevice.adapter!!.notifyDataSetChanged()
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    val REQUEST_PERMISSION = 102
}
