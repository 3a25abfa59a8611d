/*
 * Copies the chosen list entry's name into the activity's second input field and then closes the
 * popup that shows the list. It is registered as the click listener of the list's adapter.
 */
package app.family.dose;

import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.view.family.FamilyAdd;

import org.json.JSONObject;

public class CountryCodeItemClickListener implements CustomRecyclerAdapter.OnItemClickListener {

    public final FamilyAdd add;
    public final PopupWindow window;

    public CountryCodeItemClickListener(final FamilyAdd add, PopupWindow window) {
        this.add = add;
        this.window = window;
    }

    @Override
    public void onItemClick(CustomRecyclerAdapter adapter, RecyclerView.ViewHolder holder, String payload, int relativePosition) {

        // relativePosition indexes the adapter's own JSON array, so the row and the object stay in
        // step only while that array is what the list shows. The "name" value goes through
        // Utils.trimAndMergeLines before it is set as text.
        JSONObject object = Utils.getJSONObjectInJA(adapter.getJSONArray(), relativePosition);
        add.inputFields[1].setText(Utils.trimAndMergeLines(object.optString("name")));

        window.dismiss();
    }
}
