/*
 * Shows a blocking agreement screen for a doctor's invitation and records the patient's answer.
 * onCreate reads the invitation from the doctor_invite extra and starts DownloadTextFromWebTask to
 * fill in the agreement text off the UI thread. It then wires the agree and cancel buttons to
 * listeners that hold the profile, patient id and delivery tag. Agreeing, or confirming a decline
 * in a dialog, starts a thread that sends an Accepted or Declined status to the patient_reply
 * queue and then acknowledges the invitation message by its delivery tag, while the UI moves on to
 * DoctorInvitationIntegrationNotice. The agree button is disabled when the download fails.
 */
package com.velvivio.tallavo.view.doctorinvite

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.TrafficStats
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.TCLRabbitMqClient
import com.velvivio.tallavo.model.storage.StorageInteractor
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class DoctorInvitationEula : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_doctor_invitation_eula)

        /**
         * Retrieve the EULA contents and set the text view
         */
        val contextEula = findViewById(R.id.doctor_invitation_eula_context) as TextView

        // Lets the text view scroll its own content, so a long agreement can be read without a
        // surrounding scroll container.
        contextEula.movementMethod = ScrollingMovementMethod.getInstance()

        // The agreement text comes from a fixed endpoint. eula_url and textView are lateinit, so
        // both must be assigned before execute, or the background or post-execute step throws.
        val downloadTextFromWebTask = DownloadTextFromWebTask()

        downloadTextFromWebTask.eula_url = "https://api.vendor.example/v1/auth/eula/patient"

        val eulaTextView = findViewById(R.id.doctor_invitation_eula_context) as TextView

        downloadTextFromWebTask.textView = eulaTextView

        downloadTextFromWebTask.execute(this)


        /**
         * Setup button click listeners
         */
        val interactor = StorageInteractor.getInstance()
        val profile = interactor.readProfileSync()
        // The extra is a JSON object whose MsgBody field is itself a JSON document stored as a
        // string, so it is parsed a second time. DeliveryTag is read with optLong, which yields 0
        // when it is absent.
        val doctorInvite = JSONObject(intent.getStringExtra("doctor_invite"))
        val message : JSONObject?
        message = try {
                    JSONObject(doctorInvite.optString("MsgBody"))
                }
                catch(ex: JSONException) {
                    null
                }
        val deliveryTag = doctorInvite.optLong("DeliveryTag")
        // doctor_name and patient_id come from the inner message; optString gives an empty string
        // for a missing key.
        val doctorName = message!!.optString("doctor_name")
        val patientId = message.optString("patient_id")


        // FROM_HTML_MODE_LEGACY exists only from API 24, so older releases use the one-argument
        // fromHtml. The theme colour goes into the title as hex with its alpha byte cut off:
        // 0xFF3F51B5 becomes "ff3f51b5", then "#3f51b5".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.doctor_invitation_eula_title).text = Html.fromHtml(getString(R.string.doctor_invite_eula_title, interactor.optName(profile), doctorName, Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).let { "#${it.substring(2)}" }), Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.doctor_invitation_eula_title).text = Html.fromHtml(getString(R.string.doctor_invite_eula_title, interactor.optName(profile), doctorName, Integer.toHexString(ContextCompat.getColor(this, R.color.ThemeColor)).let { "#${it.substring(2)}" }))
        }

        // Both listeners get the same profile, patient id and delivery tag, which they later copy
        // into the reply and the acknowledgment.
        findViewById<Button>(R.id.doctor_invitation_eula_btn_agree).setOnClickListener(AgreeClickListener(this, interactor, profile, patientId, deliveryTag))
        findViewById<Button>(R.id.doctor_invitation_eula_btn_cancel).setOnClickListener(CancelClickListener(this, interactor, profile, patientId, deliveryTag))
    }

    /**
     * Disables the back button. The user must make a choice before continuing
     */
    override fun onBackPressed() { }
    
    /**
     * doInBackground runs on a worker thread and returns the text or null. onPostExecute then runs
     * on the UI thread, where the text view may safely be changed.
     */
    class DownloadTextFromWebTask : AsyncTask<Context, String, String?>() {

        lateinit var eula_url: String

        lateinit var textView: TextView

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Context): String? {

            // Tags this thread's socket traffic so it can be told apart in network usage
            // statistics.
            TrafficStats.setThreadStatsTag(10000)

            val eulaContent =  StringBuilder()

            // An IOException gives null rather than the lines read so far.
            try {
                // The use blocks close both streams even when reading throws. readLine drops line
                // terminators and each line gets '\n' back, so "a\r\nb" is returned as "a\nb\n".
                URL(this.eula_url).openStream().use { eulaStream ->
                    val eulaStreamReader = InputStreamReader(eulaStream, "UTF-8")
                    BufferedReader(eulaStreamReader).use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            eulaContent.append(line).append('\n')
                            line = reader.readLine()
                        }
                    }
                }
            } catch (ex: IOException) {
                return null
            }

            return eulaContent.toString()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // Without the agreement text there is nothing to agree to: an error shows instead and
            // only declining is left.
            this.textView.text = result ?: textView.context.getString(R.string.common_network_not_available)
            // The button is found through the root view because the task holds only the text view,
            // not the activity.
            textView.rootView.findViewById<View>(R.id.doctor_invitation_eula_btn_agree).isEnabled = result != null
        }
    }

    /**
     * onClick starts the reply thread and opens the notice screen at once, without waiting for the
     * send to finish.
     */
    private class AgreeClickListener(val eula: DoctorInvitationEula,
                                     val interactor: StorageInteractor,
                                     val profile: JSONObject,
                                     val patientId: String,
                                     val deliveryTag: Long) : View.OnClickListener {
        override fun onClick(view: View?) {

            // Send a reply message to the doctor of the patient's acceptance
            Thread(AcceptReplyRunnable(this)).start()

            // Advance to Doctor Invitation Notice activity
            val nextActivity = Intent(this.eula, DoctorInvitationIntegrationNotice::class.java)
            // All extras, doctor_invite included, are forwarded; this screen is not finished on
            // this path.
            nextActivity.putExtras(this.eula.intent.extras!!)

            this.eula.startActivity(nextActivity)
        }

        /**
         * On the thread started by onClick, builds the Accepted status from the profile's uuid and
         * the patient id, sends it to patient_reply, and only then acknowledges the invitation by
         * its delivery tag.
         */
        private class AcceptReplyRunnable(val agreeListener: AgreeClickListener) : Runnable {
            override fun run() {

                val status = JSONObject()

                status.put("permission_status", "Accepted")

                status.put("user_id", agreeListener.interactor.optUuid(agreeListener.profile))
                status.put("patient_id", agreeListener.patientId)

                val statusString = status.toString()

                // Send the patient's status to the doctor
                TCLRabbitMqClient.sendQueue("patient_reply", statusString)

                // Acknowledge the doctor's message
                TCLRabbitMqClient.ackQueue(agreeListener.deliveryTag)
            }
        }
    }

    private class CancelClickListener(val eula: DoctorInvitationEula,
                                      val interactor: StorageInteractor,
                                      val profile: JSONObject,
                                      val patientId: String,
                                      val deliveryTag: Long) : View.OnClickListener {
        /**
         * Declining needs a second confirmation in a dialog, so a stray tap on cancel does not
         * send a reply.
         */
        override fun onClick(view: View?) {

            // Set up the alert dialog message
            val alertDialog = AlertDialog.Builder(this.eula)

            alertDialog.setTitle("")
            alertDialog.setMessage(this.eula.getString(R.string.doctor_invite_cancel_confirm))

            // The positive button is labelled No and only dismisses the dialog. The negative
            // button is labelled Yes and carries out the decline.
            alertDialog.setPositiveButton("No", NoOpDialogListener)
            alertDialog.setNegativeButton("Yes", DeclineDialogListener(this))

            val dialog = alertDialog.create()

            dialog.show()

            // getButton returns the dialog's buttons only after show, so the colours are set after
            // it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this.eula, R.color.ThemeColorDark))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this.eula, R.color.ThemeColorExpiredDark))
        }

        private object NoOpDialogListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) { }
        }

        private class DeclineDialogListener(val cancelListener: CancelClickListener) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Send a reply message to the doctor of the patient's decline
                Thread(DeclineReplyRunnable(this)).start()

                // Advance to Doctor Invitation Notice activity
                val cancelIntent = Intent(this.cancelListener.eula, DoctorInvitationIntegrationNotice::class.java)
                // The transition is built from this activity, and finishAfterTransition removes
                // the agreement screen from the task once the transition ends.
                val cancelOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this.cancelListener.eula)
                cancelIntent.putExtras(this.cancelListener.eula.intent.extras!!)

                this.cancelListener.eula.startActivity(cancelIntent, cancelOptions.toBundle())
                ActivityCompat.finishAfterTransition(this.cancelListener.eula)
            }

            /**
             * Sends the same message as the accept path but with Declined, again sending before
             * acknowledging.
             */
            private class DeclineReplyRunnable(val declineListener: DeclineDialogListener) : Runnable {
                override fun run() {

                    val status = JSONObject()

                    status.put("permission_status", "Declined")

                    status.put("user_id", declineListener.cancelListener.interactor.optUuid(declineListener.cancelListener.profile))
                    status.put("patient_id", declineListener.cancelListener.patientId)

                    val statusString = status.toString()

                    // Send the patient's status to the doctor
                    TCLRabbitMqClient.sendQueue("patient_reply", statusString)

                    // Acknowledge the doctor's message
                    TCLRabbitMqClient.ackQueue(declineListener.cancelListener.deliveryTag)
                }
            }
        }
    }
}
