/*
 * Collects the profile's email address as one step of a profile setup flow. It reads the profile
 * JSON and an edit type from the launching intent, fills in the field, and sends the result either
 * to the next setup screen or to a profile update request. Button, keyboard and timing logic live
 * in three helper classes, each choosing its action by an index and calling back into this
 * activity's public fields and methods. A floating keyboard toolbar holds the real Skip and Done
 * buttons, and the other buttons and the IME Done action reach them by performClick, so every
 * route shares one handler.
 */
package com.velvivio.tallavo.view.settings.profile

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.profile.nav.EmailSetupResultHandler
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.widget.KeyPreImeEditText
import com.velvivio.tallavo.view.widget.KeyboardHeightProvider
import org.json.JSONObject
import java.util.regex.Pattern

class ProfileEmailSetup : AppCompatActivity(), KeyboardHeightProvider.KeyboardHeightObserver {
    /**
     * Toolbar's y after the first layout with no keyboard, recorded by
     * ProfileEmailSetupLayoutTask; the keyboard height is subtracted from it.
     */
    var initialY: Float = 0F
    /**
     * Created in onCreate, started after the first layout, observed only between onResume and
     * onPause, and closed in onDestroy.
     */
    var keyboardHeightProvider: KeyboardHeightProvider? = null
    var imm: InputMethodManager? = null

    /**
     * Read from the "edit_type" extra. "add" continues to the next setup screen, "edit" saves the
     * email at once, and any other value makes gotoNextPage do nothing.
     */
    var editType: String = ""
    /**
     * profile collects the edits. orgProfile is a separate parse of the same extra and stays
     * unchanged, so Skip can restore the starting email.
     */
    lateinit var profile: JSONObject
    lateinit var orgProfile: JSONObject

    fun goBackToPreviousPage() {
        this.overridePendingTransition(
            R.anim.in_from_translate_left, R.anim.out_to_translate_right
        )
        ActivityCompat.finishAfterTransition(this)
    }

    fun gotoNextPage(view: View?) {
        // In add mode the whole profile, including the new email, goes to the next step as a JSON
        // string, along with the incoming edit type.
        if (editType == "add") {
            val intent = Intent(view?.context, ProfileDoctorSetup::class.java)
            intent.putExtra("edit_type", this.intent.getStringExtra("edit_type"))
            intent.putExtra("profile", profile.toString())
            startActivity(intent)
        } else if (editType == "edit") {
            // A missing or JSON-null email is sent as null. When the original had no email, Skip
            // removes the key, because JSONObject.put with a null value deletes it.
            var email: String? = null
            if (!profile.isNull("email")) {
                email = profile.optString("email")
            }

            // Only the email argument is set and every other profile field is passed as null. The
            // reply goes to a Handler built around EmailSetupResultHandler.
            ConnectEvent.getInstance().updateProfile(
                this,
                StorageInteractor.getInstance().readLoginToken(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                email,
                null,
                null,
                Handler(
                    EmailSetupResultHandler(
                        this
                    )
                )
            )
        }
    }

    fun isEmailValid(email: String): Boolean {
        // CASE_INSENSITIVE lets [A-Z] match lowercase letters too. After the @ there must be one
        // or more labels, each followed by a dot, and then a final label of at least two letters,
        // so a domain ending in a one-letter label or a label with a digit fails. matches()
        // requires the whole string to fit.
        val pattern = Pattern.compile(
            "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE
        )
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This is set after super so the slide-out animation applies to the finish that super
        // starts.
        this.overridePendingTransition(
            R.anim.in_from_translate_left, R.anim.out_to_translate_right
        )
    }

    fun onClickedBtnNext(view: View?) {
        // Forwards to the keyboard toolbar's Done button, so this entry point runs the same
        // validation (handler index 3).
        findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar)
            .findViewById<Button>(R.id.btn_done).performClick()
    }

