/*
 * Shows ConnectEvent feedback to the user when its Handler dispatches a message: a long toast of
 * the text for type "toast", or a titled dialog through SubWindow for type "dialog"; any other
 * type, including null, shows nothing.
 */
package app.connect.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.flyingwing.android.widget.SubWindow;
import com.velvivio.tallavo.model.connect.ConnectEvent;

public final class ConnectEventHandler
implements Handler.Callback {
	
	public final String type;
	public final Context context;
	public final String text;
	public final String title;
	public final ConnectEvent event;
	
	public ConnectEventHandler(ConnectEvent event, String type, Context context, String text, String title) {
        this.event = event;
        this.type = type;
        this.context = context;
        this.text = text;
        this.title = title;
    }
	
	@Override
	public final boolean handleMessage(Message msg) {
		
		if ("toast".equals(type)) {
			Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
		} else if ("dialog".equals(type)) {
			SubWindow.alertBuilderMessage(context, title, text);
		}
		
		// False lets the Handler still run its own handleMessage after this callback.
		return false;
	}
}
