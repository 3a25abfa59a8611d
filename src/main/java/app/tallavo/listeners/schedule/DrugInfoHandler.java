/*
 * Handler callback that fills an info text view from a drug record carried in a message, and
 * clears the view when the message holds no JSON object.
 */
package app.tallavo.listeners.schedule;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillInfo;

import org.json.JSONObject;

public class DrugInfoHandler implements Handler.Callback {
    public final TextView infoView;
    public final StorageInteractor storage;

    public DrugInfoHandler(SchedulePillInfo info, TextView infoView, StorageInteractor storage) {
        this.infoView = infoView;
        this.storage = storage;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.obj instanceof JSONObject) {
            JSONObject mark = (JSONObject) msg.obj;
            // Shows the description when it is non-empty and falls back to the warnings otherwise.
            this.infoView.setText(
                this.storage.optDrugDescription(mark).length() > 0 ?
                this.storage.optDrugDescription(mark) :
                this.storage.optDrugWarnings(mark)
            );
        } else {
            this.infoView.setText("");
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }
}
