package com.velvivio.tallavo.view.home

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor

/**
 * Confirms a self-reported wrong pill. Yes sends the report; No closes without setting a result,
 * so the caller receives RESULT_CANCELED.
 */
class SelfWrongPillView : AppCompatActivity() {

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_wrong_pill_view)

        Global.requestOrientation(this)

        // Style the status bar
        // Clear translucent status flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Add a DrawSystemBar flag to the system bar;
        // you can change the bar color internally
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Set the status bar color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ThemeColorAlarmDark))

        // Get the default StorageInteractor
        val homeDbInstance = StorageInteractor.getInstance()

        // Listen to the OnClick event from the yes button
        val btnYes : Button = findViewById(R.id.self_wrong_pill_btn_yes)
        btnYes.setOnClickListener {
            // Send the request
            val connectInstance = ConnectEvent.getInstance()
            // getStringExtra returns null when scheduleId or chamberOpenTime is missing, and that
            // null is passed on as is.
            connectInstance.sendSelfWrongPill(this, homeDbInstance.readLoginToken(), intent.getStringExtra("scheduleId"),
                intent.getStringExtra("chamberOpenTime"), Handler { msg: Message ->
                    val returningIntent = Intent();
                    setResult(RESULT_OK, returningIntent);
                    finish();
                    false
            })
        }

        // Listen to the OnClick event from the no button
        val btnNo : Button = findViewById(R.id.self_wrong_pill_btn_no)
        btnNo.setOnClickListener {
            finish()
        }
    }
}
