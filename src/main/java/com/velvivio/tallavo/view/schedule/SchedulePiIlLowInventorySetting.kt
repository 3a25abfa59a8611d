/*
 * Lets the user edit the low-inventory stock level of one pill stock, which is passed in and
 * returned as a JSON string under the pill_stock extra. onCreate fills the field from that JSON,
 * and both the keyboard Done action and the OK button lead to one server update through
 * ConnectEvent. The reply arrives on a Handler and replaces the JSON if it is a JSONObject, then
 * the activity finishes with RESULT_OK. Back returns the input JSON unchanged, while the toolbar
 * arrow finishes without setting a result here.
 */
package com.velvivio.tallavo.view.schedule

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import kotlinx.android.synthetic.main.activity_schedule_pill_low_inventory.*
import org.json.JSONObject

class SchedulePiIlLowInventorySetting : AppCompatActivity()
{
    override fun onBackPressed()
    {
        // Back reports RESULT_OK with the launch extras copied and pill_stock re-serialized as
        // received, so the caller gets a result even when nothing was saved. intent.extras!!
        // throws if the activity was started with no extras.
        val pillStock = Utils.newJSONObject(intent.getStringExtra("pill_stock"))
        setResult(
            Activity.RESULT_OK,
            Intent().putExtras(intent.extras!!).putExtra("pill_stock", pillStock.toString())
        )
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_pill_low_inventory)

        Global.requestOrientation(this)

        val storageInteractor: StorageInteractor = StorageInteractor.getInstance()
        var pillStock: JSONObject? = Utils.newJSONObject(intent.getStringExtra("pill_stock"))

        val sdk = Build.VERSION.SDK_INT
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)
        if (sdk >= Build.VERSION_CODES.M)
        {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        toolbar_pill_low_inventory.setNavigationIcon(R.drawable.common_icon_back)
        toolbar_pill_low_inventory.setTitleTextColor(ContextCompat.getColor(this, R.color.ThemeColor))
        toolbar_pill_low_inventory.setNavigationOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                ActivityCompat.finishAfterTransition(this@SchedulePiIlLowInventorySetting)
            }
        })

        textView_pill_low_inventory_title.text = resources.getString(R.string.schedule_pill_info_low_inventory_title)

        // The field starts with the level read from the pill_stock JSON, and the cursor is placed
        // at its end so that typing appends to it.
        editText_pill_low_inventory.setText(storageInteractor.optPillStockRow_Stock_Level(pillStock))
        editText_pill_low_inventory.imeOptions = EditorInfo.IME_ACTION_DONE
        editText_pill_low_inventory.setSelection(editText_pill_low_inventory.text.length)
        editText_pill_low_inventory.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Done reuses the OK button's click path, so the check and the upload live in
                    // one place. Returning false leaves the editor event unconsumed.
                    btn_pill_low_inventory_ok.performClick()
                }
                return false
            }
        })

        btn_pill_low_inventory_ok.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // Empty input and the literal "0" are ignored, so nothing is sent and the screen
                // stays open.
                if (editText_pill_low_inventory.text.length != 0 && editText_pill_low_inventory.text.toString() != "0")
                {
                    // The Handler is built on the UI thread that runs this click, so handleMessage
                    // runs there too and can finish the activity. Both null arguments are passed
                    // as they are; only the level text is supplied.
                    ConnectEvent.getInstance().updatePillStockDataForPillStockID(this@SchedulePiIlLowInventorySetting, storageInteractor.readLoginToken(), storageInteractor.optPillStockUUID(pillStock), null, null, editText_pill_low_inventory.text.toString(),
                        Handler(object : Handler.Callback {
                            override fun handleMessage(message: Message): Boolean
                            {
                                val msg = message.obj

                                // A reply that is not a JSONObject leaves pillStock as the launch
                                // value, and the screen still closes with RESULT_OK.
                                if (msg is JSONObject)
                                {
                                    pillStock = msg
                                }

                                this@SchedulePiIlLowInventorySetting.setResult(Activity.RESULT_OK, Intent().putExtras(intent.extras!!).putExtra("pill_stock", pillStock.toString()))
                                ActivityCompat.finishAfterTransition(this@SchedulePiIlLowInventorySetting)
                                return false
                            }
                        }))
                }
            }
        })
    }

    override fun onStart()
    {
        super.onStart()
        // Focus returns to the level field each time the activity is started again.
        editText_pill_low_inventory.requestFocus()
    }
}
