/*
 * Collects the user's gender as one step of the profile flow. onCreate parses the "profile" extra
 * twice: profile is changed by the buttons, while orgProfile keeps the values as received. The
 * female and male buttons write a Global constant into profile, and skip restores the received
 * value; all three then call proceedToNextPage. In "edit" mode that method sends the gender to the
 * server and finishes with RESULT_OK on success. In "add" mode it forwards the updated profile to
 * ProfileBirthdaySetup.
 */
package com.velvivio.tallavo.view.settings.profile

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor

import org.json.JSONObject

class ProfileGenderSetup : AppCompatActivity() {

    lateinit var profile : JSONObject

    /**
     * Parsed separately from profile so that button presses never change it; skip reads the
     * starting gender from here.
     */
    private lateinit var orgProfile : JSONObject

    var editType : String = ""

    private fun proceedToNextPage(view: View?) {
        if (editType == "edit") {
            // A null gender is sent as null, which leaves the field out.
            var gender: Int? = null
            // isNull is true both for a missing key and for a JSON null, so either case leaves
            // gender null.
            if (!profile.isNull("gender")) {
                gender = profile.optInt("gender")
            }

            val storage: StorageInteractor = StorageInteractor.getInstance()
            val connect: ConnectEvent = ConnectEvent.getInstance()
            // Only the gender argument is filled; every other profile field is passed as null.
            connect.updateProfile(this, storage.readLoginToken(), null, gender?.toString(), null, null, null, null, null, null, null, null, null, Handler { message ->
                if (message.what == 1) {
                    val intent = Intent()
                    this.setResult(RESULT_OK, intent)
                    this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
                    ActivityCompat.finishAfterTransition( this )
                }
                return@Handler false
            })

        } else if (editType == "add") {
            // The forwarded profile already holds the chosen gender, or the restored one after
            // skip.
            val intent = Intent(view?.context, ProfileBirthdaySetup::class.java)
            intent.putExtra("edit_type", this.getIntent().getStringExtra("edit_type"))
            intent.putExtra("profile", profile.toString())
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.in_from_translate_left, R.anim.out_to_translate_right)
    }

    public fun onClickedBtnFemale(view: View?) {
        profile.put("gender", Global.PBSUserGenderFemale)
        proceedToNextPage(view)
    }

    public fun onClickedBtnMale(view: View?) {
        profile.put("gender", Global.PBSUserGenderMale)
        proceedToNextPage(view)
    }

    /**
     * In both modes a missing or null gender is kept as null; put with null removes the key.
     */
    public fun onClickedBtnSkip(view: View?) {
        // Any mode other than "add", including "edit", takes this branch.
        if (editType != "add") {
            profile.put("gender", if (orgProfile.isNull("gender")) null else orgProfile.optInt("gender"))
        } else {
            if (orgProfile.isNull("gender")) {
                profile.put("gender", null)
            } else {
                profile.put("gender", orgProfile.optInt("gender"))
            }
        }
        proceedToNextPage(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_gender_setup)
        this.overridePendingTransition(R.anim.in_from_translate_right, R.anim.out_to_translate_left)
        Global.requestOrientation( this )

        val toolbarBack: Toolbar? = findViewById<Toolbar>(R.id.profile_gender_setup_toolbar)
        toolbarBack!!.setNavigationOnClickListener { v -> onBackPressed() }

        profile = JSONObject(this.getIntent().getStringExtra("profile")!!)
        orgProfile = JSONObject(this.getIntent().getStringExtra("profile")!!)
        // Read after both JSON parses; the !! calls throw if either extra is missing.
        this.editType = this.getIntent().getStringExtra("edit_type")!!
    }
}
