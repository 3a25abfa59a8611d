package com.velveria.pclinklibrary.usb_cdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Polls the device and joins consecutive chunks into one buffer. The buffer is posted to the UI
 * handler when a poll returns no data after some data arrived.
 */
public class DataReceiveThread extends Thread {
    public CDCUSBDeviceManager deviceManager = null;
    public FileLogger fileLogger = null;
    public Handler handler = null;

    public DataReceiveThread() {

    }

    public DataReceiveThread(Context context, CDCUSBDeviceManager device_manager, boolean is_debug) {
        deviceManager = device_manager;
        handler = deviceManager.getUIHandler();

        if (is_debug) {
            fileLogger = new FileLogger(context);
        }
    }

    @Override
    public void run() {
        // Byte 0 holds the end index; payload starts at index 1.
        byte[] cmd_data = new byte[1024];
        // next write position; also sent in cmd_data[0] with the message
        byte endIndex = 1;
        boolean msg_flag = false;

        SocketLogger.debug("start thread");

        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            // 1.Get USB Data Read port and Read Data
            byte[] usb_data = deviceManager.recv();

            if (null != usb_data) {

                if (fileLogger != null) {
                    fileLogger.log(usb_data);
                }

                // 2.Append the data to cmd_data
                int index = endIndex;
                // Capped at Byte.MAX_VALUE because endIndex is a byte. At index 120 with 20
                // bytes arriving, only 7 are copied; the rest are dropped.
                int space = Math.min(cmd_data.length, Byte.MAX_VALUE) - index;
                int count = Math.max(0, Math.min(usb_data.length, space));
                for (int i = 0; i < count; i++) {
                    cmd_data[index] = usb_data[i];
                    index++;
                }
                endIndex += count;
                msg_flag = true;

            } else {
                // USB data not arrived, Is there previous data?
                if (msg_flag) {
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    // End index, so 10 payload bytes give 11.
                    cmd_data[0] = endIndex;
                    // A copy is sent so that later data does not overwrite the posted message.
                    msg.obj = cmd_data.clone();
                    handler.sendMessage(msg);
                }
                msg_flag = false;
                endIndex = 1;
            }

            // 3.Sleep for next Read
            try {
                sleep(5);
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the loop.
                break;
            }
        }
        SocketLogger.debug("DataReceiveThread Thread is dead..");
        if (fileLogger != null) {
            fileLogger.close();
        }
    }


}
