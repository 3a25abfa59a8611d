/*
 * Runs the screen that searches for, syncs and uploads from a device of the type given in the
 * "device_type" extra. onCreate shows the searching fragment and binds BPService or BGService.
 * Once bound, the VelveRiaService status listener drives the screen by adding fragments to
 * R.id.container or replacing its content. A scan result either moves to the syncing fragment or,
 * for a device that fails the compatibility check, deletes the stored device through the API. A
 * finished upload closes the screen and opens the record list, and another matching device found
 * during a BG search hands off to the replace-device screen.
 */
package com.velvivio.tallavo.view.vitals

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.transition.ChangeBounds
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.databinding.ActivityVitasSearchingConnectingContainerBinding
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.service.BGService
import com.velvivio.tallavo.service.BPService
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.service.VelveRiaService
import com.velvivio.tallavo.view.vitals.fragment.FragmentBluetoothOff
import com.velvivio.tallavo.view.vitals.fragment.FragmentContactSupport
import com.velvivio.tallavo.view.vitals.fragment.FragmentDeviceNotFound
import com.velvivio.tallavo.view.vitals.fragment.FragmentNoNetwork
import com.velvivio.tallavo.view.vitals.fragment.FragmentSearchingDevice
import com.velvivio.tallavo.view.vitals.fragment.FragmentSyncingDevice
import com.velvivio.tallavo.view.widget.DialogManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the bound service and the two per-type fragments that status callbacks swap into
 * R.id.container; both fragments exist from onCreate on, so the callbacks use them with !!.
 */
class VitasMachineSearchingActivity : AppCompatActivity() {

    /**
     * Built by initServiceConnection, which onCreate calls before any bindService; onDestroy
     * unbinds with the same object.
     */
    private lateinit var serviceConnection: ServiceConnection
    /**
     * Set in onServiceConnected and null until then; onDestroy stops it before unbinding.
     */
    private var velveRiaService: VelveRiaService? = null

    private var searchingFragment: FragmentSearchingDevice? = null
    private var syncingFragment: FragmentSyncingDevice? = null
    /**
     * Read from the "device_type" extra in onCreate and passed on to the fragments and to every
     * activity this screen starts.
     */
    var mType: Device.Type? = null
    /**
     * Allows one repeat of the delete call per activity instance; it is set before the repeat, so
     * a second failure ends the attempts without any message.
     */
    private var mDeleteRetried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved fragments are not restored: each start, including the recreate of retry and of
        // the Bluetooth-off OK, begins the search with fresh fragments for the type.
        super.onCreate(null)

        val binding: ActivityVitasSearchingConnectingContainerBinding =
            DataBindingUtil.setContentView(
                this,
                R.layout.activity_vitas_searching_connecting_container
            )

        // Hides the up arrow and the title; the !! requires a theme that provides an action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // A missing extra stops onCreate with an exception; an extra of another class fails the
        // cast below instead.
        if (!this.intent.hasExtra("device_type")) {
            throw Exception("should init with device type")
        }

        mType = intent.getSerializableExtra("device_type") as Device.Type

        // Both fragments are created up front, but only the searching one is shown now; the
        // syncing one waits for onScanned or onSyncFailed.
        searchingFragment = FragmentSearchingDevice(mType)
        syncingFragment = FragmentSyncingDevice(mType)

