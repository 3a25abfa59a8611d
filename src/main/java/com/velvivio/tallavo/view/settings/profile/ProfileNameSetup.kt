/*
 * Lets the user enter or change a profile name, prefilled from the launching intent's "name"
 * extra, and saves it through ConnectEvent.updateProfile with the stored login token. A keyboard
 * toolbar with Skip and Done floats above the soft keyboard. KeyboardHeightProvider reports
 * heights to onKeyboardHeightChanged, which shifts the toolbar from the resting Y captured after
 * layout. The IME Done action and onClickedBtnNext both go through the Done button's click
 * listener, so the check and the save happen in one place. On resume the field is focused and then
 * clicked after a delay to raise the keyboard; a successful save, or Skip, finishes with
 * RESULT_OK.
 */
package com.velvivio.tallavo.view.settings.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.widget.KeyPreImeEditText
import com.velvivio.tallavo.view.widget.KeyboardHeightProvider

class ProfileNameSetup : AppCompatActivity(), KeyboardHeightProvider.KeyboardHeightObserver {

    /**
     * Created in onCreate, started once the root view has been laid out, and closed in onDestroy;
     * its observer is attached only between onResume and onPause.
     */
    private var keyboardHeightProvider: KeyboardHeightProvider? = null
    /**
     * Toolbar Y before any keyboard offset; it stays 0 until the read posted in onCreate runs.
     */
    private var initialY: Float = 0f
    private var inputMethodManager: InputMethodManager? = null
    var name: String = ""

    override fun onBackPressed() {
        super.onBackPressed()

        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    private fun goBackToPreviousPage() {
        // Both a successful save and Skip return RESULT_OK with an empty Intent, so the result
        // carries no data and is the same on both paths.
        setResult(Activity.RESULT_OK, Intent())

        // The slide-out animation is set before finishing so it replaces the default exit
        // transition.
        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
        ActivityCompat.finishAfterTransition(this)
    }

    /**
     * Delegates to the Done button so the same empty-name check and save run as from the keyboard
     * toolbar.
     */
    fun onClickedBtnNext(v: View?) {
        val kb_toolbar = findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar)

        val btn_done = kb_toolbar.findViewById<Button>(R.id.btn_done)
        btn_done.performClick()
    }

    fun onClickedBtnSkip(v: View?) {
        // Same result and transition as goBackToPreviousPage.
        setResult(Activity.RESULT_OK, Intent())

        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
        ActivityCompat.finishAfterTransition(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_name_setup)
        this.overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)

        Global.requestOrientation(this)
        keyboardHeightProvider = KeyboardHeightProvider(this)
        val kb_toolbar = findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar)

        // Remember the toolbar's resting position so it can be moved back when the keyboard closes
        kb_toolbar.post {
            // The read runs inside post so Y reflects the laid-out position rather than the 0 a
            // view has before layout.
            initialY = kb_toolbar.y
        }

        // The start is deferred to a post on the root view so the provider starts only after the
        // activity's views are laid out.
        findViewById<ConstraintLayout>(R.id.profile_name_setup).post { keyboardHeightProvider!!.start() }

        val toolbar = findViewById<Toolbar>(R.id.profile_name_setup_toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Puts the theme color into the description as an HTML hex color. For example, toHexString
        // on the ARGB int 0xFF3366CC gives "ff3366cc", and substring(2) drops the alpha byte to
        // leave "#3366cc".
        val label = getString(R.string.profile_name_view_description, "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2))
        // Newlines become <br /> because HTML parsing would otherwise collapse them into spaces.
        val message = label.replace("\n", "<br />")
        // The flags overload of Html.fromHtml exists only from API 24; older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.profile_name_setup_description).text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.profile_name_setup_description).text = Html.fromHtml(message)
        }

        // The launching intent must carry a "name" string extra, or the !! throws and onCreate
        // fails. An empty string is accepted and shown as an empty field.
        name = intent.getStringExtra("name")!!
        val edt_name = findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name)
        edt_name.setText(name)

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        (findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name)).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // Gaining focus moves the cursor to the end of the existing text; for "abcd" the
                // cursor goes to index 4.
                if (hasFocus) {
                    findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name).setSelection(findViewById<KeyPreImeEditText?>(R.id.profile_name_setup_edt_name).text!!.length)
                }
            }
        }

        (findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name)).setOnClickListener { v ->
            inputMethodManager!!.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).setVisibility(View.VISIBLE)
        }

        (findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name)).setKeyImeChangeListener(object : KeyPreImeEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent?) {
                // A key event that the field intercepts before the IME hides the toolbar again;
                // only the next click on the field shows it.
                findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).setVisibility(View.INVISIBLE)
            }
        })

        (findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name)).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is handled, and returning false lets the default editor
                // handling still run for every action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val btn_done = findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).findViewById<Button>(R.id.btn_done)

                    btn_done.performClick()
                }
                return false
            }
        })

        val btn_skip = findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).findViewById<Button>(R.id.btn_skip)
        btn_skip.setOnClickListener(View.OnClickListener {
            goBackToPreviousPage()
        })

        val btn_done = findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).findViewById<Button>(R.id.btn_done)

        btn_done.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val edt_name_text = findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name)
                // An empty field is rejected with a toast and nothing is sent; whitespace-only
                // text is not empty and goes through.
                if (edt_name_text.text.toString().isEmpty()) {
                    Toast.makeText(applicationContext, getString(R.string.profile_name_errormsg_empty), Toast.LENGTH_SHORT).show()
                    return
                }

                val token = StorageInteractor.getInstance().readLoginToken()
                // Only the name is passed, and the eleven nulls fill the parameters before the
                // Handler. The Handler is built on the main thread inside the click, so its
                // callback runs on the main looper.
                ConnectEvent.getInstance().updateProfile(this@ProfileNameSetup, token, edt_name_text.text.toString(), null ,null ,null ,null ,null ,null ,null ,null ,null ,null, Handler(object : Handler.Callback {
                    override fun handleMessage(msg: Message): Boolean {
                        // A message with what == 1 closes the screen with RESULT_OK. Any other
                        // code leaves the screen open with the typed name and shows nothing from
                        // here.
                        if (msg.what == 1) {
                            goBackToPreviousPage()
                        }
                        return false
                    }
                }))
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closing here pairs with the start posted in onCreate.
        keyboardHeightProvider?.close()
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // A height of 0 returns the toolbar to its resting Y. Otherwise the toolbar is lifted by
        // the keyboard height: an initialY of 1800 and a height of 700 put it at 1100.
        // bringToFront keeps it drawn above its siblings.
        if (height == 0) {
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).y = initialY
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).requestLayout()
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).bringToFront()
        } else {
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).y = initialY - height
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).requestLayout()
            findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).bringToFront()
        }
    }

    override fun onPause() {
        super.onPause()
        // The observer is detached while paused so height changes don't move this screen's views,
        // and onResume attaches it again.
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    override fun onResume() {
        super.onResume()
        keyboardHeightProvider?.setKeyboardHeightObserver(this)

        // The toolbar is hidden on every resume until the field is clicked.
        findViewById<ConstraintLayout>(R.id.profile_name_setup).findViewById<View>(R.id.kb_toolbar).visibility = View.INVISIBLE

        // The focus request is posted so it runs after pending layout.
        findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name).post {
            findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name).requestFocus()
        }

        // After 500 ms the field is clicked in code, which runs its click listener to show the
        // keyboard and the toolbar.
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<KeyPreImeEditText>(R.id.profile_name_setup_edt_name).performClick()
        }, 500)
    }
}
