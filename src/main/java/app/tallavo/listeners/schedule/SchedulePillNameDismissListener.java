/*
 * Handles the closing of a pickerview dialog on the pill name screen by checking whether the name
 * field is still empty.
 */
package app.tallavo.listeners.schedule;

import android.app.Service;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.bigkoo.pickerview.listener.OnDismissListener;
import com.velvivio.tallavo.view.schedule.SchedulePillName;

public class SchedulePillNameDismissListener implements OnDismissListener {
	public final SchedulePillName name;
	public final AutoCompleteTextView view;
	
	public SchedulePillNameDismissListener(SchedulePillName name, AutoCompleteTextView view) {
		this.name = name;
		this.view = view;
	}
	
	/**
	 * toggleSoftInput flips the keyboard's current state, so it hides the keyboard if the keyboard
	 * is already showing. When the field holds any text, the keyboard is left alone.
	 */
	@Override
	public void onDismiss(Object o) {
//		Shows the soft keyboard again while no name has been entered.
		if (view.getText().length() == 0) ((InputMethodManager)name.getSystemService(Service.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
