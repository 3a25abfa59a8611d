/*
 * Opens the measurement details screen for one record when its list item is clicked, passing the
 * record as an extra.
 */
package app.scan.listeners;

import android.content.Intent;
import android.view.View;

import com.velvivio.tallavo.model.api.response.Record;
import com.velvivio.tallavo.view.vitals.ActivityMeasurementDetails;
import com.velvivio.tallavo.view.widget.adapter.BaseBindingHolder;

public final class RecordDetailsClickListener implements View.OnClickListener {

    public final BaseBindingHolder holder;
    public final Record record;

    public RecordDetailsClickListener(BaseBindingHolder holder, Record record) {
        this.holder = holder;
        this.record = record;
    }

    @Override
    public final void onClick(View it) {
        // Starts the activity from the item view's context. Record is passed under "record", so
        // this putExtra overload only compiles if Record is Parcelable or Serializable.
        holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), ActivityMeasurementDetails.class).putExtra("record", record));
    }
}
