/*
 * Once the pill list is loaded, finds the entry matching the edited pill and shows its remaining
 * total in the given field.
 */
package app.tallavo.listeners.schedule;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PillTotalUpdater implements Handler.Callback{
    private final SchedulePillBottle bottle;
    private final StorageInteractor storage;
    private final JSONObject pill;
    private final EditText totalField;

    public PillTotalUpdater(SchedulePillBottle bottle, StorageInteractor storage, JSONObject pill, EditText totalField) {
        this.bottle = bottle;
        this.storage = storage;
        this.pill = pill;
        this.totalField = totalField;
    }

    @Override
    public boolean handleMessage(Message msg) {
        for(int i=0; i<bottle.pillArray.length(); i++){
            JSONObject obj = null;
            try {
                obj = bottle.pillArray.getJSONObject(i);
            } catch (JSONException ignored) {}
            // A match needs the same name and either the same drug id or an empty drug id on the
            // edited pill, in which case the first same-named entry wins.
            if(storage.optName(pill).equals(storage.optName(obj))
                    &&(storage.optDrugId(pill).equals(storage.optDrugId(obj)) || storage.optDrugId(pill).equals(""))){
                bottle.pillObject = obj;
                break;
            }
        }
        // No match or an empty total shows "--"; otherwise the total is shown with one decimal in
        // the default locale, e.g. "12" becomes "12.0", or "12,0" where the comma is the decimal
        // separator.
        if(null == bottle.pillObject || storage.optTotal(bottle.pillObject).equals("")){
            totalField.setText("--");
        }else{
            double total = Double.parseDouble(storage.optTotal(bottle.pillObject));
            totalField.setText(String.format(Locale.getDefault(), "%.1f", total));
        }
        return false;
    }
}
