/*
 * Shows one incoming item (a feed entry, a reminder notification or a doctor message), passed as a
 * JSON string in the launching intent, either as scrollable text or as a play button for remote
 * audio. onCreate picks the source by which intent extra is present, fills the shared string
 * fields from it, then calls one of the two view setups and loads the sender's avatar with rounded
 * corners. The audio view keeps a single MediaPlayer in a field that is rebuilt on each tap and
 * released by onBackPressed or onDestroy. The toolbar arrow, the OK button and back all go through
 * onBackPressed, which either acknowledges the doctor message or returns the feed uuid as the
 * result.
 */
package com.velvivio.tallavo.view.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.layout.UiHelpers
import com.flyingwing.android.graphics.ImageProcessor
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.TCLRabbitMqClient
import com.velvivio.tallavo.model.storage.StorageInteractor
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class HomeShowFeedMessage : AppCompatActivity() {

    /**
     * Set only from the feeds_object extra; it stays empty for the other sources and is then left
     * out of the result intent.
     */
    private var feedUuid: String = ""
    private var audioUrl: String = ""
    private var contactName: String = ""
    private var avatarUrl: String = ""
    private var messageText: String = ""
    /**
     * Null until the first play tap, and null again once onBackPressed or onDestroy releases it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Assigned only in the doctor_message branch of onCreate; onBackPressed reads it under the
     * same extra check, so it is not read before being set.
     */
    private lateinit var jsonObjMsg : JSONObject

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showAudioPlayView() {
        // Both layouts stay in the hierarchy and are switched by alpha only; showMessageView sets
        // the opposite values.
        val constraintsLayoutPlayAudioView : ConstraintLayout = findViewById(R.id.constraintsLayout_play_audio_view)
        constraintsLayoutPlayAudioView.alpha = 1f

        val constraintsLayoutDisplayMessageView : ConstraintLayout = findViewById(R.id.constraintsLayout_display_message_view)
        constraintsLayoutDisplayMessageView.alpha = 0f

        val btnPlay : ImageView = findViewById(R.id.home_show_feed_message_view_img_play)
        btnPlay.setOnClickListener {
            val imgView : ImageView = findViewById(R.id.home_show_feed_message_view_img_play)
            // The button stays disabled from the tap until playback completes or a setup step
            // throws, so repeated taps cannot start several preparations at once.
            imgView.isEnabled = false;

            /**
             * Raise the music stream to its maximum volume before playing the audio
             */
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0
            )

            // Each tap releases any earlier player and creates a new one in this field.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            // AudioAttributes needs API 21, which is why this method and onCreate carry the
            // LOLLIPOP requirement; the legacy stream type matches the music stream raised above.
            mediaPlayer!!.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build())
            // The catches cover what setDataSource and prepareAsync can throw for a bad URL, a
            // missing permission or a wrong player state; each one only re-enables the button and
            // leaves the label unchanged.
            try {
                mediaPlayer!!.setDataSource(audioUrl)
                // prepareAsync() returns at once; playback starts in the prepared listener.
                mediaPlayer!!.setOnPreparedListener { player ->
                    player.setVolume(1.0f, 1.0f)
                    player.start()

                    val txtViewPlay : TextView = findViewById(R.id.home_show_feed_message_view_txt_view_play)
                    // The label switches to the playing text only after start(); the completion
                    // listener switches it back.
                    txtViewPlay.text = getString(R.string.show_feeds_reminder_view_audio_playing_lable)
                }
                mediaPlayer!!.prepareAsync()
            } catch (_: IOException) {
                imgView.isEnabled = true
            } catch (_: IllegalArgumentException) {
                imgView.isEnabled = true
            } catch (_: SecurityException) {
                imgView.isEnabled = true
            } catch (_: IllegalStateException) {
                imgView.isEnabled = true
            }

            // Attached after prepareAsync(), and it restores the play label and the button once
            // playback ends or fails.
            mediaPlayer!!.setOnCompletionListener {
                val txtViewPlay : TextView = findViewById(R.id.home_show_feed_message_view_txt_view_play)
                txtViewPlay.text = getString(R.string.show_feeds_reminder_view_audio_play_lable)

                val imgView : ImageView = findViewById(R.id.home_show_feed_message_view_img_play)
                imgView.isEnabled = true;
            }
        }
    }

    private fun showMessageView() {
        val constraintsLayoutPlayAudioView : ConstraintLayout = findViewById(R.id.constraintsLayout_play_audio_view)
        constraintsLayoutPlayAudioView.alpha = 0f

        val constraintsLayoutDisplayMessageView : ConstraintLayout = findViewById(R.id.constraintsLayout_display_message_view)
        constraintsLayoutDisplayMessageView.alpha = 1f

        val txtMessage : TextView = findViewById(R.id.home_show_feed_message_view_txt_message)
        // The text is set after the layout is made visible; an empty messageText leaves the view
        // blank.
        txtMessage.text = messageText

        val btnOk : Button = findViewById(R.id.home_show_feed_message_view_btn_ok)
        btnOk.setOnClickListener {
            // Routed through onBackPressed, so OK also releases the player and sets the result or
            // sends the acknowledgement.
            onBackPressed()
        }
    }

    override fun onDestroy() {
        // Covers finishing paths that skip onBackPressed; after onBackPressed has released the
        // player and nulled the field, this does nothing.
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Release the media player before return to previous screen.
        if (mediaPlayer != null) {
            // stop() throws IllegalStateException in some player states, so its failure is
            // ignored and the player is released regardless.
            try {
                mediaPlayer!!.stop()
            } catch (_: Exception) {
            }
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        // If the intent is from RabbitMQ, acknowledge the message delivery
        if (intent.hasExtra("doctor_message")) {
            // The acknowledgement runs on a new thread to keep it off the UI thread; optLong gives
            // 0 when DeliveryTag is missing.
            val thread = Thread {
                TCLRabbitMqClient.ackQueue(jsonObjMsg.optLong("DeliveryTag"))
            }
            thread.start()
        } else {
            val messageIntent = Intent()
            // The result is RESULT_OK for every non-doctor source; only feed items add the
            // feed_uuid extra.
            if (feedUuid.isNotEmpty()) {
                messageIntent.putExtra("feed_uuid", feedUuid)
            }
            setResult(Activity.RESULT_OK, messageIntent)
        }

        finish()
        super.onBackPressed()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_show_feed_message)

        Global.requestOrientation(this)

        // Set the toolbar
        val toolbarView = findViewById<Toolbar>(R.id.home_show_feed_message_view_toolbar)
        toolbarView.setNavigationIcon(R.drawable.common_icon_back)
        // Setting on Click Navigators listener
        toolbarView.setNavigationOnClickListener {
            onBackPressed()
        }

        // Style the status bar
        val sdkInt = Build.VERSION.SDK_INT
        // Clear translucent status flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Add a DrawSystemBar flag to the system bar;
        // you can change the bar color internally
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Set status bar to transparent
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.Transparent))
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; older devices keep the transparent
        // bar with the default icon color.
        if (sdkInt >= Build.VERSION_CODES.M) {
            // Set status bar text and icon to dark color
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Set the vertical scroll for txt message
        val txtMessage : TextView = findViewById(R.id.home_show_feed_message_view_txt_message)
        // Lets the TextView scroll long messages itself, with no surrounding ScrollView.
        txtMessage.movementMethod = ScrollingMovementMethod.getInstance()

        // Get the intent extra
        val dbInstance = StorageInteractor.getInstance()
        // The first matching extra wins, in the order feeds_object, reminder_notification,
        // doctor_message. If none is present, the fields stay empty and neither view is set up,
        // but the name and avatar steps below still run.
        if (intent.hasExtra("feeds_object")) {
            val strJson = intent.getStringExtra("feeds_object")
            val jsonObj = JSONObject(strJson)
            contactName = dbInstance.optFeedSenderName(jsonObj)!!
            audioUrl = dbInstance.optFeedAudioUrl(jsonObj)
            avatarUrl = dbInstance.optFeedSenderAvatarUrl(jsonObj)!!
            feedUuid = dbInstance.optFeedUUID(jsonObj)
            messageText = dbInstance.optFeedMessageText(jsonObj)

            // A message reminder shows the text view and a voice reminder the audio view. Any other
            // type calls neither.
            val intType = dbInstance.optFeedType(jsonObj, Global.PBSFeedsMessageTypeUnknown)
            when (intType) {
                Global.PBSFeedsMessageTypeSendMessageReminder -> {
                    showMessageView()
                }
                Global.PBSFeedsMessageTypeSendVoiceReminder -> {
                    showAudioPlayView()
                }
            }
        } else if (intent.hasExtra("reminder_notification")) {
            val strJson = intent.getStringExtra("reminder_notification")
            val jsonObj = JSONObject(strJson)
            contactName = dbInstance.optFamiliesMemberName(jsonObj)
            audioUrl = dbInstance.optNotificationReminderAudioUrl(jsonObj)
            avatarUrl = dbInstance.optNotificationAvatar(jsonObj)
            messageText = dbInstance.optNotificationReminderTextMessage(jsonObj)
            // Reminder fields can hold the literal text "null", so both "" and "null" count as
            // absent. Text takes priority over audio, and if both are absent neither view is
            // shown.
            if (messageText.isNotEmpty() && messageText != "null") {
                showMessageView()
            } else if (audioUrl.isNotEmpty() && audioUrl != "null") {
                showAudioPlayView()
            }
        } else if (intent.hasExtra("doctor_message")) {
            val strJson = intent.getStringExtra("doctor_message")
            jsonObjMsg = JSONObject(strJson)
            var jsonObjBody: JSONObject? = null
            try {
                val optBody = jsonObjMsg.optString("MsgBody")
                jsonObjBody = JSONObject(optBody)
            } catch (_:JSONException) {
            }
            contactName = jsonObjBody!!.optString("doctor_name")
            // Doctor messages carry no audio. The field gets the same "null" marker the reminder
            // branch treats as absent, and only the message view is shown.
            audioUrl = "null"
            avatarUrl = jsonObjBody.optString("doctor_avatar")
            messageText = jsonObjBody.optString("content")

            showMessageView()
        }

        // Set the contact name
        val txtViewContactName : TextView = findViewById(R.id.home_show_feed_message_view_txt_view_contact_name)
        txtViewContactName.text = contactName

        // Set the avatar
        val imgViewAvatar : ImageView = findViewById(R.id.home_show_feed_message_view_img_view_avatar)
        // Resource id 0 removes any background drawable from the avatar view before the bitmap is
        // set.
        imgViewAvatar.setBackgroundResource(0)
        val imgViewAvatarContext = imgViewAvatar.context
        val imgViewAvatarHeight = imgViewAvatar.layoutParams.height
        // Requests the remote image at the view's layout height; the listener runs when loading
        // finishes.
        ImageProcessor.getImageAsyncRemoteOnly(imgViewAvatarContext, avatarUrl, imgViewAvatarHeight, object : ImageProcessor.OnLoadImageListener {
            override fun onLoadImageComplete(status: Int, imageSrcUri: String?, bitmap: Bitmap?) {
                // A status of -1 or a null bitmap leaves the avatar unset.
                if (status != -1 && bitmap != null) {
                    // Half of the value from UiHelpers.heightDifference is trimmed from the longer
                    // side only. For example, with width 200, height 160 and a returned difference
                    // of 40, heightDiffer is 20, giving xPos 20, newWidth 180, yPos 0 and
                    // newHeight 160; a square bitmap keeps both offsets at 0.
                    val heightDiffer = UiHelpers.heightDifference(bitmap, bitmap.width) shr 1
                    val xPos: Int = if (bitmap.width > bitmap.height) heightDiffer else 0
                    val yPos: Int = if (bitmap.height > bitmap.width) heightDiffer else 0
                    val newWidth = bitmap.width - if (bitmap.width > bitmap.height) heightDiffer else 0
                    val newHeight = bitmap.height - if (bitmap.height > bitmap.width) heightDiffer else 0
                    imgViewAvatar.setImageBitmap(ImageProcessor.drawBitmapRoundRect(bitmap, xPos, yPos, newWidth, newHeight, bitmap.config, Global.getRoundRadius(bitmap.width, bitmap.height)))
                }
            }
        })
    }
}
