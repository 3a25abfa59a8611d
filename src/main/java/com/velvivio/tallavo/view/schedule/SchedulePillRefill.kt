/*
 * Lets the user add or remove pills from a pill stock, which is passed in as a JSON string under
 * the pill_stock extra. The title string is formatted with the theme colour as a hex code and
 * rendered as HTML, and the current total is shown to one decimal place. A +/- button, toggled by
 * SchedulePillRefillClickListener, chooses the sign of the typed amount. OK sends the sign plus
 * the digits through ConnectEvent; a JSONObject reply becomes the returned pill_stock before the
 * activity finishes with RESULT_OK. The soft keyboard is forced open on create and hidden on back,
 * toolbar close, reply and onStop.
 */
package com.velvivio.tallavo.view.schedule

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import kotlinx.android.synthetic.main.activity_schedule_pill_refill.*
import java.util.Locale
import org.json.JSONObject

class SchedulePillRefill : AppCompatActivity()
{
    override fun onBackPressed()
    {
        // The keyboard is hidden first. The result is then the launch extras plus pill_stock
        // re-serialized unchanged, so backing out reports RESULT_OK without any refill.
        val inputMethodManager: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editText_pill_refill.getWindowToken(), 0)

        val pillStock = Utils.newJSONObject(intent.getStringExtra("pill_stock"))
        setResult(
            Activity.RESULT_OK,
            Intent().putExtras(intent.extras!!).putExtra("pill_stock", pillStock.toString())
        )
        super.onBackPressed()
    }

    @SuppressLint("StringFormatInvalid")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_pill_refill)

        Global.requestOrientation(this)

        val storageInteractor: StorageInteractor = StorageInteractor.getInstance()
        var pillStock: JSONObject? = Utils.newJSONObject(intent.getStringExtra("pill_stock"))

        val sdk = Build.VERSION.SDK_INT
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)
        if (sdk >= Build.VERSION_CODES.M)
        {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        toolbar_pill_refill.setNavigationIcon(R.drawable.common_icon_back)
        toolbar_pill_refill.setTitleTextColor(ContextCompat.getColor(this, R.color.ThemeColor))
        // Kind 0 makes the listener hide the keyboard and finish. The listener holds this activity
        // so it can reach the activity's views.
        toolbar_pill_refill.setNavigationOnClickListener(SchedulePillRefillClickListener(0, this))

        if (sdk >= Build.VERSION_CODES.N)
        {
            // The theme colour becomes an HTML hex code by dropping the first two hex digits,
            // which hold the alpha. For example, an opaque 0xFF1A2B3C gives "ff1a2b3c", then
            // "#1a2b3c". API 24 and later use the fromHtml overload that takes a flag; older
            // releases use the single-argument one.
            textView_pill_refill_title.setText(Html.fromHtml(this.resources.getString(R.string.schedule_pill_info_refill_quantity_title,"#"+ Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)), Html.FROM_HTML_MODE_LEGACY))
        }
        else
        {
            textView_pill_refill_title.setText(Html.fromHtml(this.resources.getString(R.string.schedule_pill_info_refill_quantity_title,"#"+ Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2))))
        }

        var qty_left = "0.0"
        if (storageInteractor.optTotal(pillStock).isNotEmpty())
        {
            val str: String = storageInteractor.optTotal(pillStock);
            qty_left = String.format(Locale.getDefault(), "%.1f", str.toDouble())
        }

        textView_pill_refill_quantity_left.text = resources.getString(R.string.schedule_pill_info_refill_current_left, qty_left)

        btn_refill_sign.setOnClickListener(SchedulePillRefillClickListener(1, this))

        btn_pill_refill_ok.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // The sign button's text is prefixed to the typed amount, e.g. "-" and "5" give
                // "-5". The amount is not checked here, so an empty field sends just the sign.
                val refillQuantity = btn_refill_sign.text.toString() + editText_pill_refill.text.toString()
                ConnectEvent.getInstance().refillPillStockByPillStockID(this@SchedulePillRefill, storageInteractor.readLoginToken(), storageInteractor.optPillStockUUID(pillStock), refillQuantity,
                    Handler(object : Handler.Callback {
                        override fun handleMessage(message: Message): Boolean
                        {
                            val msg = message.obj

                            // The reply runs on the UI thread because the Handler was created
                            // during this click. A reply that is not a JSONObject keeps the launch
                            // pill_stock, and the screen still finishes with RESULT_OK.
                            if (msg is JSONObject)
                            {
                                pillStock = msg
                            }

                            val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputMethodManager.hideSoftInputFromWindow(editText_pill_refill.getWindowToken(), 0)
                            this@SchedulePillRefill.setResult(Activity.RESULT_OK, Intent().putExtras(intent.extras!!).putExtra("pill_stock", pillStock.toString()))
                            ActivityCompat.finishAfterTransition(this@SchedulePillRefill)
                            return false
                        }
                    }))
            }
        })

        editText_pill_refill.requestFocus()
        val inputMethodManager : InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED opens the keyboard while the field already has focus, so the amount can be
        // typed at once. The hide calls on back, close, reply and onStop close it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onStop()
    {
        super.onStop()
        // onStop hides it too, which covers ways of leaving the screen, such as switching apps,
        // that skip the other hide calls.
        val inputMethodManager: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editText_pill_refill.getWindowToken(), 0)
    }
}
