/*
 * Lets the user set a profile avatar from the camera or the photo library, then moves on in the
 * profile flow. onClickedBtnOk shows an action sheet whose two items open the camera or the
 * gallery with square cropping, both under one request code. onActivityResult uploads the returned
 * image with the saved login token. When the handler gets a message whose what is 1, it calls
 * onClickedBtnSkip to continue. The editType read in onCreate decides whether continuing opens
 * ProfileGenderSetup ("add") or returns RESULT_OK to the caller ("edit").
 */
package com.velvivio.tallavo.view.settings.profile

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dorvovio.cameralibrary.CameraCompress
import com.dorvovio.cameralibrary.CameraCrop
import com.dorvovio.cameralibrary.CameraTheme
import com.dorvovio.cameralibrary.getImagePath
import com.dorvovio.cameralibrary.openCamera
import com.dorvovio.cameralibrary.openGallery
import com.luck.picture.lib.style.PictureCropParameterStyle
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor

import java.io.File
import java.util.Locale

import org.json.JSONObject

import pyxis.uzuki.live.actionsheet.ActionSheet
import pyxis.uzuki.live.actionsheet.config.ActionSheetConfig
import pyxis.uzuki.live.actionsheet.listener.OnActionButtonClickListener
import pyxis.uzuki.live.actionsheet.model.ActionButton

class ProfileCameraSetup : AppCompatActivity() {
    /**
     * Shared by the camera and gallery launches, so onActivityResult treats an image from either
     * source the same way.
     */
    private val AVATAR_REQUEST_CODE : Int = 10011

    /**
     * Filled from the required "edit_type" extra in onCreate; onClickedBtnSkip acts only on "add"
     * or "edit" and does nothing for any other value.
     */
    var editType : String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed pick is ignored, so the user stays on this screen and can pick
        // again or skip.
        if (resultCode != RESULT_OK) {
            return
        }