    fun onClickedBtnSkip(view: View?) {
        // Forwards to the toolbar's Skip button (handler index 2).
        findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar)
            .findViewById<Button>(R.id.btn_skip).performClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_email_setup)
        this.overridePendingTransition(
            R.anim.in_from_translate_right, R.anim.out_to_translate_left
        )

        Global.requestOrientation(this)

        keyboardHeightProvider = KeyboardHeightProvider(this)
        val toolbar = findViewById<View>(R.id.profile_email_setup)
            .findViewById<View>(R.id.kb_toolbar)
        // Both tasks are posted so they run after the hierarchy is attached and first laid out.
        // One records the toolbar's resting y and the other starts the keyboard height provider.
        toolbar.post(ProfileEmailSetupLayoutTask(0, this))
        val layout = findViewById<View>(R.id.profile_email_setup)
        layout.post(ProfileEmailSetupLayoutTask(1, this))

        findViewById<Toolbar>(R.id.profile_email_setup_toolbar).setNavigationOnClickListener(
            ProfileEmailSetupClickHandler(0, this)
        )

        val descriptionText = getString(
            R.string.profile_email_view_description,
            "#" + Integer.toHexString(
                ContextCompat.getColor(this, R.color.ThemeColor)
            ).substring(2)
        ).replace("\n", "<br />")
        // FROM_HTML_MODE_LEGACY exists only from API 24, so older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.profile_email_setup_description).text =
                Html.fromHtml(
                    descriptionText, Html.FROM_HTML_MODE_LEGACY
                )
        } else {
            @Suppress("DEPRECATION") findViewById<TextView>(R.id.profile_email_setup_description).text =
                Html.fromHtml(descriptionText)
        }

        // Both extras are required, and a missing "profile" or "edit_type" throws here.
        profile = JSONObject(this.intent.getStringExtra("profile")!!)
        orgProfile = JSONObject(this.intent.getStringExtra("profile")!!)

        editType = this.intent.getStringExtra("edit_type")!!
        if (editType == "add") {
            this.findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).setText("")
        } else if (editType == "edit") {
            findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).setText(
                if (profile.optString("email") != "null" && !profile.isNull("email")) profile.optString(
                    "email"
                ) else ""
            )
        }

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    // Puts the cursor after any prefilled text when the field gains focus.
                    if (hasFocus) {
                        findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).setSelection(
                            findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).text!!.length
                        )
                    }
                }
            }
        findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).setOnClickListener(
            ProfileEmailSetupClickHandler(
                1,
                this
            )
        )
        findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).setKeyImeChangeListener(
            object : KeyPreImeEditText.KeyImeChange {
                @Suppress("UNUSED_PARAMETER")
                override fun onKeyIme(keyCode: Int, event: KeyEvent?) {
                    // Hides the toolbar whenever the field reports a pre-IME key event.
                    findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar).visibility =
                        View.INVISIBLE
                }
            })
        findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> {
                            findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar)
                                .findViewById<Button>(R.id.btn_done).performClick()
                        }
                    }
                    // Returning false also leaves the action to the default handling.
                    return false
                }
            })

        // Skip and Done hold the actual logic, and every other path reaches them by performClick.
        findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar)
            .findViewById<Button>(R.id.btn_skip).setOnClickListener(
                ProfileEmailSetupClickHandler(2, this)
            )
        findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar)
            .findViewById<Button>(R.id.btn_done).setOnClickListener(
                ProfileEmailSetupClickHandler(3, this)
            )
    }

    override fun onDestroy() {
        super.onDestroy()

        keyboardHeightProvider?.close()
    }

    // Keeps the keyboard toolbar directly above the soft keyboard
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // A height of 0 means the keyboard is closed, so the toolbar goes back to initialY.
        // Otherwise it moves up by the height, for example 1800 - 700 = 1100.
        if (height == 0) {
            val toolbar = findViewById<View>(R.id.profile_email_setup)
                .findViewById<View>(R.id.kb_toolbar)
            toolbar.y = initialY
            toolbar.requestLayout()
            toolbar.bringToFront()
        } else {
            val toolbar = findViewById<View>(R.id.profile_email_setup)
                .findViewById<View>(R.id.kb_toolbar)
            toolbar.y = initialY - height
            toolbar.requestLayout()
            toolbar.bringToFront()
        }
    }

    override fun onPause() {
        super.onPause()

        // Removing the observer while paused stops height callbacks from moving this activity's
        // views.
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    override fun onResume() {
        super.onResume()

        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        // The toolbar is hidden on every resume and reappears only when the field's click handler
        // shows the keyboard.
        findViewById<View>(R.id.profile_email_setup).findViewById<View>(R.id.kb_toolbar).visibility =
            View.INVISIBLE
        // Focus is requested once the field is ready. The click 500 ms later runs handler index 1,
        // which opens the keyboard and shows the toolbar.
        findViewById<KeyPreImeEditText>(R.id.profile_email_setup_edt_email).post(
            ProfileEmailSetupDelayedTask(
                0,
                this
            )
        )
        Handler(Looper.getMainLooper()).postDelayed(
            ProfileEmailSetupDelayedTask(
                1, this
            ), 500
        )
    }
}
