/*
 * Handler callback that receives the user's stored pills as a JSONArray and builds the names shown
 * in the activity's picker. It keeps the array in activity.pills and puts an add-new label first
 * in pillNames. It then adds each pill whose name is not already attached to the schedule passed
 * in the intent's schedule extra, cutting names longer than 30 characters. When at least one pill
 * name was added, the keyboard is hidden and the picker is filled and shown.
 */
package app.tallavo.listeners.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.view.BasePickerView;
import com.flyingwing.android.util.Utils;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PillNameListHandler implements Handler.Callback {
    public final SchedulePillName activity;
    public final StorageInteractor storage;

    public PillNameListHandler(SchedulePillName activity, StorageInteractor storage) {
        this.activity = activity;
        this.storage = storage;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other message object is ignored and pillNames is left untouched.
        if (msg.obj instanceof JSONArray) {
            // The add-new label is index 0, so a list of size one holds no pill names.
            activity.pillNames.add(activity.getResources().getString(R.string.schedule_pill_stock_list_add_new));
            activity.pills = (JSONArray) msg.obj;
            for (int i = 0; i < activity.pills.length(); i++) {
                JSONObject j = null;
                try {
                    // If entry i is not a JSON object, j stays null for the checks below.
                    j = activity.pills.getJSONObject(i);
                } catch (JSONException e) {
                }
                // The schedule extra is parsed again on every pass; its schedule_pill array lists
                // the pills already attached, and a missing array is treated as empty.
                JSONObject jsonObject = Utils.newJSONObject(activity.getIntent().getStringExtra("schedule"));
                JSONArray localSchedulePill = null;
                if (jsonObject.optJSONArray("schedule_pill") != null) {
                    localSchedulePill = jsonObject.optJSONArray("schedule_pill");
                }
                if (localSchedulePill == null) {
                    localSchedulePill = new JSONArray();
                }
                // A failure for one pill, such as an attached entry without a name key, skips only
                // that pill.
                try {
                    Boolean accept = true;
                    // A pill is left out when any attached entry has the same name, so pills
                    // already in the schedule are not offered again.
                    for (int l = 0; l < localSchedulePill.length(); l++) {
                        if (localSchedulePill.getJSONObject(l).get("name").equals(storage.optName(j))) {
                            accept = false;
                            break;
                        }
                    }
                    if (accept) {
                        String pillName;
                        // The product name is used when it is non-empty, and the plain name is the
                        // fallback.
                        if (storage.optProductName(j).length() > 0) pillName = storage.optProductName(j);
                        else pillName = storage.optName(j);
                        // E.g. a 42-character name becomes its first 30 characters plus "...", 33
                        // in all.
                        if (pillName.length() > 30) pillName = pillName.substring(0, 30) + "...";
                        activity.pillNames.add(pillName);
                    }
                } catch (Exception e) { }
            }
            // With only the add-new label there is nothing to pick, so the picker is not shown.
            if (activity.pillNames.size() > 1) {
                // dismiss keyboard if you're not going to type
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((AutoCompleteTextView) activity.findViewById(R.id.anchorView)).getWindowToken(), 0);
                activity.pickerView.setPicker(activity.pillNames);
                activity.pickerView.setSelectOptions(0);
                activity.pickerView.show();
                BasePickerView pickerView = activity.pickerView;
                if (pickerView != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pickerView.getDialogContainerLayout().getLayoutParams();
                    // Lifts the picker container by the navigation bar height.
                    layoutParams.bottomMargin = Global.getNavigationBarHeight(activity.getBaseContext());
                }
            }
        }
        return false;
    }
}
