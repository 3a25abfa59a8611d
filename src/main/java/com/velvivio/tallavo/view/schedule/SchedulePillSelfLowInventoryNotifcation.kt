/*
 * Shows a low-inventory prompt for one scheduled pill, which arrives as a JSON string in the
 * "schedule_pill_obj" extra. onCreate sets the title from that pill and wires three buttons: edit
 * the pill in SchedulePillInfo, remind later, or don't show again. onStart fetches every pill
 * stock, keeps the first one that matches the pill in selectedPillStock, and retitles the screen
 * from it. The "don't show again" button reads selectedPillStock, so what it sends depends on
 * whether that fetch has already answered.
 */
package com.velvivio.tallavo.view.schedule

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.flyingwing.android.util.Utils
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows a low-inventory prompt for one scheduled pill. The "displaytype" extra decides whether the
 * screen just closes (notification) or hands a RESULT_OK back to its caller (feed).
 */
class SchedulePillSelfLowInventoryNotifcation : AppCompatActivity() {

    /**
     * Replaced by the array from getAllPillStock on each start and only scanned there for a match.
     */
    var pillStocks: JSONArray = JSONArray()
    /**
     * Starts as an empty object rather than null, so the length check in onStart stays false until
     * a match is found. A later fetch with no match does not reset it, so an earlier match is
     * kept.
     */
    var selectedPillStock: JSONObject? = JSONObject()

    /**
     * Codes passed to startActivityForResult by the refills button and told apart again in
     * onActivityResult.
     */
    companion object {
        const val REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_NOTIFICATION = 301
        const val REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_FEED = 302
    }

