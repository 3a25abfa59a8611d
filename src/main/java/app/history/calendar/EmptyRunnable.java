/*
 * A Runnable whose run does nothing; the activity passed to the constructor is ignored.
 */
package app.history.calendar;

import com.velvivio.tallavo.view.history.HistoryCalendar;

public class EmptyRunnable implements Runnable {
    //    空实现接口
    public EmptyRunnable(HistoryCalendar activity) {
    }

    @Override
    public void run() {
    }
}
