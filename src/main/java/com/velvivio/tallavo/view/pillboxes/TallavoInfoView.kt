/*
 * Shows one device record, passed as JSON in the launching intent's "device" extra, as a list
 * built from one section. BLE devices get name, address, status, battery and firmware rows, which
 * a Handler registered with TallavoBLE for the device address keeps current. The handler turns
 * incoming state codes into a new detail array for that section and then notifies the adapter. The
 * refresh button does the same from a direct state query and starts a connection below
 * STATE_CONNECTING; it runs on every onResume and after each firmware-upgrade result. Removing the
 * device cancels its schedules and deletes it locally or on the server, then may reset or
 * disconnect it and closes the screen at once or once the handler sees STATE_DISCONNECTED with
 * finishOnDisconnect set. Renaming through row 0 writes the name to the JSON, to a connected
 * device and to storage, and returns it as the activity result.
 */
package com.velvivio.tallavo.view.pillboxes

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flyingwing.android.net.NetworkUtils
import com.flyingwing.android.util.Utils
import com.flyingwing.android.widget.SubWindow
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.connect.TallavoBLE
import com.velvivio.tallavo.model.memory.DataHold
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.view.CustomActivity

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import org.json.JSONObject

/**
 * Shows one device from the JSON in the "device" extra, as section "0". BLE devices get five rows
 * (name, address, status, battery, firmware version). Addresses starting with "Tallavo-" get only
 * the name row, no handler and no refresh controls.
 */
class TallavoInfoView : CustomActivity() {
    /**
     * Holds the single section keyed "0". Every update path fetches it with getSection("0") and
     * casts it to TallavoInfoSection, so that key and cast must stay in step with the addSection
     * calls in onCreate.
     */
    private var sectionAdapter: SectionedRecyclerViewAdapter?= null
    /**
     * Created only for addresses without the "Tallavo-" prefix and left null otherwise.
     * onActivityResult and onCreate send to it through ?., and onPause removes it under the same
     * address it was registered with.
     */
    internal var bluetoothHandler: Handler?= null
    /**
     * Set once removal is confirmed. The STATE_DISCONNECTED handler branch reads it to close the screen and
     * then clears it.
     */
    internal var finishOnDisconnect = false
    /**
     * Request code for the firmware upgrade screen that the last row's update button starts. The
     * two result codes below are matched in onActivityResult. Any other non-OK result shows no
     * toast but still triggers a refresh.
     */
    val REQUEST_CODE_UPGRADE_FW = 22
    val RESULT_CODE_UPGRADE_FW_FAILED = 33
    val RESULT_CODE_UPGRADE_FW_FAILED_LOW_BATTERY = 44

    /**
     * Current display name. It is set from the JSON in onCreate and replaced by the rename dialog.
     * The handler and the refresh button read it on each run, so they show the new name after a
     * rename.
     */
    internal var deviceName = ""

    /**
     * Both are assigned in onCreate before use. onActivityResult and onResume reach their views
     * through findViewById instead.
     */
    lateinit var infoRecyclerView: RecyclerView
    lateinit var myToolbar: Toolbar

