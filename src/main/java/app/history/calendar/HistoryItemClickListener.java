/*
 * Opens a pill's detail screen when a row in the history info list is tapped. The row's JSON
 * object is taken from the adapter's array by position, and a scene transition is built that
 * shares the toolbar under the name "toolbar". The Intent to SchedulePillInfo carries the pill's
 * uuid, an editable flag of false and, when storage can build it, the whole list wrapped as a
 * schedule JSON string.
 */
package app.history.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.history.HistoryInfo;
import com.velvivio.tallavo.view.schedule.SchedulePillInfo;

import org.json.JSONObject;

public class HistoryItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {
    public final HistoryInfo info;
    public final Toolbar toolbar;
    public final StorageInteractor storage;

    public HistoryItemClickListener(HistoryInfo info, Toolbar toolbar, StorageInteractor storage) {
        this.info = info;
        this.toolbar = toolbar;
        this.storage = storage;
    }

    /**
     * Opens the clicked pill's info page, read-only.
     *
     * @param adapter  Provides the list's JSON array
     * @param holder   Clicked ViewHolder
     * @param text     Not used
     * @param position Clicked item position
     */
    @Override
    public void onItemClick(final CustomRecyclerAdapter adapter, final RecyclerView.ViewHolder holder, String text, int position) {
        JSONObject pill = Utils.getJSONObjectInJA(adapter.getJSONArray(), position);

        Pair<View, String> pair = Pair.create(toolbar, "toolbar");
        Bundle animation = ActivityOptionsCompat.makeSceneTransitionAnimation(info, pair).toBundle();
        Intent intent = new Intent(info, SchedulePillInfo.class);

        try {
            // The full adapter array goes into the schedule extra, not just the clicked pill. If
            // putSchedulePills throws, the activity is still started without that extra.
            JSONObject schedule = storage.putSchedulePills(new JSONObject(), adapter.getJSONArray());
            intent.putExtra("schedule", schedule.toString());
        } catch (Exception e) {
            // Leave the schedule extra out.
        }

        intent.putExtra("pill_id", storage.optUuid(pill));
        intent.putExtra("editable", false);
        info.startActivity(intent, animation);
    }
}
