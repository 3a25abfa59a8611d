package app.tallavo.listeners.schedule;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.EditText;

import com.velvivio.tallavo.view.schedule.SchedulePillBottle;

/**
 * The underline keeps its normal colour while focused. Unfocused, it is tinted Color.GRAY; SRC_IN
 * keeps the drawable's shape and alpha.
 */
public class UnderlineFocusListener implements View.OnFocusChangeListener{
    private final EditText editText;

    public UnderlineFocusListener(SchedulePillBottle bottle, EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            editText.getBackground().clearColorFilter();
        }else{
            editText.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
    }
}