    /**
     * Handles the Bluetooth enable request (code 1) and the firmware upgrade screen
     * (REQUEST_CODE_UPGRADE_FW). Other request codes get only the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 is the Bluetooth enable request the handler starts on STATE_NOT_ENABLED.
        if (requestCode == 1) { // bluetooth enable request
            if (resultCode == Activity.RESULT_OK) {
                val storageInteractor = StorageInteractor.getInstance()
                // The device JSON is parsed again from the current intent's extra rather than kept
                // from onCreate.
                val oDevice = Utils.newJSONObject(intent.getStringExtra("device"))
                val deviceAddress = storageInteractor.optAddress(oDevice)
                // Only BLE addresses are connected. The states that result are then delivered to
                // bluetoothHandler.
                if (!deviceAddress.startsWith("Tallavo-")) {
                    TallavoBLE.getInstance().connect(applicationContext, storageInteractor.optAddress(oDevice), storageInteractor.optName(oDevice), false)
                }
            } else {
                // Declined: sending STATE_NOT_ENABLED again makes the handler skip the enable prompt and show
                // the not-ready toast and the disconnected row.
                bluetoothHandler?.sendEmptyMessage(TallavoBLE.STATE_NOT_ENABLED)
            }
        } else if (requestCode == REQUEST_CODE_UPGRADE_FW) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.tallavo_firmware_upgrade_success_waiting_message), Toast.LENGTH_SHORT).show()
            } else {
                if (resultCode == RESULT_CODE_UPGRADE_FW_FAILED) {
                    Toast.makeText(this, getString(R.string.tallavo_firmware_error_message_upgrade_fail), Toast.LENGTH_SHORT).show()
                } else if (resultCode == RESULT_CODE_UPGRADE_FW_FAILED_LOW_BATTERY) {
                    Toast.makeText(this, getString(R.string.tallavo_firmware_error_message_upgrade_fail_low_battery), Toast.LENGTH_SHORT).show()
                }
            }

            // Every upgrade outcome, including success and unknown codes, ends with a refresh
            // click that re-reads the connection state and rebuilds the rows. onResume then clicks
            // once more.
            findViewById<Button>(R.id.tallavo_info_btn_refresh).performClick()
        }
    }

    /**
     * Sets up the toolbar, then one of two layouts. For BLE addresses it registers
     * bluetoothHandler, fills five rows from the current TallavoBLE state, and either starts a
     * connection or replays the state. For "Tallavo-" addresses it shows only the name row and
     * hides the refresh controls. Both cases attach the refresh and remove listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tallavo_info_view)
        Global.requestOrientation(this)

        val storageInteractor = StorageInteractor.getInstance()
        val oDevice = Utils.newJSONObject(intent.getStringExtra("device"))
        // deviceId is passed to processDeleteDevice, where it matches schedules and selects local
        // or server deletion.
        val deviceId = storageInteractor.optUuid(oDevice)
        val deviceAddress = storageInteractor.optAddress(oDevice)
        deviceName = storageInteractor.optName(oDevice)
        val res = resources

        myToolbar = findViewById<Toolbar>(R.id.tallavo_info_toolbar)
        myToolbar.setNavigationIcon(R.drawable.common_icon_back)
        setSupportActionBar(myToolbar)
        // set customized tool bar layout
        val layoutMyToolbar = LayoutInflater.from(this).inflate(R.layout.layout_mytoolbar, null)
        myToolbar.addView(layoutMyToolbar, Toolbar.LayoutParams(Gravity.CENTER))
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.setText(deviceName)
        // Hides the default title so only the centred custom title holding deviceName is shown.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        myToolbar.invalidate()

        myToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // ActivityCompat.finishAfterTransition plays any shared-element return transition
                // before finishing; on platforms without it, it just finishes.
                ActivityCompat.finishAfterTransition(this@TallavoInfoView)
            }
        })

        // transparent status bar
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark status bar icons
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        sectionAdapter = SectionedRecyclerViewAdapter()
        // Only addresses without the "Tallavo-" prefix get a BLE handler and live status.
        if (!deviceAddress.startsWith("Tallavo-")) {
            // Handler(Callback) binds to the looper of the creating thread, here the main thread,
            // so the callback can touch views and the adapter directly.
            bluetoothHandler = Handler(object : Handler.Callback {
                // Flips on every STATE_NOT_ENABLED. The first one asks the user to enable Bluetooth and
                // returns early. A second STATE_NOT_ENABLED, which onActivityResult sends when the user
                // declines, flips it back, so that pass shows the toast and the disconnected row
                // instead of asking again.
                var isRequestBluetoothEnable = false
                // Captured so the callback can check isFinishing and start the enable request on
                // this screen.
                private val parentView = this@TallavoInfoView
                private val parentAddress = deviceAddress

                override fun handleMessage(msg: Message): Boolean {
                    // Once finishing has started, no row is rebuilt. This also keeps the
                    // finishOnDisconnect branch from running on a screen that is already closing.
                    if (parentView.isFinishing) {
                        return false
                    }

                    val storageInteractor = StorageInteractor.getInstance()
                    // Re-parsed on every message from the intent's string extra. So the stored
                    // firmware version shown here always comes from the launching JSON, not from a
                    // rename made on this screen.
                    val oParentDevice = Utils.newJSONObject(intent.getStringExtra("device"))
                    val parentId = storageInteractor.optUuid(oParentDevice)

                    // All negative codes and every state below STATE_IDLE refresh the row as
                    // disconnected. A message of exactly STATE_IDLE takes the else branch but matches
                    // neither of its conditions.
                    if (msg.what < TallavoBLE.STATE_IDLE) {
                        if (msg.what == TallavoBLE.STATE_NOT_ENABLED) {// bluetooth is OFF
                            isRequestBluetoothEnable = !isRequestBluetoothEnable
                            if (isRequestBluetoothEnable) {
                                // ask user to switch ON the Bluetooth
                                val enableAdaptIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                parentView.startActivityForResult(enableAdaptIntent, 1)
                                return false
                            }
                        } else if (msg.what == TallavoBLE.STATE_DISCONNECTED) {
                            // Any disconnect resets the toggle, so the next STATE_NOT_ENABLED asks
                            // for Bluetooth again.
                            isRequestBluetoothEnable = false
                            if (finishOnDisconnect) {
                                finishOnDisconnect = false
                                // Drops the address from TallavoBLE's device list before closing.
                                // This follows a removal confirmed in processDeleteDevice.
                                TallavoBLE.getInstance().removeDeviceFromArry(parentAddress)
                                ActivityCompat.finishAfterTransition(parentView)
                            }
                        }

                        // Of the states that reach this branch, only these two show the toast. A
                        // plain disconnect refreshes the row silently.
                        if (msg.what == TallavoBLE.STATE_NOT_SUPPORTED || msg.what == TallavoBLE.STATE_NOT_ENABLED) {
                            Toast.makeText(parentView.applicationContext, R.string.tallavo_bluetooth_not_ready, Toast.LENGTH_SHORT).show()
                        }

                        // Disconnected row: battery shows "-" and firmware comes from the stored
                        // JSON, because no live values are read here.
                        val tallavoInfo = arrayOf(deviceName, parentAddress, parentView.getString(R.string.tallavo_info_disconnected), "-", storageInteractor.optFirmwareVersion(oParentDevice))
                        val tallavoSection = sectionAdapter!!.getSection("0") as TallavoInfoSection
                        // Cleared so a disconnected device always binds a disabled update button.
                        tallavoSection.updateAvailable = false
                        tallavoSection.updateDetails(tallavoInfo)
                        sectionAdapter!!.notifyDataSetChanged()
                    } else {
                        // In this screen, resets come from resetTallavo in processDeleteDevice.
                        // Other firmware gets no action here. The delayed disconnect is posted on
                        // a new main-looper Handler, so it runs even if this screen has finished
                        // by then.
                        if (msg.what == TallavoBLE.MSG_DEVICE_RESET) {  // disconnect firmware 2.x pillboxes after a delay
                            val oTmpFwVer = TallavoBLE.getInstance().getFwVersion(parentAddress)
                            if (oTmpFwVer.startsWith("2.")) {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    TallavoBLE.getInstance().disconnect(parentView.applicationContext, parentAddress)
                                }, 5000)
                            }
                        } else if (msg.what >= TallavoBLE.STATE_COMPLETE && TallavoBLE.getInstance().getFwVersion(parentAddress) != null && TallavoBLE.getInstance().getFwVersion(parentAddress).length > 0) {
                            // When the stored and live versions compare unequal, the live version
                            // is pushed to the server with a null handler, so nothing here waits
                            // for or reacts to the result.
                            if (Global.compareVersion(storageInteractor.optFirmwareVersion(oParentDevice), TallavoBLE.getInstance().getFwVersion(parentAddress)) != 0) {
                                ConnectEvent.getInstance().updateDevice(parentView, storageInteractor.readLoginToken(), parentId, parentAddress, deviceName, TallavoBLE.getInstance().getFwVersion(parentAddress), null)
                            }

                            val oUpdatedDevice = Utils.newJSONObject(intent.getStringExtra("device"))
                            // Filled slot by slot in row order (name, address, status, battery,
                            // firmware) to match tallavoTitle.
                            val tallavoInfo = arrayOf("", "", "", "", "")
                            tallavoInfo[0] = deviceName
                            tallavoInfo[1] = parentAddress
                            tallavoInfo[2] = parentView.getString(R.string.tallavo_info_connected)
                            // The device's current state is checked again here, and below STATE_COMPLETE the
                            // battery row shows normal without reading the level.
                            if (TallavoBLE.getInstance().getDeviceState(parentAddress) >= TallavoBLE.STATE_COMPLETE) {
                                val oTmpBatteryLevel = TallavoBLE.getInstance().getBatteryLevel(parentAddress)
                                if (oTmpBatteryLevel.length > 0) {
                                    // parseInt reads the level as a decimal integer, and text that
                                    // is not an integer makes it throw NumberFormatException,
                                    // which nothing here catches. A value below
                                    // Global.TallavoLowBatteryLevel shows low; equal or above
                                    // shows normal. onBindItemViewHolder tints the low text in the
                                    // alarm colour.
                                    if (Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(parentAddress)) < Global.TallavoLowBatteryLevel) {
                                        tallavoInfo[3] = parentView.getString(R.string.tallavo_info_battery_low)
                                    } else {
                                        tallavoInfo[3] = parentView.getString(R.string.tallavo_info_battery_normal)
                                    }

                                } else {
                                    tallavoInfo[3] = parentView.getString(R.string.tallavo_info_battery_normal)
                                }

                            } else {
                                tallavoInfo[3] = parentView.getString(R.string.tallavo_info_battery_normal)
                            }
                            tallavoInfo[4] = TallavoBLE.getInstance().getFwVersion(parentAddress)
                            val tallavoSection = sectionAdapter!!.getSection("0") as TallavoInfoSection
                            // The details are replaced before updateAvailable is decided. Neither
                            // reaches the screen until notifyDataSetChanged below.
                            tallavoSection.updateDetails(tallavoInfo)
                            tallavoSection.updateAvailable = false
                            // An update is offered only when the device is connected and
                            // compareVersion(Global.TCLTallavoNewFirmwareVersion, live version) is
                            // positive. A result of 0 or less keeps the button disabled.
                            if (TallavoBLE.getInstance().getDeviceState(parentAddress) >= TallavoBLE.STATE_COMPLETE && Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, TallavoBLE.getInstance().getFwVersion(parentAddress)) > 0) {
                                tallavoSection.updateAvailable = true
                            }
                            sectionAdapter!!.notifyDataSetChanged()
                        }
                    }

                    // Returning false lets the Handler also call its own handleMessage, which does
                    // nothing for a plain Handler.
                    return false
                }
            })
            // Registered under deviceAddress. onPause removes this same address and handler pair
            // once the activity is finishing.
            TallavoBLE.getInstance().putHandler(deviceAddress, bluetoothHandler)

            // Titles and details are parallel arrays, indexed by row position in
            // TallavoInfoSection.
            val tallavoTitle = arrayOf(res.getString(R.string.tallavo_info_name), res.getString(R.string.tallavo_info_address), res.getString(R.string.tallavo_info_status), res.getString(R.string.tallavo_info_battery), res.getString(R.string.tallavo_info_version))
            val tallavoInfo = arrayOf("", "", "", "", "")
            // The initial fill uses the same connected and disconnected rules as the handler and
            // the refresh button.
            if (TallavoBLE.getInstance().getDeviceState(deviceAddress) >= TallavoBLE.STATE_COMPLETE) {
                tallavoInfo[0] = deviceName
                tallavoInfo[1] = deviceAddress
                tallavoInfo[2] = res.getString(R.string.tallavo_info_connected)
                val oTmpBatteryLevel = TallavoBLE.getInstance().getBatteryLevel(deviceAddress)
                if (oTmpBatteryLevel.length > 0) {
                    if (Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(deviceAddress)) < Global.TallavoLowBatteryLevel) {
                        tallavoInfo[3] = res.getString(R.string.tallavo_info_battery_low)
                    } else {
                        tallavoInfo[3] = res.getString(R.string.tallavo_info_battery_normal)
                    }

                } else {
                    tallavoInfo[3] = res.getString(R.string.tallavo_info_battery_normal)
                }
                tallavoInfo[4] = TallavoBLE.getInstance().getFwVersion(deviceAddress)

            } else {
                tallavoInfo[0] = deviceName
                tallavoInfo[1] = deviceAddress
                tallavoInfo[2] = res.getString(R.string.tallavo_info_disconnected)
                tallavoInfo[3] = "-"
                tallavoInfo[4] = storageInteractor.optFirmwareVersion(oDevice)
            }
            // The section keeps a reference to oDevice itself, so the rename dialog's putName
            // changes this same object.
            sectionAdapter!!.addSection("0", TallavoInfoSection(oDevice, tallavoTitle, tallavoInfo))

            val tallavoSection = sectionAdapter!!.getSection("0") as TallavoInfoSection
            tallavoSection.updateAvailable = false
            if (TallavoBLE.getInstance().getDeviceState(deviceAddress) >= TallavoBLE.STATE_COMPLETE && Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, TallavoBLE.getInstance().getFwVersion(deviceAddress)) > 0) {
                tallavoSection.updateAvailable = true
            }
            // itemCount, not the array length, sets how many rows are drawn: 5 here and 1 in the
            // single-row branch.
            tallavoSection.itemCount = 5

            val bleState = TallavoBLE.getInstance().getDeviceState(deviceAddress)
            // Below STATE_CONNECTING a connection is started. Otherwise the current state is replayed to the
            // handler, with STATE_COMPLETE sent as STATE_IDLE. onResume's refresh then fills the connected row.
            if (bleState < TallavoBLE.STATE_CONNECTING) {
                TallavoBLE.getInstance().connect(applicationContext, deviceAddress, deviceName, false)
            } else {
                bluetoothHandler?.sendEmptyMessage(if (bleState == TallavoBLE.STATE_COMPLETE) TallavoBLE.STATE_IDLE else bleState)
            }

        } else {
            val tallavoTitle = arrayOf(res.getString(R.string.tallavo_info_name))
            val tallavoInfo = arrayOf(deviceName)
            sectionAdapter!!.addSection("0", TallavoInfoSection(oDevice, tallavoTitle, tallavoInfo))
            val tallavoSection = sectionAdapter!!.getSection("0") as TallavoInfoSection
            tallavoSection.itemCount = 1
            // Both refresh views are hidden, but onResume's performClick still runs the listener,
            // because performClick calls it whatever the visibility. With itemCount at 1, only the
            // name from its new array appears.
            findViewById<Button>(R.id.tallavo_info_btn_refresh).visibility = View.GONE
            findViewById<ImageView>(R.id.tallavo_info_img_refresh).visibility = View.GONE
        }

        // A fresh Intent, shadowing the activity's intent for the rest of onCreate. It collects
        // the removal result extras that processDeleteDevice hands to setResult.
        val intent = Intent()
        findViewById<Button>(R.id.tallavo_info_btn_refresh).setOnClickListener(View.OnClickListener {
            // The state is read once. Below STATE_CONNECTING a connection starts, but this pass
            // still shows the disconnected row; later states arrive through the handler.
            val bleState = TallavoBLE.getInstance().getDeviceState(deviceAddress)
            if (bleState < TallavoBLE.STATE_CONNECTING) {
                TallavoBLE.getInstance().connect(applicationContext, deviceAddress, deviceName, false)
            }

            val tallavoInfo: Array<String> = arrayOf("", "", "", "", "")
            val tallavoSection = sectionAdapter!!.getSection("0") as TallavoInfoSection
            // The row choice uses the state read above, while the update check below queries the
            // state again.
            if (bleState >= TallavoBLE.STATE_COMPLETE) {
                tallavoInfo[0] = deviceName
                tallavoInfo[1] = deviceAddress
                tallavoInfo[2] = res.getString(R.string.tallavo_info_connected)
                val oTmpBatteryLevel = TallavoBLE.getInstance().getBatteryLevel(deviceAddress)
                if (oTmpBatteryLevel.length > 0) {
                    if (Integer.parseInt(TallavoBLE.getInstance().getBatteryLevel(deviceAddress)) < Global.TallavoLowBatteryLevel) {
                        tallavoInfo[3] = res.getString(R.string.tallavo_info_battery_low)
                    } else {
                        tallavoInfo[3] = res.getString(R.string.tallavo_info_battery_normal)
                    }

                } else {
                    tallavoInfo[3] = res.getString(R.string.tallavo_info_battery_normal)
                }
                tallavoInfo[4] = TallavoBLE.getInstance().getFwVersion(deviceAddress)

            } else {
                tallavoInfo[0] = deviceName
                tallavoInfo[1] = deviceAddress
                tallavoInfo[2] = res.getString(R.string.tallavo_info_disconnected)
                tallavoInfo[3] = "-"
                tallavoInfo[4] = storageInteractor.optFirmwareVersion(oDevice)
            }

            tallavoSection.updateAvailable = false
            if (TallavoBLE.getInstance().getDeviceState(deviceAddress) >= TallavoBLE.STATE_COMPLETE && Global.compareVersion(Global.TCLTallavoNewFirmwareVersion, TallavoBLE.getInstance().getFwVersion(deviceAddress)) > 0) {
                tallavoSection.updateAvailable = true
            }
            tallavoSection.updateDetails(tallavoInfo)
            sectionAdapter!!.notifyDataSetChanged()
        })

        findViewById<Button>(R.id.tallavo_info_btn_remove).setOnClickListener(View.OnClickListener {
            // deviceId and deviceAddress come from the launching JSON, so a rename does not change
            // what is deleted.
            processDeleteDevice(intent, deviceAddress, deviceId)
        })

        infoRecyclerView = findViewById<RecyclerView>(R.id.tallavo_info_recyclerview)
        infoRecyclerView.layoutManager = LinearLayoutManager(baseContext)
        infoRecyclerView.adapter = sectionAdapter
        sectionAdapter!!.notifyDataSetChanged()
    }

    /**
     * Unregisters only when finishing. The handler therefore stays registered while the Bluetooth
     * enable request or the upgrade screen is on top.
     */
    override fun onPause() {
        super.onPause()
        if (this@TallavoInfoView.isFinishing) {
            val oDevice = Utils.newJSONObject(intent.getStringExtra("device"))
            TallavoBLE.getInstance().removeHandler(StorageInteractor.getInstance().optAddress(oDevice), bluetoothHandler)
        }
    }

