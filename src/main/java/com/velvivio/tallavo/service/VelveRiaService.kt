/*
 * Abstract Android Service holding the Bluetooth meter session that ConnectMeterTask works on: the
 * connection, the detected meter, the status listener and the state receiver. On creation it asks
 * the adapter to turn on. If the adapter is already on, it builds the connection and starts a
 * ConnectMeterTask thread. A broadcast receiver repeats that when Bluetooth turns on and stops the
 * service when it turns off. The connection's Handler turns state messages into listener callbacks
 * and starts an LE connection when a paired device is found. Subclasses supply device filtering,
 * upload and paired-list refresh, and call onUploaded to end the session.
 */
package com.velvivio.tallavo.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection
import com.velveria.pclinklibrary.connection.util.ConnectionManager
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException
import com.velveria.pclinklibrary.meter.AbstractMeter

abstract class VelveRiaService : Service() {

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    var mReceiver: BroadcastReceiver? = null
    var mConnectionListener: OnConnectionStatusListener? = null
    /**
     * Null until ConnectMeterTask assigns the detected meter. That task uses the null check to let
     * only one detection run.
     */
    var mVelveRiaMeter: AbstractMeter? = null
    /**
     * Created at most once, by initConnection. ConnectMeterTask and onDestroy use it.
     */
    var mConnection: AndroidBluetoothConnection? = null
    /**
     * Wall-clock milliseconds taken in onCreate, 0 before that. onStartCommand measures elapsed
     * time from it.
     */
    var mCreateTime: Long = 0

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface OnConnectionStatusListener {
        fun onBlueToothOff() {}
        fun onScanning() {}
        fun onScanned(device: BluetoothDevice?) {}
        fun onFindOtherDevices(device: BluetoothDevice?) {}
        fun onScanFailed() {}
        fun onConnecting() {}
        fun onSyncing() {}
        fun onSynced() {}
        fun onSyncFailed() {}
        fun onNetworkIssue() {}
        fun onUnexpectedError() {}
        fun onUploaded(dataCount: Int) {}
    }

