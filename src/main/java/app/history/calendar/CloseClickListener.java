/*
 * Click listener that closes the history calendar screen through
 * ActivityCompat.finishAfterTransition, so a shared-element return transition can run before the
 * activity ends.
 */
package app.history.calendar;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.history.HistoryCalendar;

public class CloseClickListener implements View.OnClickListener {
    public final HistoryCalendar calendar;

    public CloseClickListener(HistoryCalendar calendar) {
        this.calendar = calendar;
    }

    @Override //按钮的点击监听
    public void onClick(View view) {
//        关闭窗口，带转场动画
        ActivityCompat.finishAfterTransition(calendar);
    }
}