    /**
     * Acts on the request code alone and ignores resultCode, so backing out of the edit screen
     * closes this screen too. Unknown codes change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_NOTIFICATION) {
            finish()
        } else if (requestCode == REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_FEED) {
            // Requires the launching intent to carry extras; the caller gets them all back plus
            // feed_uuid.
            this.setResult(
                Activity.RESULT_OK,
                Intent().putExtras(intent.extras!!).putExtra("feed_uuid", intent.getStringExtra("feed_uuid"))
            )
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_pill_self_low_inventory_notification)
        Global.requestOrientation(this)
        val storage = StorageInteractor.getInstance()
        val schPillObj = Utils.newJSONObject(intent.getStringExtra("schedule_pill_obj"))
        val SDK_INT = Build.VERSION.SDK_INT
        window.statusBarColor = ContextCompat.getColor(this, R.color.Transparent)
        // The light-status-bar flag exists only from API 23, hence the version check.
        if (SDK_INT >= Build.VERSION_CODES.M) {
            // make status bar icons dark
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        val refills = findViewById<TextView>(R.id.textView_pill_stock_refill_notification)
        // Prefers the product name and falls back to the plain name only when the product name is
        // empty; onStart may later overwrite this title with the matched stock's name.
        val pillName =
            if (storage.optProductName(schPillObj).length > 0)
                storage.optProductName(schPillObj)
            else
                storage.optName(schPillObj)
        refills.text = resources.getString(
            R.string.schedule_pill_info_self_low_inventory_notification_title,
            pillName
        )

        val btnHaveRefillsButton = findViewById<Button>(R.id.btn_have_refills_pill_stock_refill_notification)
        btnHaveRefillsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val schedulePillInfoIntent = Intent(this@SchedulePillSelfLowInventoryNotifcation, SchedulePillInfo::class.java)
                try {
                    // Runs on every tap, looking up the pill's schedule by its schedule id among
                    // all stored schedules.
                    val schedules = storage.readSchedulesAllSync(null, true, true)
                    val schedule = storage.makeScheduleByUuid(schedules, storage.optScheduleId(schPillObj))
                    schedulePillInfoIntent.putExtra("schedule", schedule.toString())
                } catch (e: Exception) {
                    // the schedule extra is left out when it cannot be built
                }
                // The display type is forwarded with a default of 0, so the info screen sees the
                // same type this screen got.
                schedulePillInfoIntent.putExtra("pill_id", storage.optUuid(schPillObj))
                schedulePillInfoIntent.putExtra("editable", true)
                schedulePillInfoIntent.putExtra("displaytype", intent.getIntExtra("displaytype", 0))

                // Only the notification and feed types start the edit screen; for any other value the button does nothing.
                if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForSelfLowInventoryNotification) {
                    // The edit screen's return lands in onActivityResult under code 301, which
                    // closes this screen.
                    startActivityForResult(
                        schedulePillInfoIntent,
                        REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_NOTIFICATION
                    )
                } else if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForSelfLowInventoryFeed) {
                    startActivityForResult(
                        schedulePillInfoIntent,
                        REQUEST_CODE_EDIT_PILL_FROM_SELF_LOW_INVENTORY_FEED
                    )
                }
            }
        })
        // Changes no stored data; it only closes the screen or reports back to the caller.
        val btnRemindLaterButton = findViewById<Button>(R.id.btn_remind_me_later_pill_stock_refill_notification)
        btnRemindLaterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Any displaytype other than the notification or feed type leaves the screen open.
                if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForSelfLowInventoryNotification) {
                    finish()
                } else if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForSelfLowInventoryFeed) {
                    // Builds the same RESULT_OK reply as the feed branch of onActivityResult.
                    this@SchedulePillSelfLowInventoryNotifcation.setResult(
                        Activity.RESULT_OK,
                        Intent().putExtras(intent.extras!!).putExtra("feed_uuid", this@SchedulePillSelfLowInventoryNotifcation.intent.getStringExtra("feed_uuid"))
                    )
                    finish()
                }
            }
        })

        val btnDontShowAgainMeButton = findViewById<Button>(R.id.btn_dont_show_me_again_pill_stock_refill_notification)
        btnDontShowAgainMeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Sends the selected stock's UUID with the string "false" and two null fields. A
                // tap before onStart's reply, or with no match, uses the empty starting object.
                ConnectEvent.getInstance().updatePillStockDataForPillStockID(this@SchedulePillSelfLowInventoryNotifcation,
                    storage.readLoginToken(),
                    storage.optPillStockUUID(this@SchedulePillSelfLowInventoryNotifcation.selectedPillStock),
                    null,
                    "false",
                    null,
                    Handler(object : Handler.Callback{
                        // Replaces selectedPillStock only when the reply is a JSONObject; any
                        // other reply keeps the stock held before the request.
                        override fun handleMessage(msg: Message): Boolean {
                            msg.obj.let { obj ->
                                if (obj is JSONObject) {
                                    selectedPillStock = obj
                                }
                            }
                            // Unlike the other buttons, this sets RESULT_OK whatever the display
                            // type, so the caller always receives "pill_stock" as the JSON text of
                            // the current selection.
                            this@SchedulePillSelfLowInventoryNotifcation.setResult(
                                Activity.RESULT_OK,
                                Intent().putExtras(intent.extras!!).putExtra("pill_stock", selectedPillStock.toString())
                            )
                            ActivityCompat.finishAfterTransition(this@SchedulePillSelfLowInventoryNotifcation)
                            // Returning false lets the Handler's own handleMessage run as well.
                            return false
                        }
                    }))
            }
        })
    }

    /**
     * Refetches on every start, so the match and the title can change each time the screen returns
     * to the foreground.
     */
    override fun onStart() {
        super.onStart()
        val storage = StorageInteractor.getInstance()
        val schPillObj = Utils.newJSONObject(intent.getStringExtra("schedule_pill_obj"))
        ConnectEvent.getInstance().getAllPillStock(
            this, storage.readLoginToken(), Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    msg.obj.let { obj ->
                        if (obj is JSONArray) {
                            pillStocks = obj
                            // Linear scan where the first match wins. A stock matches when its
                            // name equals the pill's name and its drug id either equals the pill's
                            // drug id or is empty. For example, a stock named "A" with drug id ""
                            // matches a pill named "A" with drug id "X".
                            for (index in 0..pillStocks.length() - 1) {
                                var pillStock: JSONObject? = null
                                try {
                                    // An entry that is not an object leaves pillStock null; it is
                                    // still compared before the loop moves on.
                                    pillStock = pillStocks.getJSONObject(index)
                                } catch (e: JSONException) {
                                    // entries that are not objects stay null
                                }
                                if (storage.optName(pillStock) == storage.optName(schPillObj) &&
                                    (storage.optDrugId(pillStock) == storage.optDrugId(schPillObj) ||
                                            storage.optDrugId(pillStock) == "")
                                ) {
                                    selectedPillStock = pillStock
                                    break
                                }
                            }
                        }
                    }

                    // False when nothing matched, because the field then still holds its empty
                    // starting object.
                    if ((selectedPillStock?.length() ?: 0) > 0) {
                        // Posts the title change to the main thread, whatever thread delivers the
                        // message.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                val refills = findViewById<TextView>(R.id.textView_pill_stock_refill_notification)
                                // Same product-name-first rule as onCreate, applied to the matched
                                // stock instead of the scheduled pill.
                                val pillName =
                                    if (storage.optProductName(selectedPillStock).length > 0)
                                        storage.optProductName(selectedPillStock)
                                    else
                                        storage.optName(selectedPillStock)
                                refills.text = resources.getString(
                                    R.string.schedule_pill_info_self_low_inventory_notification_title,
                                    pillName
                                )
                            }
                        })
                    }
                    return false
                }
            }))
    }


}
