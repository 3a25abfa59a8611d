/*
 * Drives one meter connection attempt for the given service on a worker thread that has its own
 * Looper. It refreshes the paired list and sets a GATT listener on the service's connection. It
 * starts listening when the connection is idle and schedules a check 20 seconds later, then loops
 * this thread's Looper. The listener's callbacks report syncing, synced or failed states to the
 * service's status listener and stop the service on disconnect or timeout. Detection, clock
 * setting and upload run on a new thread for each notification. Those threads share
 * detectionStarted and the service's mVelveRiaMeter field. The service's mConnection must already
 * be set before run, or the first !! throws into the outer catch.
 */
package com.velvivio.tallavo.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection
import com.velveria.pclinklibrary.interfaces.BleUtilsListener
import com.velveria.pclinklibrary.meter.util.MeterManager
import com.velveria.pclinklibrary.util.BleUtils
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class ConnectMeterTask(
    /** The Android Service that manages meter connection state. */
    private val service: VelveRiaService
) : Runnable {
    /**
     * Set to true once a notification thread claims detection. It is reset to false only when that
     * attempt fails before a meter is assigned, so a later notification can try again.
     */
    private val detectionStarted = AtomicBoolean(false)

    override fun run() {
        // Gives this worker thread a Looper, so the Handler created below posts to this thread.
        // Looper.prepare throws if a thread already has a Looper, so each ConnectMeterTask needs a
        // fresh thread.
        Looper.prepare()

        try {
            service.updatePairedList()
            // The listener is set before LeListen runs below, so callbacks caused by listening
            // find it in place.
            service.mConnection!!.setLeConnectedListener(
                object : AndroidBluetoothConnection.LeConnectedListener {
                    override fun onConnectionStateChange_Disconnect(
                        gatt: BluetoothGatt,
                        status: Int,
                        newState: Int
                    ) {

                        // On disconnect the listener hears a failed sync. A meter, if one was
                        // detected, is switched off before the service stops.
                        service.mConnectionListener?.onSyncFailed()
                        service.mVelveRiaMeter?.turnOffMeterOrBluetooth(0)
                        service.stopSelf()
                    }

                    override fun onConnectionTimeout() {
                        service.mVelveRiaMeter?.turnOffMeterOrBluetooth(0)
                        service.stopSelf()
                    }

                    override fun onDescriptorWrite_Complete(
                        gatt: BluetoothGatt,
                        descriptor: BluetoothGattDescriptor,
                        status: Int
                    ) {
                        // After the notification descriptor write completes, the connection is
                        // told about the device and the UI hears onSyncing. Detection itself waits
                        // for the first notification.
                        service.mConnection!!.LeConnected(gatt.device)
                        service.mConnectionListener?.onSyncing()
                    }

                    // Each notification starts a thread. Only the first thread that finds mVelveRiaMeter
                    // still null detects the meter and uploads; the others exit at once.
                    override fun onCharacteristicChanged_Notify(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        // characteristic - Characteristic whose value has been updated
                        Thread(object : Runnable {
                            override fun run() {
                                // Each notification thread prepares its own Looper, because only
                                // the thread that claims detection calls Looper.loop on it.
                                Looper.prepare()
                                try {
                                    // compareAndSet makes the check and the claim atomic. Two
                                    // threads may both see a null meter, but only one of them wins
                                    // the flag.
                                    if (service.mVelveRiaMeter == null && detectionStarted.compareAndSet(false, true)) {
                                        // A detection or upload failure is caught below and
                                        // reported as a failed sync.
                                        service.mVelveRiaMeter =
                                            MeterManager.detectConnectedMeter(service.mConnection)
                                        // If the link dropped while detection ran, the result is
                                        // treated as a failed sync rather than uploaded.
                                        if (service.mConnection!!.isConnected()) {
                                            service.mConnectionListener?.onSynced()
                                            StringBuilder().apply {
                                                append("onSynced")
                                                append("${service.mConnectionListener}")
                                            }.toString()
                                            // If detection returned null, this !! throws into the
                                            // catch below. Because the meter is still null there,
                                            // that catch clears detectionStarted.
                                            service.mVelveRiaMeter!!.setSystemClock(Date())
                                            service.uploadData()
                                        } else {
                                            service.mConnectionListener?.onSyncFailed()
                                            service.mVelveRiaMeter?.turnOffMeterOrBluetooth(0)
                                            service.stopSelf()
                                        }
                                        // Only the claiming thread blocks here, servicing its own
                                        // queue until its Looper quits. Threads that lose the
                                        // claim skip the block and end.
                                        Looper.loop()
                                    }
                                } catch (e: Exception) {
                                    Log.getStackTraceString(e)
                                    // The flag is cleared only when no meter was assigned. Once a
                                    // meter exists, later threads stop at the null check instead
                                    // of retrying.
                                    if (service.mVelveRiaMeter == null) detectionStarted.set(false)
                                    service.mConnectionListener?.onSyncFailed()
                                    service.stopSelf()
                                }
                            }
                        }).start()
                    }

                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        // characteristic - Characteristic whose value has been updated
                    }
                }
            )
            // In STATE_NONE the connection starts listening, the screen is woken and scanning is
            // reported.
            when (service.mConnection!!.state) {
                AndroidBluetoothConnection.STATE_NONE -> {
                    service.mConnection!!.LeListen()
                    /*  Wake the screen with a dim wake lock that is released after 6 seconds. */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // A null PowerManager makes the cast throw, and the outer catch reports that
                        // as unexpected.
                        val powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                        @Suppress("DEPRECATION")
                        val newWakeLock = powerManager.newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_DIM_WAKE_LOCK,
                            "meterapp:wake"
                        )
                        // Because a timeout is given, the lock releases itself after 6000 ms
                        // without an explicit release.
                        newWakeLock.acquire(6000)
                    }
                    service.mConnectionListener?.onScanning()
                    service.toString()
                }
            }
            // After 20000 ms (20 s), if the connection is still in STATE_LISTEN, nearby VELVERIA
            // devices are reported and the service stops. This check runs only because Looper.loop()
            // below services this thread's queue.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    // The state is read when the delayed check runs, 20 s after posting, not when
                    // it was scheduled.
                    when (service.mConnection!!.state) {
                        AndroidBluetoothConnection.STATE_LISTEN -> {
                            service.toString()
                            when (service.mConnectionListener) {
                                // With no listener attached, no scan starts, but the service still
                                // stops below.
                                null -> {
                                }
                                else -> {
                                    /*
                                     *  Scan for other VelveRia devices nearby and report the first one found.
                                     */
                                    lateinit var scanner: BleUtils
                                    // scanner is declared lateinit before it is assigned, so that
                                    // onScanned can refer to it and stop the scan.
                                    scanner = BleUtils(BluetoothUtil.getBluetoothAdapter(),
                                        object : BleUtilsListener {
                                            override fun onScanned(device: BluetoothDevice?, rssi: Int) {
                                                if (device != null) {
                                                    device.name
                                                }

                                                device?.let {
                                                    if (null != it.name) {
                                                        // The true argument makes the match ignore case. On
                                                        // the first matching name the listener is told, and
                                                        // scanning is switched off.
                                                        if (it.name.contains("VELVERIA", true)) {
                                                            service.mConnectionListener!!.toString()
                                                            service.mConnectionListener!!.onFindOtherDevices(
                                                                device
                                                            )
                                                            scanner.scanLeDevice(false)
                                                        }
                                                    }
                                                }

                                            }

                                            override fun onLost(device: BluetoothDevice?) {
                                                // The !! throws if the listener has been cleared by
                                                // the time a device is lost.
                                                service.mConnectionListener!!.onScanFailed()
                                            }
                                        }
                                    )
                                    scanner.initScanner()
                                    scanner.scanLeDevice(true)
                                }
                            }
                            // stopSelf is requested right after the scan starts, so scan callbacks
                            // may arrive after the stop request.
                            service.stopSelf()
                        }
                        // No scan was started on this thread's looper, so the thread can end.
                        else -> Looper.myLooper()?.quitSafely()
                    }
                }
            }, 20000)
        } catch (e: Exception) {
            // Any exception in setup lands here, including a null mConnection. The listener hears
            // an unexpected error, and any detected meter is switched off.
            service.mConnectionListener?.onUnexpectedError()
            service.mVelveRiaMeter?.turnOffMeterOrBluetooth(0)
            service.stopSelf()
            // quit, unlike quitSafely, drops pending messages, including the 20 s check if it was
            // already posted. Looper.loop below then returns at once.
            Looper.myLooper()?.quit()
        }
        // Blocks this thread to run the delayed check. It returns only after quit or quitSafely on
        // this Looper.
        Looper.loop()
    }
}
