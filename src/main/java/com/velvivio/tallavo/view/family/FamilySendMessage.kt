/*
 * Shows one family notification for a contact, sets the screen colors from the display type or the
 * dose status, and sends a typed message to that family member. In onCreate, intent extras set
 * notificationKey, start the avatar load that AvatarLoadListener completes, and choose the
 * background and status bar color. onStart adds the key to the shared list in Global, and
 * onDestroy passes it for removal, so both depend on onCreate having set the key. Pressing Done on
 * the keyboard sends the text. The reply handler shows a toast and closes the screen.
 */
package com.velvivio.tallavo.view.family

import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.flyingwing.android.graphics.ImageProcessor
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor

class FamilySendMessage : AppCompatActivity() {

    /**
     * Stays 0 if dose_status matches no case in the when block. The later setBackgroundResource(0)
     * then removes the layout background.
     */
    private var backgroundRes: Int = 0
    /**
     * Also used as the text color. It stays 0, fully transparent, when no dose status case
     * matches.
     */
    private var statusBarColor: Int = 0

    /**
     * Empty until onCreate builds it, and onStart and onDestroy use it as the entry in Global's
     * notification list.
     */
    private var notificationKey: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_send_message)
        Global.requestOrientation(this)

        // Captured here so the reply handler can look up the toast strings after the send
        // completes.
        val res: Resources = this.resources

        //Toolbar
        val toolbar = findViewById<View>(R.id.family_send_message_toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.common_icon_back_white)
        toolbar.setNavigationOnClickListener { ActivityCompat.finishAfterTransition(this@FamilySendMessage) }

        // The wrong-pill and low-inventory display types key the notification by type plus name only, so a repeat from the
        // same contact reuses the key. Any other type also appends schedule_time. For example,
        // type 5 with name "Ann" gives "5Ann". A missing extra is concatenated as "null".
        if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyWrongPill) {

            notificationKey =
                intent.getIntExtra("displaytype", 0)
                    .toString() + intent.getStringExtra("name")
            //通知元を指定

            //Avatar Image //アイテムにアバター画像を表示
            val avatarUrl = intent.getStringExtra("avatar_url")
            // The background is cleared before the load, so the shadow appears only if
            // AvatarLoadListener receives a bitmap.
            findViewById<ImageView>(R.id.img_message_contact_avatar).setBackgroundResource(0)
            // The load finishes asynchronously, and the listener finds the avatar view on this
            // activity by id. Each branch passes a different kind value.
            ImageProcessor.getImageAsyncRemoteOnly(
                    findViewById<ImageView>(R.id.img_message_contact_avatar).context,
                    avatarUrl,
                    findViewById<ImageView>(R.id.img_message_contact_avatar).layoutParams.height,
                    AvatarLoadListener(0,this)
            )

            //Name
            val name = findViewById<TextView>(R.id.txt_message_contact_name)
            name.text = intent.getStringExtra("name")

            // Wrong-pill notifications always use the yellow alarm theme, whatever dose_status
            // holds.
            backgroundRes = R.drawable.home_background_yellow
            statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)

        } else if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyLowInventory) {

            notificationKey =
                intent.getIntExtra("displaytype", 0)
                    .toString() + intent.getStringExtra("name")

            //通知元を指定

            //Avatar Image //アイテムにアバター画像を表示
            val avatarUrl = intent.getStringExtra("avatar_url")
            findViewById<ImageView>(R.id.img_message_contact_avatar).setBackgroundResource(0)
            ImageProcessor.getImageAsyncRemoteOnly(
                findViewById<ImageView>(R.id.img_message_contact_avatar).context,
                avatarUrl,
                findViewById<ImageView>(R.id.img_message_contact_avatar).layoutParams.height,
                AvatarLoadListener(1,this))

            //Name
            val name = findViewById<TextView>(R.id.txt_message_contact_name)
            name.text = intent.getStringExtra("name")

            // Low-inventory notifications always use the blue theme.
            backgroundRes = R.drawable.home_background_blue
            statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorBlueDark)

        } else {

            notificationKey =
                intent.getIntExtra("displaytype", 0)
                    .toString() + intent.getStringExtra("name") +
                        intent.getStringExtra("schedule_time")
            //通知元を指定

            //Avatar Image //アイテムにアバター画像を表示
            val avatarUrl = intent.getStringExtra("avatar_url")
            findViewById<ImageView>(R.id.img_message_contact_avatar).setBackgroundResource(0)
            ImageProcessor.getImageAsyncRemoteOnly(
                    findViewById<ImageView>(R.id.img_message_contact_avatar).context,
                    avatarUrl,
                    findViewById<ImageView>(R.id.img_message_contact_avatar).layoutParams.height,
                    AvatarLoadListener(2,this)
            )

            //Name
            val name = findViewById<TextView>(R.id.txt_message_contact_name)
            name.text = intent.getStringExtra("name")


            //Background Image
            // 服薬状態を取得
            when (intent.getIntExtra("dose_status", 0)) {
                // TAKEN and NEXT share the green theme, and DOSE_DUE and SKIP share yellow. A
                // missing dose_status reads as 0 and gets a color only if one of these constants
                // equals 0.
                Global.FAMILY_STATUS_TAKEN -> {
                    backgroundRes = R.drawable.home_background_green
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorDark)
                }

                Global.FAMILY_STATUS_NEXT -> {
                    backgroundRes = R.drawable.home_background_green
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorDark)
                }

                Global.FAMILY_STATUS_MISSED -> {
                    backgroundRes = R.drawable.home_background_red
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorExpiredDark)
                }

                Global.FAMILY_STATUS_DOSE_DUE -> {
                    backgroundRes = R.drawable.home_background_yellow
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)
                }

                Global.FAMILY_STATUS_SKIP -> {
                    backgroundRes = R.drawable.home_background_yellow
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)
                }

            }
        }
        val layout = findViewById<ConstraintLayout>(R.id.layout_family_send_message)
        // A resource id of 0 clears the background instead of setting one.
        layout.setBackgroundResource(backgroundRes)

        //Window Status Bar
        // 半透明を解除する
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // ステータスバーの背景を描画する
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // ステータスバーの色を変更する
        window.statusBarColor = statusBarColor

        //Text Color変更
        findViewById<TextView>(R.id.txt_message_contact_name).setTextColor(statusBarColor)
        // The theme's dark color is reused for the name and the input text so they match the
        // status bar.
        findViewById<EditText>(R.id.edittext_message).setTextColor(statusBarColor)

        //EditText Background
        val textBackground = findViewById<EditText>(R.id.edittext_message).background
        // SRC_ATOP keeps the drawable's shape and alpha but paints its visible pixels white.
        textBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP) // 白に変更
        findViewById<EditText>(R.id.edittext_message).background = textBackground

        //Action Done
        findViewById<EditText>(R.id.edittext_message).imeOptions = EditorInfo.IME_ACTION_DONE
        // The raw input type is set without the multi-line flag, so the keyboard offers the Done
        // action that the listener below handles.
        findViewById<EditText>(R.id.edittext_message).setRawInputType(InputType.TYPE_CLASS_TEXT)
        findViewById<EditText>(R.id.edittext_message).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val str: String = findViewById<EditText>(R.id.edittext_message).text.toString()
                // Input that is blank or only whitespace sends nothing and leaves the screen open.
                if (str.trim() != "") {
                    // The request carries the stored login token, the untrimmed text and the
                    // family_member_id extra.
                    ConnectEvent.getInstance().addMessage(
                        this,
                        StorageInteractor.getInstance().readLoginToken(),
                        v.text.toString(),
                        intent.getStringExtra("family_member_id"),
                        Handler(Handler.Callback { msg ->
                            if (Message.obtain(msg).what == 1) {
                                val displayText: String =
                                    res.getString(R.string.family_popup_message_view_desctription_success)
                                Toast.makeText(applicationContext, displayText, Toast.LENGTH_LONG)
                                    .show()
                            } else {
                                val displayText: String =
                                    res.getString(R.string.family_popup_message_view_desctription_fail)
                                Toast.makeText(applicationContext, displayText, Toast.LENGTH_LONG)
                                    .show()
                            }
                            // The screen closes after the reply whatever the outcome, which leads
                            // to onDestroy removing the key.
                            finish()
                            return@Callback false
                        }))
                    // The field is cleared as soon as the request is queued, before any reply
                    // arrives.
                    v.text = ""
                }
            }
            // Returning false lets the TextView also apply its default handling of the action.
            false
        })
    }

    override fun onDestroy() {
        // The key is removed before super.onDestroy, whether or not a message was sent.
        Global.removeStringFromFamilyNotificationList(notificationKey)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // The shared list is created lazily on first start, so it exists before the add below.
        if (Global.familyContactNameAndTimeStampList == null) {
            Global.familyContactNameAndTimeStampList = ArrayList()
        }
        // 既に通知画面が表示されていたら内部変数に追加しない
        if (!Global.isFamilyNotificationDisplayed(notificationKey)) {
            // onStart runs again each time the screen returns to the foreground, and this check
            // keeps that from adding the same key again.
            Global.familyContactNameAndTimeStampList.add(notificationKey)
        }
    }
}
