package com.velvivio.tallavo.receiver

import android.content.Context

/**
 * The worker thread body that TallavoBLEReceiver.handleChamberOpen starts; the runnables it
 * queues (IntentBroadcaster, ScheduleSettingsTask) reach the receiver's context through it.
 */
abstract class ChamberOpenTask(val context: Context) : Runnable
