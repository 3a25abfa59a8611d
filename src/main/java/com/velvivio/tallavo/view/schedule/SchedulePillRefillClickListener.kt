/*
 * Handles clicks on the pill refill screen by switching on kind. Both handled kinds cast target to
 * SchedulePillRefill and reach its views through the synthetic layout properties, so any other
 * target object fails with ClassCastException on click. Any kind other than 0 or 1 throws
 * NullPointerException.
 */
package com.velvivio.tallavo.view.schedule

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ActivityCompat
import kotlinx.android.synthetic.main.activity_schedule_pill_refill.*

// kind 0: close the screen from the toolbar, kind 1: toggle the refill sign button
class SchedulePillRefillClickListener(private val kind: Int, private val target: Any) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        when(kind)
        {
            0 ->
            {
                val activity : SchedulePillRefill = target as SchedulePillRefill
                val inputMethodManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The soft keyboard attached to the refill field is closed before the finish
                // transition starts.
                inputMethodManager.hideSoftInputFromWindow(activity.editText_pill_refill.getWindowToken(), 0)
                ActivityCompat.finishAfterTransition(activity)
            }
            1 ->
            {
                val activity: SchedulePillRefill = target as SchedulePillRefill
                // The comparison is on the button's current text. Text that is neither "+" nor "-"
                // is left unchanged, and SchedulePillRefill prefixes whatever text is shown to the
                // quantity it sends.
                if (activity.btn_refill_sign.text == "+")
                {
                    activity.btn_refill_sign.text = "-"
                }
                else if (activity.btn_refill_sign.text == "-")
                {
                    activity.btn_refill_sign.text = "+"
                }
            }
            else -> throw NullPointerException()
        }
    }
}