        // This commit and every commit in the listener pass allowStateLoss, so a commit made after
        // the state was saved does not throw.
        supportFragmentManager.commit(allowStateLoss = true) {
            add(R.id.container, searchingFragment!!)
            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        initServiceConnection()

        // Only BP and BG bind a service. For any other type, velveRiaService stays null and no
        // status callbacks arrive.
        when (mType) {
            Device.Type.BP -> {
                val intent = Intent(this, BPService::class.java)
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            Device.Type.BG -> {
                val intent = Intent(this, BGService::class.java)
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // For a type that binds nothing, unbindService throws for an unregistered connection; the
        // empty catch swallows that and any error from stopSelf, so super.onDestroy still runs.
        try {
            velveRiaService?.stopSelf()
            unbindService(serviceConnection)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    fun initServiceConnection() {
        serviceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {

            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // Both BPService and BGService are expected to return a
                // VelveRiaService.VelveRiaBinder, otherwise this cast throws.
                velveRiaService = (service as VelveRiaService.VelveRiaBinder).service
                // Every screen change of the search flow comes from this listener; the callbacks
                // that only call super keep the interface's default behavior.
                velveRiaService?.setOnStatusListener(object :
                    VelveRiaService.OnConnectionStatusListener {
                    override fun onFindOtherDevices(device: BluetoothDevice?) {
                        // Only a BG search reacts; a null device or a destroyed screen is ignored.
                        if (device == null || isDestroyed || mType != Device.Type.BG) return

                        // "TD4" and "VELVERIA" match in any case and must both appear. "TRI TRIO"
                        // must match case exactly.
                        val foundOtherDevice =
                            device.name.contains("TD4", true) && device.name.contains(
                                "VELVERIA",
                                true
                            ) ||
                                    device.name.contains(
                                        "TRI TRIO"
                                    ) || (mType == Device.Type.BP && device.name.contains(
                                "TD3",
                                true
                            ))

                        // A device whose address equals the stored MAC for this type is left
                        // alone; any other address, e.g. a "TD4 VELVERIA" meter that is not the
                        // stored one, opens the replace screen with its MAC and name and closes
                        // this one.
                        if (foundOtherDevice && device.address != Storage.getDevice(mType).mac_address) {
                            startActivity(
                                Intent(
                                    this@VitasMachineSearchingActivity,
                                    ActivityReplaceVitalsDevice::class.java
                                )
                                    .putExtra("device_type", mType)
                                    .putExtra("mac_address", device.address)
                                    .putExtra("device_name", device.name)
                            )
                            finish()
                        }
                    }

                    override fun onConnecting() {
                        super.onConnecting()
                    }

                    override fun onSyncing() {
                        super.onSyncing()
                    }

                    // The Bluetooth-off and no-network fragments are added above the current
                    // fragment instead of replacing it.
                    override fun onBlueToothOff() {
                        supportFragmentManager.commit(allowStateLoss = true) {
                            add(R.id.container, FragmentBluetoothOff())
                            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }

                    override fun onNetworkIssue() {
                        supportFragmentManager.commit(allowStateLoss = true) {
                            add(R.id.container, FragmentNoNetwork())
                            setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)

                        }
                    }

                    override fun onSynced() {
                        // Marks the sync as successful on the syncing fragment, then starts
                        // ScheduleService with action START, as a foreground service from Android
                        // 8.0 (API 26) on.
                        syncingFragment!!.synced(true)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(
                                this@VitasMachineSearchingActivity, Intent(
                                    this@VitasMachineSearchingActivity,
                                    ScheduleService::class.java
                                ).setAction("START")
                            )
                        } else {
                            this@VitasMachineSearchingActivity.startService(
                                Intent(
                                    this@VitasMachineSearchingActivity,
                                    ScheduleService::class.java
                                ).setAction("START")
                            )

                        }
                    }

                    override fun onSyncFailed() {
                        // A null bindingView means the syncing fragment has no view yet, e.g. when
                        // a failure comes before any scan result moved it in. It is put into the
                        // container first, and synced(false) runs from runOnCommit once that
                        // transaction has been applied.
                        if (syncingFragment!!.bindingView == null) {
                            syncingFragment!!.sharedElementEnterTransition = ChangeBounds()

                            supportFragmentManager.commit(allowStateLoss = true) {
                                replace(R.id.container, syncingFragment!!)
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                setCustomAnimations(R.animator.fade_in, R.animator.fade_out)

                                runOnCommit { syncingFragment!!.synced(false) }
                            }
                        } else {
                            syncingFragment!!.synced(false)
                        }
                    }

                    override fun onUploaded(dataCount: Int) {
                        // Handler() uses the calling thread's looper. After 1200 ms the screen
                        // finishes and opens VitalsRecordListActivity for the same type, unless it
                        // is already finishing.
                        Handler().postDelayed({
                            if (isFinishing) return@postDelayed
                            finish()
                            startActivity(
                                Intent(
                                    this@VitasMachineSearchingActivity,
                                    VitalsRecordListActivity::class.java
                                ).putExtra(
                                    "device_type", mType
                                )
                            )
                        }, 1200)
                    }

                    override fun onUnexpectedError() {
                        // retry_time is read from the activity's own intent and defaults to 0.
                        val retryTimes = intent?.getIntExtra("retry_time", 0)

                        // With any count but 3, e.g. 0 or 1, FragmentContactSupport is added above
                        // the current fragment; at exactly 3 it replaces the container content.
                        if (retryTimes == null || retryTimes != 3) {
                            supportFragmentManager.commit(allowStateLoss = true) {
                                add(
                                    R.id.container,
                                    FragmentContactSupport(mType)
                                )
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                setCustomAnimations(
                                    R.animator.fade_in,
                                    R.animator.fade_out
                                )
                            }
                        } else {
                            supportFragmentManager.commit(allowStateLoss = true) {
                                replace(
                                    R.id.container,
                                    FragmentContactSupport(mType)
                                )
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                            }
                        }
                    }

                    override fun onScanning() {
                        super.onScanning()
                    }

                    override fun onScanFailed() {
                        val retryTimes = intent?.getIntExtra("retry_time", 0)
                        // For any count but 3, e.g. retry_time 2, FragmentDeviceNotFound(mType) is
                        // added. At exactly 3, FragmentContactSupport without a type replaces the
                        // content.
                        if (retryTimes == null || retryTimes != 3) {
                            supportFragmentManager.commit(allowStateLoss = true) {
                                add(R.id.container, FragmentDeviceNotFound(mType))
                                setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            }
                        } else {
                            supportFragmentManager.commit(allowStateLoss = true) {
                                replace(R.id.container, FragmentContactSupport())
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                            }
                        }
                    }

                    override fun onScanned(device: BluetoothDevice?) {
                        // Device.passCompatibilityExamination decides between two paths. A pass
                        // moves to the syncing fragment with a ChangeBounds shared-element
                        // transition, and a fail deletes the stored device.
                        if (Device.passCompatibilityExamination(this@VitasMachineSearchingActivity, mType!!, device)) {
                            syncingFragment!!.sharedElementEnterTransition = ChangeBounds()
                            supportFragmentManager.commit(allowStateLoss = true) {
                                replace(R.id.container, syncingFragment!!)
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                            }
                        } else {
                            deleteNonCompatibleDevice()
                        }
                    }
                })
            }
        }
    }

    fun deleteNonCompatibleDevice() {
        // Deletes the device stored for mType by its id; the !! throws if no id is stored.
        ApiCaller.getInstance()
            .delDevice(Storage.getDevice(mType).id!!).enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        // The alert is shown only while the screen is alive, and its callback
                        // returns RESULT_OK and finishes. The stored device is removed whether or
                        // not the alert appeared.
                        DialogManager.getFakeDeviceAlertDialog(this@VitasMachineSearchingActivity) {
                            setResult(RESULT_OK)
                            finish()
                        }.takeIf { !isFinishing && !isDestroyed }?.show()
                        Storage.removeVitalsDevice(mType)

                        // ScheduleService gets PAUSE and then START, in that order.
                        startService(
                            Intent(
                                this@VitasMachineSearchingActivity,
                                ScheduleService::class.java
                            ).setAction("PAUSE")
                        )
                        startService(
                            Intent(
                                this@VitasMachineSearchingActivity,
                                ScheduleService::class.java
                            ).setAction("START")
                        )
                    } else if (!mDeleteRetried) {
                        // An unsuccessful response or a failure calls this again, a single time
                        // per screen.
                        mDeleteRetried = true
                        deleteNonCompatibleDevice()
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    if (!mDeleteRetried) {
                        mDeleteRetried = true
                        deleteNonCompatibleDevice()
                    }
                }
            })
    }

    override fun onBackPressed() {
        // Back asks for confirmation first. The terminate button runs the default back handling,
        // and cancel leaves the search running.
        val confirmExitDialog: AlertDialog = DialogManager.getConfirmExitDialog(this)
        confirmExitDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.vitals_button_terminate)
        ) { _: DialogInterface, _: Int ->
            super.onBackPressed()
        }
        confirmExitDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel)
        ) { _: DialogInterface, _: Int ->
        }
        confirmExitDialog.show()

    }

    /**
     * The bundle saved here is never read back, since onCreate hands null to super.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
}
