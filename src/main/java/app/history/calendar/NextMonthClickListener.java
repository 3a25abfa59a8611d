/*
 * Moves the activity's shared Calendar forward one month, reloads history for a copy, updates the
 * month label and slides the list from right to left.
 */
package app.history.calendar;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivio.tallavo.view.history.HistoryCalendar;

import java.util.Calendar;

public class NextMonthClickListener implements View.OnClickListener {
    public final HistoryCalendar calendar;
    public final TextView monthLabel;
    public final RecyclerView list;

    public NextMonthClickListener(HistoryCalendar calendar, TextView monthLabel, RecyclerView list) {
        this.calendar = calendar;
        this.monthLabel = monthLabel;
        this.list = list;
    }

    @Override //按钮的点击监听
    public void onClick(View view) {
        calendar.calendar.add(Calendar.MONTH, +1);
        int year, month;
        year = calendar.calendar.get(Calendar.YEAR);
        month = calendar.calendar.get(Calendar.MONTH);
        // Day 20 exists in every month, so later month steps never clamp. Example: add from 31 Jan
        // clamps to 28 Feb, which becomes 20 Feb here.
        this.calendar.calendar.set(year, month, 20); //设置为当月20日
        // A clone is passed, so changes loadHistory makes to its argument leave the shared
        // calendar as it is.
        calendar.loadHistory((Calendar) calendar.calendar.clone());

        monthLabel.setText(calendar.sdf.format(calendar.calendar.getTime()));
        calendar.slidefromRightToLeft(list);
    }
}
