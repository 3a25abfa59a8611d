/*
 * Handler callback that, on any message, starts the First screen from the Main held by the given
 * ReturnToFirstAction and then finishes that Main.
 */
package app.drawer;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.velvivio.tallavo.view.First;
import com.velvivio.tallavo.view.Main;

public final class ReturnToFirstCallback implements Handler.Callback {

    public final Main.ReturnToFirstAction action;

    public ReturnToFirstCallback(Main.ReturnToFirstAction action) {
        this.action = action;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Using the task stack without additional added properties
        Intent intent = new Intent(action.main, First.class);
        // A plain intent with no flags, so First is added on top of the current task.
        action.main.startActivity(intent);
        // Finishing Main after the start removes it from the back stack.
        action.main.finish();
        // False lets the Handler's own handleMessage run too.
        return false;
    }
}