    @Suppress("DEPRECATION")
    fun initConnection() {
        // The null check means later calls from onCreate or the receiver reuse the existing
        // connection instead of building another.
        if (mConnection == null) {
            toString()
            try {
                mConnection = ConnectionManager.createAndroidBluetoothConnection(
                    object : Handler() {
                        override fun handleMessage(msg: Message) {
                            msg.toString()
                            var unexpected = false
                            try {
                                when (msg.what) {
                                    // Connection status update; arg1 carries the new state
                                    AndroidBluetoothConnection.MESSAGE_STATE_CHANGE -> when (msg.arg1) {
                                        AndroidBluetoothConnection.STATE_LISTEN -> {
                                            mConnectionListener?.onScanning()
                                        }
                                        AndroidBluetoothConnection.STATE_CONNECTING -> {
                                            StringBuilder().apply {
                                                append("STATE_CONNECTING=")
                                                append("${this@VelveRiaService}")
                                            }.toString()
                                            mConnectionListener?.onConnecting()
                                        }
                                        AndroidBluetoothConnection.STATE_PAIRED_DEVICE_FOUND -> {
                                            try {
                                                // The device is looked up among paired devices by
                                                // the address the connection reports.
                                                val device = BluetoothUtil.getPairedDevice(mConnection!!.connectedDeviceAddress)
                                                when (mConnectionListener) {
                                                    // With no listener attached, checkDevice runs
                                                    // instead of onScanned. A rejected device is
                                                    // not connected.
                                                    null -> if (!checkDevice(device)) return
                                                    else -> {
                                                        mConnectionListener?.onScanned(device)
                                                    }
                                                }
                                                // The application context is passed for the LE
                                                // connect, rather than the service itself.
                                                mConnection!!.LeConnect(applicationContext, device)
                                            } catch (e: Exception) {
                                                // A lookup or connect failure is reported only when
                                                // a listener is attached. Otherwise it is swallowed
                                                // and the service keeps running.
                                                when (mConnectionListener) {
                                                    null -> {
                                                    }
                                                    else -> {
                                                        mConnectionListener?.onScanFailed()
                                                        stopSelf()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: NotSupportMeterException) {
                                // Only NotSupportMeterException sets the flag. In the
                                // paired-device branch, the inner catch takes any exception first.
                                unexpected = true
                            } finally {
                                // The finally block reports an unexpected error and stops the
                                // service only when the flag is set and a listener is attached.
                                when (unexpected) {
                                    false -> {}
                                    true -> {
                                        when (mConnectionListener) {
                                            null -> {
                                            }
                                            else -> {
                                                mConnectionListener?.onUnexpectedError()
                                                stopSelf()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                )
                // If creating the connection or this call throws, the catch below reports a scan
                // failure, but only when a listener is attached.
                mConnection!!.canScanV3KNV(false)
            } catch (e: Exception) {
                when (mConnectionListener) {
                    null -> {
                    }
                    else -> {
                        mConnectionListener?.onScanFailed()
                        stopSelf()
                    }
                }
            }
        }
    }

    /**
     * Check if the device is the device you want to pair.
     */
    abstract fun checkDevice(device: BluetoothDevice?): Boolean

    /**
     * Upload latest data when connect meter successfully.
     */
    abstract fun uploadData()

    /**
     * Update Paired device list manually.
     */
    abstract fun updatePairedList()

    /**
     * Gives bound clients a direct reference to this service instance, for example to call
     * setOnStatusListener.
     */
    inner class VelveRiaBinder : Binder() {
        val service: VelveRiaService
            get() = this@VelveRiaService
    }

    override fun onBind(intent: Intent?): IBinder? {
        // A new binder is returned for each bind, and each one refers to the same service.
        return VelveRiaBinder()
    }

    override fun onCreate() {
        super.onCreate()
        mCreateTime = System.currentTimeMillis()
        // enable() only requests that Bluetooth turn on and returns before it is on. When
        // Bluetooth was off, isEnabled is then usually false, and the receiver starts the
        // connection on STATE_ON.
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        btAdapter?.enable()
        if (btAdapter.isEnabled) {
            initConnection()
            // Each start creates a fresh thread, as ConnectMeterTask's Looper.prepare requires.
            Thread(ConnectMeterTask((this@VelveRiaService))).start()
        }
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    // A broadcast without EXTRA_STATE reads as BluetoothAdapter.ERROR and is
                    // handled like STATE_ON.
                    BluetoothAdapter.STATE_ON, BluetoothAdapter.ERROR -> when (mConnection) {
                        null -> {
                            initConnection()
                            // Reached only while mConnection is null, so a later ON broadcast does
                            // not start a second task while a connection exists.
                            Thread(ConnectMeterTask(this@VelveRiaService)).start()
                        }
                        else -> {
                        }
                    }
                }
                // A separate when, so the STATE_OFF check runs independently of the start-up
                // branch above.
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        toString()
                        mConnectionListener?.onBlueToothOff()
                        stopSelf()
                    }
                }
            }
        }
        this.registerReceiver(mReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onDestroy() {
        // The try keeps any failure in unregistering, disconnecting or stopping the listen from
        // skipping super.onDestroy.
        try {
            toString()
            unregisterReceiver(mReceiver)
            mConnection?.let {
                if (it.isConnected) {
                    it.LeDisconnect()
                }
                // Listening is stopped whether or not a link was connected.
                it.stopLeListen()
            }
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Elapsed time is compared in milliseconds against TIME_OUT. For example, a start
            // command 100000 ms after creation exceeds 90000, so the service requests its stop and
            // sends a new start intent.
            if (!mCreateTime.equals(0) && (System.currentTimeMillis() - mCreateTime) > TIME_OUT) {
                stopSelf()
                startService(Intent(this, VelveRiaService::class.java))
            }
        } catch (e: Exception) {
        }
        // START_REDELIVER_INTENT asks the system to recreate the service after a kill and
        // redeliver the last intent.
        return START_REDELIVER_INTENT
    }

    /**
     * A null count skips only the listener callback; the meter is still switched off and the
     * service stopped. mVelveRiaMeter must already be set, or this throws.
     */
    fun onUploaded(uploadedSize: Int?) {
        // let is called without ?., so the block also runs for null, and the when handles that
        // case.
        uploadedSize.let {
            when (it) {
                null -> {
                }
                else -> {
                    mConnectionListener?.onUploaded(it)
                }
            }
        }
        mVelveRiaMeter!!.turnOffMeterOrBluetooth(0)
        stopSelf()
    }

    fun setOnStatusListener(listener: OnConnectionStatusListener) {
        listener.toString()
        // Only one listener is held, and a new call replaces the previous one.
        mConnectionListener = listener
    }

    companion object {
        /**
         * Milliseconds, that is 90 seconds.
         */
        const val TIME_OUT: Int = 90000
    }
}
