/*
 * Click listener that closes the given HistoryInfo screen through
 * ActivityCompat.finishAfterTransition, letting a return transition play before the activity
 * finishes.
 */
package app.history.calendar;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.velvivio.tallavo.view.history.HistoryInfo;

public class HistoryInfoCloseListener implements View.OnClickListener {
    public final HistoryInfo info;

    public HistoryInfoCloseListener(HistoryInfo info) {
        this.info = info;
    }

    @Override //按钮的点击监听
    public void onClick(View view) {
//        关闭窗口，带转场动画
        ActivityCompat.finishAfterTransition(info);
    }
}
