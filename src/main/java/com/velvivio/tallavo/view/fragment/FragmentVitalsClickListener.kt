/*
 * Handles the vitals screen's clicks, choosing the action from the index fixed at construction, so
 * one class serves all three buttons. Indices 0 and 1 open VitalsRecordListActivity with a
 * "device_type" extra of BP or BG. Index 2 opens ActivityVitalsAddDeviceHome with no extras. Every
 * launch uses a scene-transition animation built from the fragment's activity.
 */
package com.velvivio.tallavo.view.fragment

import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.view.vitals.ActivityVitalsAddDeviceHome
import com.velvivio.tallavo.view.vitals.VitalsRecordListActivity

/**
 * BP Item, index = 0
 * BG Item, index = 1
 * Add device, index = 2
 * */
class FragmentVitalsClickListener(
    private val index: Int,
    private val fragment: FragmentVitals
) : View.OnClickListener {
    /**
     * The index never changes after construction, so each instance always performs the same
     * launch.
     */
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                // The record list reads "device_type" to decide which device's readings to show.
                fragment.startActivity(
                    Intent(fragment.activity, VitalsRecordListActivity::class.java)
                        .putExtra(
                            "device_type",
                            Device.Type.BP
                        ),
                    ActivityOptions.makeSceneTransitionAnimation(fragment.activity)
                        .toBundle()
                )
            }
            1 -> {
                fragment.startActivity(
                    Intent(fragment.activity, VitalsRecordListActivity::class.java)
                        .putExtra("device_type", Device.Type.BG),
                    ActivityOptions.makeSceneTransitionAnimation(fragment.activity)
                        .toBundle()
                )
            }
            2 -> {
                val intent =
                    Intent(fragment.activity, ActivityVitalsAddDeviceHome::class.java)
                fragment.startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(fragment.activity)
                        .toBundle()
                )
            }

            else -> throw NullPointerException()
        }
    }
}