        if (requestCode == AVATAR_REQUEST_CODE) {
            val storage: StorageInteractor = StorageInteractor.getInstance()
            val connect: ConnectEvent = ConnectEvent.getInstance()

            // construct parameters
            var avatar : File = File(data?.getImagePath())

            // The upload result comes back through a Handler callback: a message whose what is 1
            // continues the flow, and any other value shows the failure toast and keeps the user
            // here.
            connect.uploadAvatar(this, storage.readLoginToken(), avatar, Handler(Handler.Callback { message ->
                val message_obj = Message.obtain(message)
                if (message_obj.what == 1) {
                    // The skip button is passed in so that onClickedBtnSkip gets a non-null view,
                    // whose context builds the next Intent in add mode.
                    this.onClickedBtnSkip(findViewById<Button>(R.id.profile_camera_setup_btn_skip))
                } else {
                    val error_message = this.resources.getString(R.string.profile_camera_setup_view_desctription_fail)
                    Toast.makeText(this, error_message, Toast.LENGTH_LONG).show()
                }
                return@Callback false
            }))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    public fun onClickedBtnOk(view: View?) {
        // Builds a tag such as "zh" + "-" + "TW" = "zh-TW", which is upper-cased to "ZH-TW" and
        // maps to langId 1; any tag not listed keeps langId 2. The value only reaches openGallery.
        val langDisplay = Locale.getDefault().language + "-" + Locale.getDefault().country
        var langId = 2
        when (langDisplay.uppercase(Locale.getDefault())) {
            "ZH-HANT-TW" -> {
                langId = 1  // traditional Chinese
            }
            "ZH-TW" -> {
                langId = 1  // traditional Chinese
            }
            "JA-JP" -> {
                langId = 6  // Japanese
            }
        }

        val config = ActionSheetConfig.Builder()
            .addItem(getString(R.string.profile_camera_setup_view_action_camera), ContextCompat.getColor(this, R.color.HomeFeedBlue))
            .addItem(getString(R.string.profile_camera_setup_view_action_photolib), ContextCompat.getColor(this, R.color.HomeFeedBlue))
            .setCancelableOnTouchOutside(true)
            .setCancelButton(getString(R.string.cancel), ContextCompat.getColor(this, R.color.HomeFeedBlue))
            .setOnDismissListener(NoOpDismissListener)
            .setOnActionButtonClickListener(object : OnActionButtonClickListener {
                override fun onActionButtonClick(actionSheet: ActionSheet, button: ActionButton, index: Int) {
                    // The index follows addItem order: 0 is the camera item and 1 is the photo
                    // library item; the cancel button is not handled here.
                    when (index) {
                        0 -> {
                            this@ProfileCameraSetup.openCamera(
                                AVATAR_REQUEST_CODE,
                                CameraTheme(false, 0, null,
                                    PictureCropParameterStyle(
                                        ContextCompat.getColor(this@ProfileCameraSetup, android.R.color.white),
                                        ContextCompat.getColor(this@ProfileCameraSetup, android.R.color.white),
                                        Color.parseColor("#333333"),
                                        true)),
                                CameraCompress(true),
                                CameraCrop(true, 50, 400, 400, 1, 1, false, false, false, false, false, false, true))
                        }
                        1 -> {
                            // Uses the same request code and the same crop settings as the camera
                            // branch, so both sources reach onActivityResult with the same cropped
                            // size.
                            this@ProfileCameraSetup.openGallery(
                                AVATAR_REQUEST_CODE,
                                GlideEngine(),
                                false,
                                1,
                                0,
                                CameraTheme(false, 1),
                                false,
                                CameraCompress(true),
                                CameraCrop(true, 50, 400, 400, 1, 1, false, false, false, false, false, false, true),
                                false,
                                langId)
                        }
                    }
                }
            })
            .build()
        ActionSheet.show(window.context, supportFragmentManager, config)
    }

    public fun onClickedBtnSkip(view: View?) {
        if (editType == "add") {
            // Read synchronously so the stored profile can be handed to ProfileGenderSetup as a
            // JSON string, which that screen parses in its onCreate.
            val profile: JSONObject = StorageInteractor.getInstance().readProfileSync()

            val intent = Intent(view?.context, ProfileGenderSetup::class.java)
            // Passes the caller's edit_type through unchanged so the next step runs in the same
            // mode.
            intent.putExtra("edit_type", this.getIntent().getStringExtra("edit_type"))
            intent.putExtra("profile", profile.toString())
            startActivity(intent)

        } else if (editType == "edit") {
            val intent = Intent()
            // The result intent carries no data; the caller only learns that the avatar step
            // finished.
            this.setResult(RESULT_OK, intent)
            this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
            ActivityCompat.finishAfterTransition( this )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_camera_setup)
        this.overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)
        Global.requestOrientation( this )

        val toolbarBack: Toolbar? = findViewById<Toolbar>(R.id.profile_camera_setup_toolbar)
        toolbarBack!!.setNavigationOnClickListener { v -> onBackPressed() }

        // The colour int is ARGB, so 0xFF3366CC becomes "ff3366cc"; dropping the first two
        // characters leaves "#3366cc" as the argument inserted into the description string.
        var description = this.getString(R.string.profile_camera_setup_view_description, "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).substring(2))
        // HTML rendering collapses plain newlines, so they become <br /> tags to keep the line
        // breaks of the string resource.
        description = description.replace("\n", "<br />")
        // API 24 and later use the overload that takes flags; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.profile_camera_setup_description).text = Html.fromHtml( description, Html.FROM_HTML_MODE_LEGACY )
        } else {
            findViewById<TextView>(R.id.profile_camera_setup_description).text = Html.fromHtml( description )
        }

        // The !! makes onCreate throw if the launching intent lacks "edit_type", so every caller
        // must supply it.
        this.editType = this.getIntent().getStringExtra("edit_type")!!
    }
}
