/*
 * Shows one family member's notification in one of three stacked layouts: wrong pill, low
 * inventory or dose status. The "displaytype" extra picks the layout, and the screen lets the user
 * call, message or record audio for that member. onCreate fills the chosen layout from intent
 * extras, sets the background and status bar color, and wires every button. On the record button,
 * the touch listener prepares the view, the long click starts AudioRecordStarter and MessagePoller
 * on their own threads, and release starts AudioRecordStopper, whose messages reach
 * AudioUploadHandler on the main thread. MessageHandler turns the recorder's peak amplitude into a
 * VoiceLineView level, and a key built from the extras is added to Global's shared notification
 * list in onStart and removed in onBackPressed.
 */
package com.velvivio.tallavo.view.family

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat

import app.family.dose.AudioRecordStarter
import app.family.dose.AudioRecordStopper
import app.family.dose.AudioUploadHandler
import app.family.dose.DoseStatusFadeIn
import app.family.dose.DoseStatusFadeTask
import app.family.dose.MessagePoller

import com.carlos.voiceline.mylibrary.VoiceLineView
import com.flyingwing.android.graphics.ImageProcessor
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.fragment.FragHome
import com.velvivio.tallavo.view.history.HistoryCalendar
import com.velvivio.tallavo.view.schedule.ScheduleInfo

import kotlin.math.abs
import kotlin.math.log10

import org.json.JSONObject

class FamilyDoseStatus : AppCompatActivity() {

    /**
     * Set by whichever onCreate branch runs and applied to the root layout after the branches; it
     * stays 0 when no branch assigns it.
     */
    private var backgroundRes: Int = 0
    private var statusBarColor: Int = 0
    /**
     * Built in onCreate from the display type and name, plus the schedule time for the dose view.
     * onStart adds it to Global's list and onBackPressed removes it, so all three must build the
     * same string.
     */
    private var notificationKey :String = ""



    /**
     * Never assigned in this class. A value above 0 is what lets MessageHandler draw levels and
     * lets button release stop recording, and 0 is required before the touch-down setup runs.
     */
    var recordState = 0
    var path = ""
    /**
     * MessageHandler checks this for null before reading the amplitude, so a message that arrives
     * with no recorder does nothing.
     */
    var mediaRecorder: MediaRecorder? = null
    /**
     * Assigned only in the touch-down setup on the record button, just before audioReady becomes
     * true.
     */
    private var voiceLineView: VoiceLineView? = null
    var fadeEnabled = true
    /**
     * Left empty unless the intent carries "feed_uuid"; an empty value means onBackPressed returns
     * no uuid.
     */
    var feedUuid = ""

    /**
     * Set true by the long click and cleared on release, so release only stops a recording that a
     * long click actually started.
     */
    var isRecording = false

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * constructor binds it to the main looper and handleMessage may touch views.
     */
    internal val messageHandler = MessageHandler(this)

