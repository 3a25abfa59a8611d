/*
 * Suggestion adapter for the drug-name autocomplete field, whose entries are JSON strings fetched
 * from a remote keyword search. Its filter does no work on the filtering thread. Instead,
 * publishResults starts the search, and a Handler callback later refills the list. A sequence
 * counter shared between the filter and its callbacks discards replies to older queries. getView
 * shows each JSON entry as a brand name above a generic name.
 */
package app.tallavo.listeners.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

import org.json.JSONException;
import org.json.JSONObject;

public class DrugSuggestionAdapter extends ArrayAdapter<String> {
    public final SchedulePillName activity;
    public final StorageInteractor storage;
    /**
     * Incremented for every published query, including clears; a callback applies its reply only
     * if the number it captured still matches.
     */
    private int requestSeq;

    public DrugSuggestionAdapter(SchedulePillName activity, @NonNull Context context, int resource, int textViewResourceId, StorageInteractor storage) {
        super(context, resource, textViewResourceId);
        this.activity = activity;
        this.storage = storage;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // Returns empty results at once, because the real lookup is started from
                // publishResults.
                return new FilterResults();
            }

            @Override
            public void publishResults(CharSequence filterString, FilterResults results) {
                // the keyword search runs asynchronously, results arrive through the handler
                if (filterString == null || filterString.length() == 0) {
                    // Bumping the counter here also voids any search still in flight, so a late
                    // reply cannot refill a cleared list.
                    requestSeq++;
                    clear();
                    notifyDataSetInvalidated();
                    return;
                }
                // Example: typing "a" then "as" issues seq 1 and 2; if the reply for 1 arrives
                // after 2 was issued, 1 != 2 and it is dropped.
                final int seq = ++requestSeq;
                ConnectEvent.getInstance().getFdaDrugByKeyword(activity, storage.readLoginToken(), filterString.toString(),
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (seq != requestSeq) return false;
                                DrugSuggestionAdapter.this.clear();
                                // Any other object, such as an error value, leaves the list
                                // cleared.
                                if (msg.obj instanceof String[])
                                    DrugSuggestionAdapter.this.addAll((String[]) msg.obj);
                                // An empty result reports the data as invalidated rather than
                                // changed.
                                if (getCount() == 0) notifyDataSetInvalidated();
                                else notifyDataSetChanged();
                                return false;
                            }
                        }));
            }
        };
        return myFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The row layout given to the constructor must contain both text1 and text2.
        TextView textView1 = view.findViewById(android.R.id.text1);
        TextView textView2 = view.findViewById(android.R.id.text2);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        JSONObject jsonObject = null;
        try {
            // The base adapter has put the raw JSON entry into text1; parsing it recovers the drug
            // object.
            jsonObject = new JSONObject((String) textView1.getText());
        } catch (JSONException e) {
        }
        // If parsing failed, the row keeps showing the raw string and text2 is left as it was.
        if (jsonObject != null) {
            textView1.setText(storage.optBrandName(jsonObject));
            textView2.setText(storage.optGenericName(jsonObject));
        }
        return view;
    }
}
