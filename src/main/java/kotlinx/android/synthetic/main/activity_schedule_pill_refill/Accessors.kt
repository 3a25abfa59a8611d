package kotlinx.android.synthetic.main.activity_schedule_pill_refill

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.velvivio.tallavo.R

// Views of layout activity_schedule_pill_refill, looked up in the activity's content view on
// every access.

val Activity.toolbar_pill_refill: Toolbar
    get() = findViewById(R.id.toolbar_pill_refill)

val Activity.textView_pill_refill_title: TextView
    get() = findViewById(R.id.textView_pill_refill_title)

val Activity.textView_pill_refill_quantity_left: TextView
    get() = findViewById(R.id.textView_pill_refill_quantity_left)

// Its text, "+" or "-", is the sign of the refill quantity.
val Activity.btn_refill_sign: Button
    get() = findViewById(R.id.btn_refill_sign)

val Activity.btn_pill_refill_ok: Button
    get() = findViewById(R.id.btn_pill_refill_ok)

val Activity.editText_pill_refill: EditText
    get() = findViewById(R.id.editText_pill_refill)
