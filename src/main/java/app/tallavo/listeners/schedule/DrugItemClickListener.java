/*
 * Handles a pick from the drug suggestion list. The chosen item is a JSON string, which is parsed
 * into the activity's pendingPill, and the field text is replaced by that pill's brand name as
 * read through the storage helper.
 */
package app.tallavo.listeners.schedule;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugItemClickListener implements AdapterView.OnItemClickListener {
    public final SchedulePillName activity;
    public final AutoCompleteTextView textView;
    public final StorageInteractor storage;

    public DrugItemClickListener(SchedulePillName activity, AutoCompleteTextView textView, StorageInteractor storage) {
        this.activity = activity;
        this.textView = textView;
        this.storage = storage;
    }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int position, long id) {
        String selected = (String) p.getItemAtPosition(position);
        try {
            // If the string is not valid JSON, pendingPill keeps its earlier value, so the field
            // shows the brand name of the previously held pill.
            activity.pendingPill = new JSONObject(selected);
        } catch (JSONException e) {
        }
        textView.setText(storage.optBrandName(activity.pendingPill));
    }
}
