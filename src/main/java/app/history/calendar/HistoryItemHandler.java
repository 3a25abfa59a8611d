/*
 * Handler callback that turns a list message into a HistoryDetails launch from the calendar, with
 * the toolbar as the shared transition element.
 */
package app.history.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flyingwing.android.util.Utils;
import com.flyingwing.android.widget.CustomRecyclerAdapter;
import com.velvivio.tallavo.view.history.HistoryCalendar;
import com.velvivio.tallavo.view.history.HistoryDetails;

import org.json.JSONObject;

/*
 * 处理列表项消息（what为位置，obj为适配器），打开历史详情页
 */
public class HistoryItemHandler implements Handler.Callback {
    public final HistoryCalendar calendar;
    public final Toolbar toolbar;

    public HistoryItemHandler(HistoryCalendar calendar, Toolbar toolbar) {
        this.calendar = calendar;
        this.toolbar = toolbar;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The cast expects the sender to put a CustomRecyclerAdapter in obj; any other non-null
        // type throws ClassCastException.
        CustomRecyclerAdapter adapter = (CustomRecyclerAdapter) message.obj;
        JSONObject history = Utils.getJSONObjectInJA(adapter.getJSONArray(), message.what);
        // Rows whose object lacks a "history" key start no activity.
        if (history.has("history")) {
            Pair<View, String> pair = Pair.create(toolbar, "toolbar");
            @SuppressWarnings("unchecked") Bundle animation =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(calendar, pair).toBundle();
            Intent intent = new Intent(calendar, HistoryDetails.class);
            // The displaytype extra is forwarded unchanged from the calendar's own launching
            // intent, with 0 when it is absent.
            intent.putExtra("displaytype", calendar.getIntent().getIntExtra("displaytype", 0));
            intent.putExtra("history", history.toString());
            // Started for a result under REQUEST_CODE_SHOW_DETAILS, so the calendar can match the
            // reply to this request.
            calendar.startActivityForResult(intent, HistoryCalendar.REQUEST_CODE_SHOW_DETAILS, animation);
        }
        // Returning false marks the message as not consumed, so a Handler's own handleMessage
        // would still run.
        return false;
    }
}
