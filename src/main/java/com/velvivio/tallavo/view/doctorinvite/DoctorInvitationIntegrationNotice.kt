/*
 * Shows a closing notice after the patient answers an invitation. Its OK button opens Main with
 * FLAG_ACTIVITY_CLEAR_TOP, and the screen finishes itself whenever it is paused, so it is never
 * left behind in the back stack.
 */
package com.velvivio.tallavo.view.doctorinvite

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.Main

class DoctorInvitationIntegrationNotice : AppCompatActivity() {


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_doctor_invitation_integration_notice)

        findViewById<Button>(R.id.doctor_invitation_integration_notice_btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mainActivity = Intent(this@DoctorInvitationIntegrationNotice, Main::class.java)
                // If Main is already in the task, the activities above it are removed, this one
                // included.
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                startActivity(mainActivity)
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Close this activity once it leaves the foreground
        finish()
    }

    /**
     * Disables the back button. The user must make a choice before continuing
     */
    override fun onBackPressed() { }
}
