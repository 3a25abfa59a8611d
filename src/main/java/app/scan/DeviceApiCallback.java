/*
 * Serves as the Retrofit callback for device add and replace requests started from the QR scanner,
 * including the override retries. Successful responses go to the base class. The object-level
 * onResponse waits 1.2 s and then hands the payload to VitalsDeviceSaver. Error bodies are parsed
 * into ApiError and lead to one of two dialogs, whose buttons use small runnables and listeners
 * that keep this callback to reach the activity.
 */
package app.scan;

import android.app.Activity;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.api.ApiCaller;
import com.velvivio.tallavo.model.api.response.ApiError;
import com.velvivio.tallavo.model.api.response.ApiWrapper;
import com.velvivio.tallavo.view.vitals.VitasQrCodeScannerActivity;
import com.velvivio.tallavo.view.widget.DialogManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles the responses to adding or replacing a scanned vitals device.
 */
public class DeviceApiCallback extends ApiCaller.Companion.DialogAuthCallback {

    /**
     * Read by the helper classes to reach the scanner activity and its device type.
     */
    public final VitasQrCodeScannerActivity activity;
    public final String macAddress;

    public DeviceApiCallback(VitasQrCodeScannerActivity activity, Activity dialogActivity,
                             SwipeRefreshLayout swipeRefreshLayout, Runnable runnable, String macAddress) {
        super(dialogActivity, null, runnable);

        this.activity = activity;

        this.macAddress = macAddress;
    }

    @Override
    public void onResponse(@Nullable Object obj) {
        // The Handler is bound to the calling thread's looper, and the cast assumes the payload is
        // an ApiWrapper.
        new Handler().postDelayed(new VitalsDeviceSaver(this, (ApiWrapper)obj), 1200);

    }

    /**
     * Error code 13003 offers to override the existing device; any other error shows an error
     * dialog whose OK button recreates the scanner.
     */
    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {
        if (response.isSuccessful()) {
            super.onResponse(call, response);

            return;
        }

        // Reads the error body as a character stream into ApiError.
        ApiError error = new Gson().fromJson(response.errorBody().charStream(), ApiError.class);

        if (error.getError().getCode() == 13003) {
            DialogManager.INSTANCE.getOverrideDeviceDialog(
                    activity,
                    new DeviceOverrideTask(this, call, macAddress),
                    new FinishActivityRunnable(this)
            ).show();
        } else {
            AlertDialog errorDialog = DialogManager.INSTANCE.getErrorDialog(activity, error);

            errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok),
                    new RecreateOnClickListener(this));

            errorDialog.show();
        }
    }
}
