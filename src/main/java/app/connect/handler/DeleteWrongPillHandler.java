/*
 * When a message arrives with a non-null obj, deletes the locally stored wrong-pill entry whose id
 * storage.optUuid takes from the device JSON; the obj itself is never read, and returning false
 * lets the Handler go on to its own handleMessage.
 */
package app.connect.handler;

import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.model.connect.ConnectEvent;
import com.velvivio.tallavo.model.storage.StorageInteractor;

import org.json.JSONObject;

public class DeleteWrongPillHandler implements Handler.Callback {

	public final StorageInteractor storage;
	public final JSONObject device;

	public DeleteWrongPillHandler(ConnectEvent event, StorageInteractor storage, JSONObject device) {
		this.storage = storage;
		this.device = device;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj != null) {
			storage.deleteSelfWrongPillLocalByIdSync(storage.optUuid(device));
		}
		return false;
	}
}