    /**
     * Ignores message contents: every message simply samples the recorder once and pushes the
     * result to the voice line.
     */
    @SuppressLint("HandlerLeak")
    internal class MessageHandler (private val doseStatus: FamilyDoseStatus) : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Returns before any other check so that messages arriving with no recorder are
            // ignored.
            if (doseStatus.mediaRecorder == null) {
                return
            }
            if (doseStatus.recordState > 0) {
                // 直接获取录音振幅
                val ratio = doseStatus.mediaRecorder!!.maxAmplitude.toDouble() / 100
                // Worked example: maxAmplitude 10000 gives ratio 100 and db 20·log10(100) = 40,
                // while maxAmplitude 50 gives ratio 0.5 and keeps db at 0, so quiet input never
                // turns negative.
                var db = 0.0
                if (ratio > 1)
                    db = 20 * log10(ratio)
                // Relies on voiceLineView having been assigned by the touch-down setup before
                // recordState rises above 0.
                doseStatus.voiceLineView!!.setVolume(db.toInt())
            }
        }


    }

    /**
     * Set once the touch-down setup has run and cleared only when a started recording is released,
     * so repeated presses skip the setup while it stays true.
     */
    private var audioReady = false

    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private val permissionRequestCode = 1


    var fadeOutDuration = 1000.toLong()

    var fadeInDuration = 2000.toLong()

    /**
     * Reached by the back key and by the dismiss button. It first drops this screen's key from the
     * shared list, then handles the result for the two display types that report back.
     */
    override fun onBackPressed() {
        Global.removeStringFromFamilyNotificationList(notificationKey)
        if ((intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyWrongPill) or (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyLowInventory)) {
            val result = Intent()
            // The caller receives the uuid only when the intent supplied one; otherwise RESULT_OK
            // comes back with an empty intent.
            if (feedUuid.isNotEmpty()) {
                result.putExtra("feed_uuid", feedUuid)
            }
            setResult(RESULT_OK, result)
            this.finish()
        }
        super.onBackPressed()
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_family_dose_status)

        Global.requestOrientation(this)

        val res = resources

        val storageInteractor = StorageInteractor.getInstance()
        // The four layouts overlap in one parent, and alpha alone decides which is visible; each
        // branch sets all four so that exactly one shows.
        if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyWrongPill) {
            findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view).setAlpha(1f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view).setAlpha(0f)

            if (intent.hasExtra("feed_uuid")) {
                // feedUuid is read only for the wrong-pill and low-inventory types, the same two
                // that onBackPressed returns it for.
                feedUuid = intent.getStringExtra("feed_uuid")
            }
            // Key is displaytype then name; a missing name is concatenated as "null", so a type of
            // 7 with no name gives "7null".
            var key = intent.getIntExtra("displaytype", 0).toString()
            key = key + intent.getStringExtra("name")
            notificationKey = key
            findViewById<TextView>(R.id.wrong_pill_view_txt_wrong_pill_description).text =
                    getString(R.string.family_dose_status_view_wrongpillbox_description_label, intent.getStringExtra("name"))



            // Wrong-pill uses the yellow background and alarm color but never calls
            // showActionIcons, so the icons keep whatever alpha the layout gives them.
            backgroundRes = R.drawable.home_background_yellow
            statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)
        } else if (intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyLowInventory) {
            findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view).setAlpha(1f)

            if (intent.hasExtra("feed_uuid")) {
                feedUuid = intent.getStringExtra("feed_uuid")
            }

            var key = intent.getIntExtra("displaytype", 0).toString()
            key = key + intent.getStringExtra("name")
            notificationKey = key

            // The placeholder background is cleared before loading, and ImageLoadCallback restores
            // a shadow background only when the image arrives.
            val avatarUrl = intent.getStringExtra("avatar_url")
            findViewById<ImageView>(R.id.img_low_inventory_contact_avatar).setBackgroundResource(0)
            // Loaded asynchronously at the view's layout height; the result lands in
            // ImageLoadCallback, which picks the low-inventory avatar view from its kind.
            ImageProcessor.getImageAsyncRemoteOnly(findViewById<ImageView>(R.id.img_low_inventory_contact_avatar).context,
                    avatarUrl,
                    findViewById<ImageView>(R.id.img_low_inventory_contact_avatar).layoutParams.height,
                    ImageLoadCallback(ImageLoadCallback.LOW_INVENTORY_VIEW, this))

            findViewById<TextView>(R.id.low_inventory_view_txt_contact_name).text = intent.getStringExtra("name")
            // Parses the schedule_pill_obj extra as JSON; a missing or malformed string throws
            // here and the screen fails to open.
            val schedulePillObj = JSONObject(intent.getStringExtra("schedule_pill_obj"))
            // Uses the product name when it is non-empty and falls back to optName otherwise.
            var productName =
                    if (storageInteractor.optProductName(schedulePillObj).isNotEmpty())
                        storageInteractor.optProductName(schedulePillObj)
                    else
                        storageInteractor.optName(schedulePillObj)
            findViewById<TextView>(R.id.low_inventory_view_txt).text =
                    res.getString(R.string.home_feeds_view_family_low_inventory_text, productName)

            backgroundRes = R.drawable.home_background_blue
            statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorBlueDark)
            showActionIcons()
        } else {
            // Any display type other than the two above lands here and shows the dose-status
            // layout.
            findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view).setAlpha(1f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view).setAlpha(0f)
            findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view).setAlpha(0f)



            var key = intent.getIntExtra("displaytype", 0).toString()
            // Adds schedule_time so that two notices for the same member at different times get
            // distinct keys, for example "name" "Ann" with "1700000000" gives type +
            // "Ann1700000000".
            key = key + intent.getStringExtra("name") + intent.getStringExtra("schedule_time")
            notificationKey = key

            val avatarUrl = intent.getStringExtra("avatar_url")
            findViewById<ImageView>(R.id.img_contact_avatar).setBackgroundResource(0)
            ImageProcessor.getImageAsyncRemoteOnly(findViewById<ImageView>(R.id.img_contact_avatar).context,
                    avatarUrl,
                    findViewById<ImageView>(R.id.img_contact_avatar).layoutParams.height,
                    ImageLoadCallback(ImageLoadCallback.DOSE_STATUS_VIEW, this))

            findViewById<TextView>(R.id.dose_status_view_txt_contact_name).text = intent.getStringExtra("name")
            // schedule_time is required here. It is in seconds and is multiplied by 1000 to get
            // milliseconds, so "1700000000" becomes 1700000000000; element 0 of the result is
            // shown as the time and element 1 as the date.
            val timeStamp = intent.getStringExtra("schedule_time")!!
            val timeAndDate = Global.getScheduleTimeAndDateForDisplay(this, timeStamp.toLong() * 1000, 0)
            findViewById<TextView>(R.id.dose_status_view_txt_schedule_time).text = timeAndDate[0]
            findViewById<TextView>(R.id.dose_status_view_txt_schedule_date).text = timeAndDate[1]

            findViewById<TextView>(R.id.dose_status_view_txt_dose_adherence).text =
                    res.getString(R.string.home_adherence, intent.getStringExtra("percentage"))

            findViewById<TextView>(R.id.dose_status_view_txt_dose_adherence).background =
                    ContextCompat.getDrawable(this, R.drawable.white_round_corner)

            findViewById<TextView>(R.id.dose_status_view_txt_dose_adherence).gravity = Gravity.CENTER
            // Tapping the adherence label opens HistoryCalendar, but only while the label stays
            // enabled by the can_access check below.
            findViewById<TextView>(R.id.dose_status_view_txt_dose_adherence).setOnClickListener(ActionClickListener(ActionClickListener.HISTORY_CALENDAR, this))

            // Without access, the pills-info icon is hidden but keeps its layout space, and the
            // adherence label is disabled so its calendar click never fires.
            if (!intent.getBooleanExtra("can_access", false)) {
                findViewById<ImageView>(R.id.img_pills_info).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.dose_status_view_txt_dose_adherence).isEnabled = false
            } else {
                findViewById<ImageView>(R.id.img_pills_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.dose_status_view_txt_dose_adherence).isEnabled = true
            }


            // Reads the schedule from the activity's intent, not the new one, because the local
            // intent declared below shadows it only after this point.
            findViewById<ImageView>(R.id.img_pills_info).setOnClickListener {
                // Without a schedule (the member has none left) there is nothing to show.
                val scheduleObj = this.intent.getStringExtra("schedule_obj") ?: return@setOnClickListener
                val intent = Intent(this, ScheduleInfo::class.java)
                intent.putExtra(res.getString(R.string.sender), FragHome::class.java.getName())
                intent.putExtra("pills_info_for_family", true)
                intent.putExtra("schedule_obj", scheduleObj)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }

            // 1 missed, 2 dose due, 3 taken, 4 next dose, 5 skipped
            val doseStatus = intent.getIntExtra("dose_status", 0)
            // Missed and dose due show the action icons; taken, next and skipped hide them. A
            // value matching none of the five constants leaves the status text, backgroundRes and
            // statusBarColor untouched, so both colors stay 0.
            when (doseStatus) {
                Global.FAMILY_STATUS_MISSED -> {
                    findViewById<TextView>(R.id.dose_status_view_txt_dose_status).text =
                            res.getString(R.string.family_list_label_missed)

                    backgroundRes = R.drawable.home_background_red
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorExpiredDark)
                    showActionIcons()
                }
                Global.FAMILY_STATUS_DOSE_DUE -> {
                    findViewById<TextView>(R.id.dose_status_view_txt_dose_status).text =
                            res.getString(R.string.family_list_label_dose_due)
                    backgroundRes = R.drawable.home_background_yellow
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)
                    showActionIcons()
                }
                Global.FAMILY_STATUS_TAKEN -> {
                    findViewById<TextView>(R.id.dose_status_view_txt_dose_status).text =
                            res.getString(R.string.family_list_label_taken)
                    backgroundRes = R.drawable.home_background_green
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorDark)
                    hideActionIcons()
                }
                Global.FAMILY_STATUS_NEXT -> {
                    findViewById<TextView>(R.id.dose_status_view_txt_dose_status).text =
                            res.getString(R.string.family_list_label_next_dose)
                    backgroundRes = R.drawable.home_background_green
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorDark)
                    hideActionIcons()
                }
                Global.FAMILY_STATUS_SKIP -> {
                    findViewById<TextView>(R.id.dose_status_view_txt_dose_status).text =
                            res.getString(R.string.family_list_label_skipped)
                    backgroundRes = R.drawable.home_background_yellow
                    statusBarColor = ContextCompat.getColor(this, R.color.ThemeColorAlarmDark)
                    hideActionIcons()
                }
            }
        }

        // Runs after every branch, so backgroundRes and statusBarColor must be decided above.
        findViewById<ConstraintLayout>(R.id.layout_family_dose_status).setBackgroundResource(backgroundRes)
        // Android only paints window.statusBarColor when translucent status is off and the window
        // draws system bar backgrounds, hence both flag changes first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = statusBarColor

        findViewById<ImageView>(R.id.dose_status_view_img_message).setOnClickListener(ActionClickListener(ActionClickListener.SEND_MESSAGE, this))

        findViewById<ImageView>(R.id.dose_status_view_img_record_audio).isClickable = true
        // The long click starts recording. It fires only while the touch listener below returns
        // false, leaving the touch sequence to the view's own handling.
        findViewById<ImageView>(R.id.dose_status_view_img_record_audio).setOnLongClickListener {

            isRecording = true

            // Recording is started off the main thread; the activity is passed so the runnable can
            // reach its recorder fields.
            var myThread = Thread(AudioRecordStarter(this))
            myThread.start()

            // Runs alongside the recorder thread; MessageHandler is the only consumer of its
            // messages shown here.
            var messagePoller = Thread(MessagePoller(this))
            messagePoller.start()
            val chronometerTime = findViewById<Chronometer>(com.velvivio.tallavo.R.id.dose_status_view_textViewTime)
            // Resetting the base to now makes the chronometer count from 00:00 for each recording.
            chronometerTime.base = SystemClock.elapsedRealtime()
            chronometerTime.start()

            // Returning true consumes the long click, so no ordinary click follows it.
            true
        }

        // Touch-down prepares permission and the fade view, touch-up stops a running recording,
        // and the long click between them starts it.
        findViewById<ImageView>(R.id.dose_status_view_img_record_audio).setOnTouchListener { v: View, event: MotionEvent ->

            if (event.action == MotionEvent.ACTION_DOWN){
                // Skipped while a recording runs or after setup has already happened, so holding
                // or re-pressing does not redo the fade.
                if (!isRecording && !audioReady){
                    // Without RECORD_AUDIO, this press only requests it; nothing is prepared, and
                    // the user must press again after granting.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                        // Permission is not granted
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.RECORD_AUDIO)
                        ) {
                            // When Android asks for a rationale, the toast explains the need and
                            // the request is still made at once.
                            val myToast = Toast.makeText(this, res.getString(R.string.family_need_record_audio_permission), Toast.LENGTH_LONG)
                            myToast.show()
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    permissionRequestCode)
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    permissionRequestCode)
                        }
                    } else {
                        // Permission has already been granted
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ){
                            // Setup only happens while no recording is active.
                            if (this.recordState == 0){
                                val handler = Handler(Looper.getMainLooper())
                                // A zero delay still queues the fade behind the current touch
                                // event on the main looper rather than running it inline.
                                handler.postDelayed(DoseStatusFadeTask(this), 0)

                                voiceLineView = findViewById(R.id.voicLine)
                                // From here on, touch-down skips setup until a started recording
                                // is released.
                                audioReady = true
                            }
                        }
                    }
                }
            }

            if (event.action == MotionEvent.ACTION_UP){

                // Releasing before the long click fired leaves isRecording false, so nothing is
                // stopped and audioReady stays true.
                if (this.recordState > 0 && isRecording){

                    findViewById<Chronometer>(R.id.dose_status_view_textViewTime).stop()

                    val chronometerTime = findViewById<Chronometer>(com.velvivio.tallavo.R.id.dose_status_view_textViewTime)
                    // The chronometer is stopped first, so this text stays at "00:00" until the
                    // next recording.
                    chronometerTime.text = "00:00"
                    val handler = Handler(Looper.getMainLooper())
                    // The fade is queued on the main looper before the stopper thread starts.
                    handler.postDelayed(DoseStatusFadeIn(this), 0)

                    // Handler(callback) uses the current (main) looper, so whatever
                    // AudioRecordStopper sends to uploadHandler is handled on the main thread.
                    val uploadHandler = Handler(AudioUploadHandler(this))
                    // The stopper gets uploadHandler so its results come back to the main thread
                    // through AudioUploadHandler.
                    var myThread = Thread(AudioRecordStopper(this, uploadHandler))
                    myThread.start()

                    // Both flags are reset together so the next press runs the touch-down setup
                    // again.
                    isRecording = false
                    audioReady = false
                }

            }

            // Returning false lets the view keep processing the touch, which is what allows the
            // long-click listener above to fire.
            false
        }

        // Call and message buttons stay clickable at any alpha; only their visibility is changed
        // by hideActionIcons.
        findViewById<ImageView>(R.id.dose_status_view_img_phone_call).setOnClickListener(ActionClickListener(ActionClickListener.CALL, this))

        // Dismiss goes through onBackPressed so the key removal and result handling stay in one
        // place.
        findViewById<TextView>(R.id.dose_status_view_txt_btn_dismiss).setOnClickListener(ActionClickListener(ActionClickListener.DISMISS, this))


    }

    /**
     * Runs the audio-view fade-out of DoseStatusFadeIn on the UI thread (the recorder is stopped on
     * a worker thread).
     */
    fun fadeOutForStopRecorder() {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts to it, so
        // this is callable from the stopper thread.
        runOnUiThread(DoseStatusFadeIn(this))
    }

    /**
     * Sets the alpha of the three action icons together; hideActionIcons below does the reverse.
     */
    private fun showActionIcons() {
        findViewById<ImageView>(R.id.dose_status_view_img_phone_call).setAlpha(1f)
        findViewById<ImageView>(R.id.dose_status_view_img_message).setAlpha(1f)
        findViewById<ImageView>(R.id.dose_status_view_img_record_audio).setAlpha(1f)
    }

    private fun hideActionIcons() {
        findViewById<ImageView>(R.id.dose_status_view_img_phone_call).setAlpha(0f)
        findViewById<ImageView>(R.id.dose_status_view_img_message).setAlpha(0f)
        findViewById<ImageView>(R.id.dose_status_view_img_record_audio).setAlpha(0f)
    }

    /**
     * kind selects which avatar view receives the image: LOW_INVENTORY_VIEW or DOSE_STATUS_VIEW.
     */
    internal class ImageLoadCallback(private val kind: Int, private val doseStatus: FamilyDoseStatus) : ImageProcessor.OnLoadImageListener {

        override fun onLoadImageComplete(result: Int, path: String?, bm: Bitmap?) {
            when (kind) {
                // A result of -1 or a null bitmap leaves the avatar blank, since onCreate already
                // cleared its background.
                DOSE_STATUS_VIEW -> if (result != -1 && bm != null) {
                    var gap = 0
                    // Half the side difference, for example a 200x100 image gives gap 50.
                    gap = abs(bm.width - bm.height) shr 1
                    // For 200x100 the bounds passed are 50, 0, 150, 100, the middle 100x100 square
                    // of the wider side, then rounded with Global's radius.
                    val newBm = ImageProcessor.drawBitmapRoundRect(bm, if (bm.width > bm.height) gap else 0, if (bm.height > bm.width) gap else 0, bm.width - if (bm.width > bm.height) gap else 0, bm.height - if (bm.height > bm.width) gap else 0, bm.config, Global.getRoundRadius(bm.width, bm.height))
                    doseStatus.findViewById<ImageView>(R.id.img_contact_avatar).setImageBitmap(newBm)
                    doseStatus.findViewById<ImageView>(R.id.img_contact_avatar).background = ContextCompat.getDrawable(doseStatus.findViewById<ImageView>(R.id.img_contact_avatar).context, R.drawable.circle_shadow_for_avatar)
                }
                LOW_INVENTORY_VIEW -> if (result != -1 && bm != null) {
                    var gap = 0
                    gap = abs(bm.width - bm.height) shr 1
                    val newBm = ImageProcessor.drawBitmapRoundRect(bm, if (bm.width > bm.height) gap else 0, if (bm.height > bm.width) gap else 0, bm.width - if (bm.width > bm.height) gap else 0, bm.height - if (bm.height > bm.width) gap else 0, bm.config, Global.getRoundRadius(bm.width, bm.height))
                    doseStatus.findViewById<ImageView>(R.id.img_low_inventory_contact_avatar).setImageBitmap(newBm)
                    doseStatus.findViewById<ImageView>(R.id.img_low_inventory_contact_avatar).background = ContextCompat.getDrawable(doseStatus.findViewById<ImageView>(R.id.img_low_inventory_contact_avatar).context, R.drawable.circle_shadow_for_avatar)
                }
                else -> throw NullPointerException()
            }
        }

        companion object {
            /**
             * Values only distinguish the two avatar targets inside onLoadImageComplete.
             */
            const val LOW_INVENTORY_VIEW = 0
            const val DOSE_STATUS_VIEW = 1
        }

    }

    /**
     * One listener class for all four buttons, with kind choosing the action.
     */
    internal class ActionClickListener(private val kind: Int, private val doseStatus: FamilyDoseStatus) : View.OnClickListener {

        override fun onClick(view: View) {
            when (kind) {
                HISTORY_CALENDAR -> {
                    val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(doseStatus).toBundle()
                    // All of this screen's extras are copied to HistoryCalendar; extras!! throws
                    // if the intent had none.
                    val intentHis = Intent(doseStatus, HistoryCalendar::class.java)

                    // Pass data to next activity
                    intentHis.putExtras(doseStatus.intent.extras!!)
                    doseStatus.startActivity(intentHis, bundle)
                }
                SEND_MESSAGE -> {
                    // Both branches pass the same extras except that the dose view also forwards
                    // "dose_status".
                    if (doseStatus.intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyWrongPill || doseStatus.intent.getIntExtra("displaytype", 0) == Global.PBXDisplayTypeForFamilyLowInventory) {
                        val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(doseStatus).toBundle()
                        val intentSend = Intent(doseStatus, FamilySendMessage::class.java)
                        // Pass data to the next activity
                        intentSend.putExtra("name", doseStatus.intent.getStringExtra("name"))
                        intentSend.putExtra("phone", doseStatus.intent.getStringExtra("phone"))
                        intentSend.putExtra("family_member_id", doseStatus.intent.getStringExtra("family_member_id"))
                        intentSend.putExtra("avatar_url", doseStatus.intent.getStringExtra("avatar_url"))
                        intentSend.putExtra("displaytype", doseStatus.intent.getIntExtra("displaytype", 0))
                        doseStatus.startActivity(intentSend, bundle)
                    } else {
                        val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(doseStatus).toBundle()
                        val intentSend = Intent(doseStatus, FamilySendMessage::class.java)
                        // Pass data to the next activity
                        intentSend.putExtra("name", doseStatus.intent.getStringExtra("name"))
                        intentSend.putExtra("phone", doseStatus.intent.getStringExtra("phone"))
                        intentSend.putExtra("dose_status", doseStatus.intent.getIntExtra("dose_status", 0))
                        intentSend.putExtra("family_member_id", doseStatus.intent.getStringExtra("family_member_id"))
                        intentSend.putExtra("avatar_url", doseStatus.intent.getStringExtra("avatar_url"))
                        intentSend.putExtra("displaytype", doseStatus.intent.getIntExtra("displaytype", 0))
                        doseStatus.startActivity(intentSend, bundle)
                    }
                }
                CALL -> {
                    // A missing phone extra becomes the URI "tel:null".
                    var numberPhone = doseStatus.intent.getStringExtra("phone")
                    var phoneCall = Uri.parse("tel:" + numberPhone)
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call.
                    var intentCall = Intent(Intent.ACTION_DIAL, phoneCall)
                    doseStatus.startActivity(intentCall)
                }
                // Same path as the back key, so the key removal and result handling run on dismiss
                // too.
                DISMISS -> doseStatus.onBackPressed()
                else -> throw NullPointerException()
            }
        }

        companion object {
            /**
             * Values only distinguish the four button actions inside onClick.
             */
            const val HISTORY_CALENDAR = 0
            const val SEND_MESSAGE = 1
            const val CALL = 2
            const val DISMISS = 3
        }

    }


    /**
     * Only a denial reacts, with a toast; a grant starts nothing, so recording setup waits for the
     * next press of the button.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode)
            // An empty result array, which Android may deliver when the request is interrupted, is
            // treated as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                val res = resources
                val myToast = Toast.makeText(this, res.getString(R.string.family_need_record_audio_permission), Toast.LENGTH_LONG)
                myToast.show()
                return
            }
    }



    /**
     * onCreate has already built notificationKey by now, so the key added here matches the one
     * onBackPressed removes.
     */
    override fun onStart() {
        super.onStart()

        // Creates the shared list on first use so the clone below has something to copy.
        if (Global.familyContactNameAndTimeStampList == null){
            Global.familyContactNameAndTimeStampList = ArrayList()
        }
        // Adds the key only when Global does not already report it as displayed, which avoids
        // duplicate entries.
        if (!Global.isFamilyNotificationDisplayed(notificationKey)){
            // Works on a copy and then assigns a second copy, replacing Global's list reference
            // instead of mutating the list other holders may have.
            var myList = Global.familyContactNameAndTimeStampList.clone() as ArrayList<String>
            myList.add(notificationKey)
            Global.familyContactNameAndTimeStampList = myList.clone() as ArrayList<String>
        }

    }
}