    /**
     * Refreshes on every resume, including the first one after onCreate, so the rows follow any
     * state change made while paused.
     */
    override fun onResume() {
        super.onResume()
        findViewById<Button>(R.id.tallavo_info_btn_refresh).performClick()
    }

    /**
     * Asks for confirmation. On the positive button it checks the network, cancels every schedule
     * bound to uuid, and deletes the device locally or on the server. deleteHandler then decides
     * how and when the screen closes, and intentResult gets the "address" extra and is set as the
     * RESULT_OK result.
     */
    internal fun processDeleteDevice(intentResult: Intent, address: String, uuid: String) {
        val parentView = this@TallavoInfoView
        val storageInteractor = StorageInteractor.getInstance()

        SubWindow.alertBuilderConfirm(parentView, resources.getString(R.string.tallavo_remove), object:SubWindow.ClickAction {
            override fun action(view: View?, which: Int, bundle: Bundle?) {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Without a network nothing is deleted and the screen stays open.
                        if (!NetworkUtils.isAvailable(applicationContext)) {
                            SubWindow.alertBuilderMessage(this@TallavoInfoView, getString(R.string.common_network_not_available))
                            return
                        }

                        // Only the device deletion reports to this handler, so its completion
                        // runs this block.
                        val deleteHandler = Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message): Boolean {
                                if (!address.startsWith("Tallavo-")) {
                                    // BLE devices first see a message dialog. The disconnect and
                                    // close steps run only in its click listener.
                                    SubWindow.alertBuilderMessage(parentView, resources.getString(R.string.tallavo_remove_battery), true, object:DialogInterface.OnClickListener {
                                        override fun onClick(subDialog: DialogInterface?, which:Int) {
                                            // At STATE_CONNECTED or above the device is reset if its firmware
                                            // starts with "2.", otherwise disconnected. Below STATE_CONNECTED
                                            // it is only dropped from TallavoBLE's list and the
                                            // screen closes here.
                                            if (TallavoBLE.getInstance().getDeviceState(address) >= TallavoBLE.STATE_CONNECTED) {
                                                if (BluetoothAdapter.checkBluetoothAddress(address) && TallavoBLE.getInstance().getLiif7BleApi() != null) {
                                                    val oTmpFwVer = TallavoBLE.getInstance().getFwVersion(address)
                                                    if (oTmpFwVer.startsWith("2.")) {
                                                        TallavoBLE.getInstance().resetTallavo(address)
                                                    } else {
                                                        TallavoBLE.getInstance().disconnect(applicationContext, address)
                                                    }
                                                }

                                                intentResult.putExtra("address", address)
                                                setResult(RESULT_OK, intentResult)
                                                // checkBluetoothAddress accepts only upper-case
                                                // "XX:XX:XX:XX:XX:XX". "00:11:22:AA:BB:CC" passes,
                                                // but a lower-case or "Tallavo-" address does not,
                                                // so those close at once. Valid addresses wait for
                                                // the STATE_DISCONNECTED message, which finishOnDisconnect lets
                                                // close the screen.
                                                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                                                    ActivityCompat.finishAfterTransition(parentView)
                                                }
                                                finishOnDisconnect = true

                                            } else {
                                                intentResult.putExtra("address", address)
                                                setResult(RESULT_OK, intentResult)
                                                TallavoBLE.getInstance().removeDeviceFromArry(address)
                                                ActivityCompat.finishAfterTransition(parentView)
                                                finishOnDisconnect = true
                                            }
                                        }
                                    })

                                } else {
                                    intentResult.putExtra("address", address)
                                    setResult(RESULT_OK, intentResult)
                                    // A "Tallavo-" address never passes checkBluetoothAddress, so
                                    // this branch always closes the screen at once.
                                    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                                        ActivityCompat.finishAfterTransition(parentView)
                                    }
                                    finishOnDisconnect = true
                                }

                                return false
                            }
                        })

                        // Each schedule whose device UUID equals uuid is cancelled through
                        // ScheduleService and given status 0, and locally added ones are also
                        // deleted with their related data. Schedules of other devices are
                        // untouched. With no match, the loop does nothing and deletion goes ahead.
                        val oDeleteSchedules = storageInteractor.readSchedulesAllSync(null, false, true)
                        for (i in 0 until oDeleteSchedules.length()) {
                            val oDeleteSchedule = oDeleteSchedules.optJSONObject(i)
                            if (uuid == storageInteractor.optScheduleDeviceUUID(oDeleteSchedule)) {
                                ScheduleService.serviceCancelSchedule(applicationContext, oDeleteSchedule)
                                storageInteractor.editScheduleStatusByScheduleIdAsync(storageInteractor.optUuid(oDeleteSchedule), null, 0, null)
                                if (storageInteractor.isAppDefineTypeLocalAdd(oDeleteSchedule)) {
                                    storageInteractor.deleteScheduleLocalByIdAndRelatedDataAsync(storageInteractor.optUuid(oDeleteSchedule), Handler(Looper.getMainLooper()))
                                }
                            }
                        }

                        // Locally defined ids are deleted from local storage, others through the
                        // server. Both report to deleteHandler, which does not read the message
                        // contents.
                        if (storageInteractor.isAppDefineId(uuid)) {
                            storageInteractor.deleteDeviceLocalByIdAndRelatedDataAsync(uuid, deleteHandler)
                        } else {
                            ConnectEvent.getInstance().deleteDevice(parentView, storageInteractor.readLoginToken(), uuid, deleteHandler)
                        }
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {}  // skip remove the device
                }
            }
        })
    }

    /**
     * Plain holder; each bind looks up the row's child views again.
     */
    internal class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    /**
     * An inner class, so bindings can use the activity's getString, getDrawable,
     * startActivityForResult, REQUEST_CODE_UPGRADE_FW and deviceName.
     */
    internal inner class TallavoInfoSection (
            jsonTallavoObject: JSONObject,
            arryStrHead: Array<String>,
            arryStrDetails: Array<String>):
            StatelessSection(SectionParameters.Builder(R.layout.tallavo_info_section_item).build()) {

        var jsonTallavoObject: JSONObject? = jsonTallavoObject
        var headerTexts = arryStrHead
        var detailTexts = arryStrDetails
        /**
         * Rows shown. It must not exceed the length of headerTexts or detailTexts, which
         * onBindItemViewHolder indexes by position.
         */
        var itemCount = 0
        /**
         * Read at bind time for every row's update button, so callers set it before
         * notifyDataSetChanged.
         */
        var updateAvailable = false

        /**
         * Swaps the array reference only. Nothing redraws until the adapter is notified.
         */
        fun updateDetails(arryStrDetails: Array<String>) {
            detailTexts = arryStrDetails
        }

        override fun getContentItemsTotal(): Int {
            return itemCount
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        /**
         * Binds one row: title and detail text, the low-battery colour, a background chosen by
         * position, the firmware section on the last row, and the rename dialog on row 0.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as ItemViewHolder
            val storageInteractor = StorageInteractor.getInstance()
            val deviceId = storageInteractor.optUuid(jsonTallavoObject)
            val deviceAddress = storageInteractor.optAddress(jsonTallavoObject)

            // With five rows the last is position 4, the firmware row. With one row, position 0 is
            // also last, and the headerTexts.size check below sends it to the single-item branch.
            val isLastPosition = position == itemCount - 1

            val d = itemViewHolder.itemView

            val tallavoInfo = d.findViewById<TextView>(R.id.tallavo_info_section_item_txt_title)
            tallavoInfo.text = headerTexts[position]
            val tallavoDetail = d.findViewById<TextView>(R.id.tallavo_info_section_item_txt_details)
            tallavoDetail.text = detailTexts[position]
            // The first bind stores the view's original colours in its tag, so a recycled view
            // tinted for low battery gets them back on a later bind.
            if (tallavoDetail.tag == null) tallavoDetail.tag = tallavoDetail.textColors
            // Compares the text with the low-battery string, so only row 3 in that state is
            // tinted.
            if (position == 3 && detailTexts[position] == getString(R.string.tallavo_info_battery_low)) {
                d.findViewById<TextView>(R.id.tallavo_info_section_item_txt_details).setTextColor(ContextCompat.getColor(itemViewHolder.rootView.getContext(), R.color.ThemeColorAlarmDark))
            } else {
                tallavoDetail.setTextColor(tallavoDetail.tag as ColorStateList)
            }

            // The last row of the five-row layout gets the footer background and the firmware
            // section with the update button.
            if (isLastPosition && headerTexts.size > 1) {
                d.background = getDrawable(R.drawable.tallavo_info_section_footer)
                d.findViewById<ConstraintLayout>(R.id.constraintsLayout_tallavo_info_section_item_fw_version).visibility = View.VISIBLE
                val tallavoInfoFwVersion = d.findViewById<Button>(R.id.tallavo_info_section_item_fw_version_btn_update)
                tallavoInfoFwVersion.setOnClickListener {
                    val intent = Intent(this@TallavoInfoView, TallavoUpgradeFirmwareNoticeView::class.java)
                    intent.putExtra("device", jsonTallavoObject.toString())
                    // The full device JSON goes along as the "device" extra, and the result
                    // returns to onActivityResult under REQUEST_CODE_UPGRADE_FW.
                    startActivityForResult(intent, REQUEST_CODE_UPGRADE_FW)
                }

            } else {
                // Row 0 is a one-item card in the single-row layout and the card header otherwise.
                // Rows in between get the middle-item background.
                if (position == 0) {
                    if (headerTexts.size == 1) {
                        d.findViewById<ConstraintLayout>(R.id.constraintsLayout_tallavo_info_section_item_fw_version).visibility = View.GONE
                        d.background = this@TallavoInfoView.getDrawable(R.drawable.tallavo_info_section_one_item)
                    } else {
                        d.background = this@TallavoInfoView.getDrawable(R.drawable.tallavo_info_section_header)
                    }

                } else {
                    d.background = getDrawable(R.drawable.tallavo_info_section_item)
                }
                d.findViewById<ConstraintLayout>(R.id.constraintsLayout_tallavo_info_section_item_fw_version).visibility = View.GONE
            }

            // Every row gets a click listener, but only row 0 acts on it, opening the name dialog
            // prefilled with detailTexts[0].
            itemViewHolder.rootView.setOnClickListener {
                if (position == 0) {
                    // Each click gets a new result Intent. The failure path and the save handler
                    // below fill it and pass it to setResult.
                    val intent = Intent()
                    SubWindow.alertBuilderInput(this@TallavoInfoView, getString(R.string.tallavo_info_name_change),
                            null, 1, 1, 1,16, 6,
                            detailTexts[0], getString(R.string.tallavo_info_name), "tallavoName",
                            arrayOf(detailTexts[0]), arrayOf(getString(R.string.common_unmodified)), true,
                            object:SubWindow.ClickAction {
                            override fun action(view: View?, which: Int, bundle: Bundle?) {
                                when (which) {
                                    DialogInterface.BUTTON_POSITIVE -> {
                                        // The key must match the "tallavoName" passed to
                                        // alertBuilderInput above.
                                        deviceName = bundle!!.getString("tallavoName")!!

                                        try {
                                            // The name goes into the JSON shared with the section
                                            // before saving. Any exception is dropped and saving
                                            // continues.
                                            storageInteractor.putName(jsonTallavoObject, deviceName)
                                        } catch (e: Exception) {

                                        }

                                        var deviceNameResult = -1
                                        val bleState = TallavoBLE.getInstance().getDeviceState(deviceAddress)
                                        // Only when connected. The state drops to STATE_BUSY while
                                        // setName runs. On result 0 it goes back to STATE_COMPLETE after 500
                                        // ms; on any other result or an exception it returns to
                                        // the previous state at once.
                                        if (bleState >= TallavoBLE.STATE_COMPLETE) {
                                            try {
                                                TallavoBLE.getInstance().setDeviceState(deviceAddress, TallavoBLE.STATE_BUSY, false)
                                                // setName is addressed by the connected device's
                                                // hash id. A return of 0 counts as success; an
                                                // exception leaves deviceNameResult at -1, which
                                                // takes the failure path.
                                                deviceNameResult = TallavoBLE.getInstance().obtainLiif7BleApi(applicationContext).setName(TallavoBLE.getInstance().getConnectedDeviceHashId(deviceAddress), deviceName)
                                            } catch (e: Exception) {

                                            }

                                            if (deviceNameResult == 0) {
                                                itemViewHolder.rootView.postDelayed({
                                                    TallavoBLE.getInstance().setDeviceState(deviceAddress, TallavoBLE.STATE_COMPLETE, true)
                                                }, 500)

                                            } else { //failed
                                                TallavoBLE.getInstance().setDeviceState(deviceAddress, bleState, true)
                                                try {
                                                    // On failure, the device JSON gets the current time
                                                    // as its app define timestamp, which is also copied
                                                    // into the result intent.
                                                    storageInteractor.putAppDefineTimestampForDevice(jsonTallavoObject, System.currentTimeMillis())
                                                } catch (e: Exception) {

                                                }
                                                intent.putExtra(storageInteractor.getAppDefineTimestampForDeviceKey(), storageInteractor.optAppDefineTimestampForDevice(jsonTallavoObject))
                                            }
                                        }
                                        // The updated JSON is placed in DataHold whatever the BLE
                                        // result.
                                        DataHold.getInstance().setHoldDevice(jsonTallavoObject)

                                        // update the device locally or on the server
                                        val saveHandler = Handler(object : Handler.Callback {
                                            override fun handleMessage(msg: Message): Boolean {
                                                // send the new app define timestamp back with the result
                                                if (msg.obj is JSONObject && msg.what == -1) {
                                                    val oRespon = msg.obj as JSONObject
                                                    intent.putExtra(storageInteractor.getAppDefineTimestampKey(), storageInteractor.optAppDefineTimestamp(oRespon))
                                                }
                                                intent.putExtra("rename", deviceName)
                                                intent.putExtra("address", deviceAddress)
                                                setResult(RESULT_OK, intent)
                                                val itemView = itemViewHolder.itemView
                                                val tallavoSubItem = itemView.findViewById<TextView>(R.id.tallavo_info_section_item_txt_details)
                                                // The bound TextView is set directly. detailTexts[0]
                                                // keeps the old text until the next updateDetails,
                                                // which the handler and refresh fill from
                                                // deviceName.
                                                tallavoSubItem.text = deviceName

                                                return false
                                            }
                                        })
                                        // Locally defined ids are saved locally, others on the
                                        // server. Rows 1 and 4 exist only in the five-row layout.
                                        // The single-row "Tallavo-" layout sends its raw address
                                        // and "-" as the firmware version.
                                        if (storageInteractor.isAppDefineId(deviceId)) {
                                            storageInteractor.editDeviceLocalByIdAsync(deviceId, jsonTallavoObject, saveHandler)
                                        } else {
                                            if (!deviceAddress.startsWith("Tallavo-")) {
                                                ConnectEvent.getInstance().updateDevice(this@TallavoInfoView, storageInteractor.readLoginToken(), deviceId, detailTexts[1], deviceName, detailTexts[4], saveHandler)
                                            } else {
                                                ConnectEvent.getInstance().updateDevice(this@TallavoInfoView, storageInteractor.readLoginToken(), deviceId, deviceAddress, deviceName, "-", saveHandler)
                                            }
                                        }
                                    }
                                    DialogInterface.BUTTON_NEGATIVE -> {}
                                }
                            }
                        })
                }

            }

            // Runs for every row, but the button lies in the firmware section, which only the last
            // row of the five-row layout shows.
            val updateBtn = d.findViewById<Button>(R.id.tallavo_info_section_item_fw_version_btn_update)
            updateBtn.isEnabled = updateAvailable
            if (updateAvailable) {
                d.findViewById<TextView>(R.id.tallavo_info_section_item_fw_version_txt_update_available).alpha = 1f
                // Clearing the filter restores the drawable's own colour. The disabled state greys
                // it with SRC_IN, which replaces the colour while keeping the drawable's shape.
                updateBtn.background.colorFilter = null
                updateBtn.text = getString(R.string.tallavo_firmware_update_button)
            } else {
                d.findViewById<TextView>(R.id.tallavo_info_section_item_fw_version_txt_update_available).alpha = 0f
                updateBtn.background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
                updateBtn.text = getString(R.string.tallavo_firmware_update_button_disable)
            }

        }
    }
}
