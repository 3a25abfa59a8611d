/*
 * A SwipeRefreshLayout built from the given context; the HistoryCalendar argument is accepted but
 * never stored or used.
 */
package app.history.calendar;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.view.history.HistoryCalendar;

public class CalendarRefreshLayout extends SwipeRefreshLayout {
    public CalendarRefreshLayout(HistoryCalendar activity, Context context) {
        super(context);
    }
}
