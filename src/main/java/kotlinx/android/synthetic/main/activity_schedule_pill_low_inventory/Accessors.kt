package kotlinx.android.synthetic.main.activity_schedule_pill_low_inventory

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.velvivio.tallavo.R

// Views of layout activity_schedule_pill_low_inventory, looked up in the activity's content view
// on every access.

val Activity.toolbar_pill_low_inventory: Toolbar
    get() = findViewById(R.id.toolbar_pill_low_inventory)

val Activity.textView_pill_low_inventory_title: TextView
    get() = findViewById(R.id.textView_pill_low_inventory_title)

val Activity.editText_pill_low_inventory: EditText
    get() = findViewById(R.id.editText_pill_low_inventory)

val Activity.btn_pill_low_inventory_ok: Button
    get() = findViewById(R.id.btn_pill_low_inventory_ok)
