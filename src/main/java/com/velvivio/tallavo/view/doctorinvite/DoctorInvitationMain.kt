/*
 * Shows the first screen of a doctor's invitation and treats its single Next button as acceptance.
 * onCreate fills in the themed title text and reads the doctor_invite extra for the patient id and
 * delivery tag. It passes these, with the stored profile, to NextClickListener. On click, a thread
 * sends an Accepted status to the patient_reply queue and acknowledges the invitation, while the
 * UI returns to Main.
 */
package com.velvivio.tallavo.view.doctorinvite

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.TCLRabbitMqClient
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.Main
import org.json.JSONException
import org.json.JSONObject

class DoctorInvitationMain : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_doctor_invitation_main)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The title takes the theme colour as an RGB hex string, with the alpha byte dropped
            // by substring(2).
            findViewById<TextView>(R.id.doctor_invitation_main_text).text = Html.fromHtml(getString(R.string.doctor_invite_title1, Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).let { "#${it.substring(2)}" }), Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.doctor_invitation_main_text).text = Html.fromHtml(getString(R.string.doctor_invite_title1, Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).let { "#${it.substring(2)}" }))
        }

        val interactor = StorageInteractor.getInstance()
        val profile = interactor.readProfileSync()
        // MsgBody holds the inner message as a JSON string, hence the second parse; a missing
        // DeliveryTag reads as 0.
        val doctorInvite = JSONObject(intent.getStringExtra("doctor_invite"))
        val message : JSONObject?
        message = try {
                    JSONObject(doctorInvite.optString("MsgBody"))
                }
                catch(ex: JSONException) {
                    null
                }
        val deliveryTag = doctorInvite.optLong("DeliveryTag")
        val patientId = message!!.optString("patient_id")


        findViewById<Button>(R.id.doctor_invitation_main_btn_next).setOnClickListener(NextClickListener(this, interactor, profile, patientId, deliveryTag))
    }

    /**
     * Disables the back button. The user must make a choice before continuing
     */
    override fun onBackPressed() { }

    /**
     * Keeps the values the reply needs, so they outlive onCreate and reach the background thread.
     */
    private class NextClickListener(val main: DoctorInvitationMain, val interactor: StorageInteractor, val profile: JSONObject, val patientId: String, val deliveryTag: Long) : View.OnClickListener {

        override fun onClick(view: View?) {

            // Send a reply message to the doctor of the patient's acceptance
            Thread(AcceptReplyRunnable(this)).start()

            // Advance to the main Tallavo activity
            val nextActivity = Intent(this.main, Main::class.java)
            // CLEAR_TOP brings back an existing Main by removing the screens above it, this one
            // included.
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            this.main.startActivity(nextActivity)
        }

        /**
         * Runs off the UI thread. The status, with the user id taken from the stored profile, is
         * sent before the invitation is acknowledged.
         */
        private class AcceptReplyRunnable(val nextListener: NextClickListener) : Runnable {
            override fun run() {

                val status = JSONObject()

                status.put("permission_status", "Accepted")

                status.put("user_id", nextListener.interactor.optUuid(nextListener.profile))
                status.put("patient_id", nextListener.patientId)

                val statusString = status.toString()

                // Send the patient's status to the doctor
                TCLRabbitMqClient.sendQueue("patient_reply", statusString)

                // Acknowledge the doctor's message
                TCLRabbitMqClient.ackQueue(nextListener.deliveryTag)
            }
        }
    }
}
