package com.velvivio.tallavo.view.pillboxes

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.flyingwing.android.widget.SubWindow
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import org.json.JSONObject
import java.util.UUID

/**
 * Asks for a tallavo name, registers it through ConnectEvent, and returns the device JSON with
 * RESULT_OK. A -4 reply or the no-network OK button returns RESULT_CANCELED.
 */
class TallavoAddTraditionalTallavoView: AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tallavo_add_traditional_tallavo_view)
        Global.requestOrientation(this)
        // Setup the toolbar
        val toolbar = findViewById<Toolbar>(R.id.tallavo_add_traditional_tallavo_view_toolbar)
        toolbar.setNavigationIcon(R.drawable.common_icon_back)
        toolbar.setNavigationOnClickListener(ClickListener(0, this))

        // Hide the no-internet view initially
        findViewById<ConstraintLayout>(R.id.tallavo_add_traditional_tallavo_no_internet_view).visibility = View.GONE


        // white status bar with dark icons on top
        val sdkVersion = Build.VERSION.SDK_INT
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.White)
        if (sdkVersion >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }


        // The name dialog opens as soon as the screen is created. The typed text comes back in the
        // bundle under "tallavoName". Any button other than positive closes the screen.
        SubWindow.alertBuilderInput(this, getString(R.string.tallavo_give_name), null, 1, 1, 1, 16, 6,
            null, getString(R.string.tallavo_name_hint), "tallavoName", null, null, false,
            object : SubWindow.ClickAction {
                override fun action(dialog: View?, which: Int, map: Bundle?) {
                    when (which) {
                        BUTTON_POSITIVE -> {
                            val the_name = map!!.getString("tallavoName", "")
                            // An empty name sends nothing and sets no result.
                            if (the_name.length > 0) {
                                // A fresh UUID gives every tallavo a distinct id, e.g. "Tallavo-"
                                // followed by a 36-character UUID. The same string is passed as
                                // both id arguments.
                                val tallavoId = "Tallavo-".plus(UUID.randomUUID().toString())
                                // This Handler binds to the looper of the thread creating it, here
                                // the dialog callback. Its callback returns false, so messages are
                                // never marked handled.
                                val h = Handler(Handler.Callback { msg: Message ->
                                    if (msg.what == -1 || msg.what == -2) {
                                        findViewById<ConstraintLayout>(R.id.tallavo_add_traditional_tallavo_no_internet_view).visibility = View.VISIBLE
                                    }
                                    // These checks are not exclusive. A -4 message that also
                                    // carries obj reaches the success branch below after finish().
                                    if (msg.what == -4) {
                                        Toast.makeText(baseContext, getString(R.string.tallavo_add_failed), Toast.LENGTH_LONG).show()
                                        val returnIntent = Intent()
                                        setResult(Activity.RESULT_CANCELED,returnIntent)
                                        finish()
                                    }

                                    // register device successful, return the device info to the caller
                                    if (null != msg.obj) {
                                        val device = msg.obj as JSONObject
                                        val databackIntent = Intent()
                                        databackIntent.putExtra("device",device.toString())
                                        databackIntent.putExtra("addScheduleFromDeviceId", StorageInteractor.getInstance().optDeviceId(device))
                                        setResult(Activity.RESULT_OK, databackIntent)
                                        finish()
                                    }
                                    false
                                })
                                ConnectEvent.getInstance().addDevice(this@TallavoAddTraditionalTallavoView,
                                    StorageInteractor.getInstance().readLoginToken(), tallavoId, tallavoId, the_name, "-", h)
                            }
                        }
                        else -> {
                            ActivityCompat.finishAfterTransition(this@TallavoAddTraditionalTallavoView)
                            return
                        }
                    }
                }
            })

        // Handle the OK button if the network not available
        findViewById<Button>(R.id.tallavo_add_traditional_no_network_btn_ok).setOnClickListener(ClickListener(1, this))
    }

    /**
     * Action codes: 0 goes back, 1 cancels from the no-internet view. Any other code throws.
     */
    class ClickListener (private val action: Int, private val target: Any): View.OnClickListener {
        override fun onClick(v: View?) {
            when(action) {
                0-> ActivityCompat.finishAfterTransition(target as TallavoAddTraditionalTallavoView)          // Go back
                1-> {
                    val intent = Intent()
                    (target as TallavoAddTraditionalTallavoView).setResult(Activity.RESULT_CANCELED,intent)
                    target.finish()
                }
                else-> throw NullPointerException()
            }
        }
    }
}
