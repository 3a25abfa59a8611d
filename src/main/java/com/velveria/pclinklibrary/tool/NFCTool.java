/*
 * Sets up NFC for one activity and passes tag reads and writes to NFCUtil, which reports results
 * to the supplied listener. init checks for NFC hardware. If NFC is off it shows a dialog and
 * returns false, and setup runs only when OK is pressed; otherwise it gets the adapter and builds
 * the pending intent at once. startListen and stopListen turn foreground dispatch on and off, and
 * do nothing until init has stored an enabled adapter. Incoming intents either write content to a
 * tag or read a block whose length depends on the request code.
 */
package com.velveria.pclinklibrary.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.velveria.pclinklibrary.util.NFCUtil;

public class NFCTool {

    public NfcAdapter nfcAdapter;
    public IntentFilter[] intentFilters;
    public PendingIntent pendingIntent;
    public IntentFilter[] tagFilters;

    public Activity activity;

    public NFCUtil.onResult resultListener;

    /**
     * Byte lengths given to NFCUtil.techDiscovered: request 1 reads READ_SIZE (2048) and any other
     * request reads SETTING_SIZE (48), both starting at READ_OFFSET.
     */
    public static final int SETTING_SIZE = 48;
    public static final int READ_SIZE = 2048;
    public static final int READ_OFFSET = 0;

    public NFCTool(Activity act, NFCUtil.onResult resultReceiver) {
        activity = act;
        resultListener = resultReceiver;
    }

    public boolean NFCReady() {
        return !NFCUtil.needOpenNFCFunction(activity);
    }

    public boolean init() {
        // NFC Feature
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return false;
        }

        // Check NFC is turn on
        if (NFCUtil.needOpenNFCFunction(activity)) {
            // This branch returns false at once, so nfcAdapter and pendingIntent stay unset until
            // the user presses OK.
            new AlertDialog.Builder(activity)
                    .setMessage("Open NFC function")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nfcAdapter = NFCUtil.checkNFCFunction(activity);
                                    if (nfcAdapter != null) {
                                        // An empty three-slot array is passed to NFCUtil.initNFC
                                        // for it to use.
                                        intentFilters = new IntentFilter[3];
                                        pendingIntent = NFCUtil.initNFC(activity, intentFilters);
                                    }
                                }
                            }).show();
            return false;
        } else {
            nfcAdapter = NFCUtil.checkNFCFunction(activity);
            if (nfcAdapter == null) {
                return false;
            }
            intentFilters = new IntentFilter[3];
            pendingIntent = NFCUtil.initNFC(activity, intentFilters);
        }
        return true;
    }

    public void onNewIntent(Tag tag, String intentAction, byte[] tagId, byte[] content) {
        // The write always starts at offset 0 of the tag.
        NFCUtil.techWrite(activity, tag, intentAction, tagId, 0, content, resultListener);
    }

    public void onNewIntent(Intent intent, int request, byte[] pinCode) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            if (request == 1) {
                NFCUtil.techDiscovered(activity, intent, READ_OFFSET, READ_SIZE, resultListener);
            } else {
                NFCUtil.techDiscovered(activity, intent, READ_OFFSET, SETTING_SIZE, resultListener);
            }
        }
    }

    public void startListen() {
        // Skipped when init has not stored an adapter or NFC is off. Any exception from enabling
        // dispatch is caught and dropped.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            try {
                enableTagWriteMode();
            } catch (Exception e) {

            }
        }

    }

    public void stopListen() {
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            try {
                disableTagWriteMode();
            } catch (Exception ex) {

            }
        }
    }

    public void enableTagWriteMode() {
        tagFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };
        // A null tech list means only the three action filters decide which tag intents come back
        // through pendingIntent.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, tagFilters, null);
    }

    public void disableTagWriteMode() {
        // Android requires this call while the activity is still in the foreground, usually from
        // onPause.
        nfcAdapter.disableForegroundDispatch(activity);
    }
}
