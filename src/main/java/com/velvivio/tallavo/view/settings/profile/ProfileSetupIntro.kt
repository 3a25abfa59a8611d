/*
 * Introduces profile setup before the camera step. OK opens ProfileCameraSetup with "edit_type"
 * set to "add", while Cancel, the toolbar navigation and Back close this screen with the slide-out
 * transition. onCreate uses a transparent status bar with dark icons on API 23 and later. It also
 * renders the description as HTML with the theme color inserted as a hex string.
 */
package com.velvivio.tallavo.view.settings.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R

class ProfileSetupIntro : AppCompatActivity() {

    override fun onBackPressed() {
        super.onBackPressed()

        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    fun onClickedBtnCancel(v: View?) {
        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
        ActivityCompat.finishAfterTransition(this)
    }

    fun onClickedBtnOk(v: View?) {
        val intent = Intent(v?.context, ProfileCameraSetup::class.java)
        intent.putExtra("edit_type", "add")
        // This activity is not finished here, so it stays beneath the camera setup screen.
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_setup_intro)
        this.overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)

        Global.requestOrientation(this)

        val toolbar = findViewById<Toolbar>(R.id.profile_setup_intro_toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The status bar is made transparent, and the light-status-bar flag, available from API
        // 23, switches its icons to dark.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.Transparent));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // substring(2) drops the alpha byte, so an ARGB color of 0xFF3366CC is inserted into the
        // HTML as "#3366cc".
        val label = getString(R.string.profile_setup_intro_view_description, "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2))
        val message = label.replace("\n", "<br />")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.profile_setup_intro_title).text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.profile_setup_intro_title).text = Html.fromHtml(message)
        }
    }
}
