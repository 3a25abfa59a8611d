/*
 * Lets the user pick a birthday on a wheel date picker and stores it in a JSON profile as seconds
 * since the epoch. onCreate parses the intent's "profile" string into two objects, sets the
 * starting date, builds the picker and wires it to the Next and Skip buttons. Both buttons update
 * the birthday and then call submitProfile, which either moves on to the next step ("add") or
 * sends the change to the server ("edit"). onResume opens the picker automatically, so pvTime must
 * already be built in onCreate.
 */
package com.velvivio.tallavo.view.settings.profile

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.profile.nav.BirthdaySetupResultHandler
import app.profile.nav.BirthdayToWeightNavigator
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ProfileBirthdaySetup : AppCompatActivity() {

    /**
     * Only "add" and "edit" lead to any action in submitProfile; any other value makes it do
     * nothing.
     */
    var editType: String = ""
    lateinit var profile: JSONObject
    /**
     * Untouched copy of the incoming profile, used by Skip to restore the original birthday.
     */
    lateinit var orgProfile: JSONObject

    lateinit var pvTime: TimePickerView

    /**
     * For "add", the next screen is posted 300 ms later on the main looper. For "edit", only the
     * birthday is sent, along with the login token, and BirthdaySetupResultHandler handles the
     * reply.
     */
    fun submitProfile() {
        if(editType == "add") {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(BirthdayToWeightNavigator(this), 300)
        } else if(editType == "edit") {
            // isNull is checked first because optLong returns 0 for a missing or null key, which
            // would send a real date instead of null.
            var birthday: Long? = if(profile.isNull("birthday")) null else profile.optLong("birthday")
            ConnectEvent.getInstance().updateProfile(this,
                    StorageInteractor.getInstance().readLoginToken(), null, null, birthday?.toString(), null, null,
                    null, null, null, null, null, null, Handler(BirthdaySetupResultHandler(this)))
        }

    }

    fun goBackToPreviousPage() {
        // Plays the slide-back animation, the reverse of the one set in onCreate.
        overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
        ActivityCompat.finishAfterTransition(this)
    }

    override fun onBackPressed() {
        // The animation is set after super so that it applies to the finishing activity.
        super.onBackPressed()
        overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    fun onClickedBtnNext(v: View?) {
        val dateTemplate = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
        // Reads the field in the same MM/dd/yyyy pattern and default locale that every writer of
        // that field uses.
        val birthdayDate = try {
            dateTemplate.parse(findViewById<EditText>(R.id.profile_birthday_setup_edt_birthday).text.toString())
        } catch (e: ParseException) {
            null
        }
        var birthdayTimestamp: Long = birthdayDate!!.time

        // Converts milliseconds to seconds, matching the "* 1000" in onCreate; 31,536,000,000 ms
        // becomes 31,536,000.
        birthdayTimestamp /= 1000

        profile.put("birthday", birthdayTimestamp)

        submitProfile()
    }

    fun onClickedBtnSkip(v: View?) {
        // Throws away any date picked on the wheel and restores the original value, or JSON null
        // if there was none.
        if(orgProfile.isNull("birthday")) profile.put("birthday", null) else profile.put("birthday", orgProfile.optLong("birthday"))

        submitProfile()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_birthday_setup)

        overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)

        Global.requestOrientation(this)


        findViewById<Toolbar>(R.id.profile_birthday_setup_toolbar).setNavigationOnClickListener { onBackPressed() }

        // toHexString gives ARGB hex such as "ff1e88e5", and substring(2) drops the alpha to give
        // "#1e88e5". Newlines become <br /> because HTML ignores raw line breaks.
        val text = getString(R.string.profile_birthday_view_description, "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2)).replace("\n", "<br />")
        // The two-argument fromHtml exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.profile_birthday_setup_description).text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.profile_birthday_setup_description).text = Html.fromHtml(text)
        }


        // Parsed twice so that changes to profile never reach orgProfile.
        profile = JSONObject(intent.getStringExtra("profile"))
        orgProfile = JSONObject(intent.getStringExtra("profile"))
        editType = intent.getStringExtra("edit_type")!!


        val calendar = Calendar.getInstance()
        val birthday: String? = if(profile.isNull("birthday")) null else profile.optLong("birthday").toString()
        if(editType == "add" || birthday == null) {
            // This is 1 January 1971. It is the starting date for new
            // profiles or when no birthday is stored.
            calendar.set(1971, Calendar.JANUARY, 1)
        } else {
            // The stored seconds are turned back into milliseconds for Calendar.
            calendar.timeInMillis = profile.optLong("birthday") * 1000
        }

        findViewById<EditText>(R.id.profile_birthday_setup_edt_birthday).setText(SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(calendar.time))

        // Pressing Done writes the date and clicks Next, so confirming the picker submits at once.
        val pvTimeBuilder = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            findViewById<EditText>(R.id.profile_birthday_setup_edt_birthday).setText(SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(date))
            findViewById<Button>(R.id.profile_birthday_setup_btn_next).performClick()
        })

        // Updates the field live while the wheels scroll.
        pvTimeBuilder.setTimeSelectChangeListener(OnTimeSelectChangeListener {
            findViewById<EditText>(R.id.profile_birthday_setup_edt_birthday).setText(SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(it))
        })

        // The cancel button is labeled skip and runs the Skip button's action.
        pvTimeBuilder.addOnCancelClickListener {
            findViewById<Button>(R.id.profile_birthday_setup_btn_skip).performClick()
        }

        pvTimeBuilder.setSubmitText(getString(R.string.common_done))
        pvTimeBuilder.setCancelText(getString(R.string.common_skip))

        pvTimeBuilder.setSubmitColor(getColor(R.color.ThemeColorDark))
        pvTimeBuilder.setCancelColor(getColor(R.color.ThemeColorDark))
        pvTimeBuilder.setOutSideColor(getColor(R.color.app_color_transparent))

        pvTimeBuilder.setLabel(getString(R.string.profile_birthday_pickerview_year), getString(R.string.profile_birthday_pickerview_month), getString(R.string.profile_birthday_pickerview_day), "", "","")
        pvTimeBuilder.isCenterLabel(true)

        // Attaches the picker to the activity's content view.
        pvTimeBuilder.setDecorView(window.decorView.findViewById<ViewGroup>(android.R.id.content))

        // Starts the picker on the same date that is shown in the field.
        pvTimeBuilder.setDate(calendar)
        pvTime = pvTimeBuilder.build()

        findViewById<EditText>(R.id.profile_birthday_setup_edt_birthday).setOnClickListener {
            if(!pvTime.isShowing) pvTime.show()
        }
    }

    override fun onResume() {
        super.onResume()
        val handler = Handler(Looper.getMainLooper())
        // Reopens the picker 500 ms after each resume unless it is already showing.
        handler.postDelayed({ if(!pvTime.isShowing) pvTime.show() }, 500)
    }
}
