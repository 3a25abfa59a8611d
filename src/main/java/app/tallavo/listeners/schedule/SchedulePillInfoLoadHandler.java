/*
 * Receives the schedule's pill list, picks the pill stock entry that matches the target pill, then
 * loads the pill info from it. A JSONArray message replaces schedulePills, while any other message
 * keeps the current list and stock. When pillStock is non-empty, isEditing takes the reminder flag
 * and loading starts; an empty pillStock leaves the screen unloaded.
 */
package app.tallavo.listeners.schedule;

import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.model.storage.StorageInteractor;
import com.velvivio.tallavo.view.schedule.SchedulePillInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulePillInfoLoadHandler implements Handler.Callback {
	public final SchedulePillInfo info;
	public final StorageInteractor interactor;
	public final JSONObject target;
	public final JSONObject pillInfo;
	
	public SchedulePillInfoLoadHandler(
			final SchedulePillInfo info, StorageInteractor interactor, final JSONObject target, final JSONObject pillInfo
	) {
		this.info = info;
		this.interactor = interactor;
		this.target = target;
		this.pillInfo = pillInfo;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		Object obj = msg.obj;
		if (obj instanceof JSONArray) {
			info.schedulePills = (JSONArray)obj;
//					And then, determine the pill stock data.
			for (int i=0; i<info.schedulePills.length(); i++) {
				JSONObject stock = null;
				
				try {
					stock = info.schedulePills.getJSONObject(i);
				} catch (JSONException e){}
				
				// A match needs the same name, and either the same drug id or an empty drug id on
				// the stock entry; the first match in list order wins.
				if (
						interactor.optName(stock).equals(interactor.optName(target)) &&
								(interactor.optDrugId(stock).equals(interactor.optDrugId(target)) || interactor.optDrugId(stock).equals(""))
				) {
					info.pillStock = stock;
					break;
				}
			}
		}
		if (info.pillStock.length() > 0) {
			info.isEditing = interactor.optPillStockIs_Remind_Refill(info.pillStock).equals("true");
			Global.getToolbar(info, ContextCompat.getDrawable(info, R.color.Transparent), true);
			info.loadPillInfo(pillInfo, info.updateHandler);
		}
		return false;
	}
}
