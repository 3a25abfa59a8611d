package app.family.dose

import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.connect.ConnectEvent
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.family.FamilyDoseStatus

import java.io.File

/**
 * Uploads the file at doseStatus.path through ConnectEvent.addAudio, using the stored login token
 * and the "family_member_id" extra.
 */
class AudioUploadHandler(private val doseStatus: FamilyDoseStatus) : Handler.Callback {

    override fun handleMessage(message: Message): Boolean {
        // upload the audio
        val file = File(doseStatus.path)
        val storageInteractor = StorageInteractor.getInstance()
        val connectEvent = ConnectEvent.getInstance()
        connectEvent.addAudio(
            doseStatus, storageInteractor.readLoginToken(), file,
            doseStatus.intent.getStringExtra("family_member_id"),
            Handler(object : Handler.Callback {
                override fun handleMessage(reply: Message): Boolean {
                    when (reply.what) {
                        // A result of 1 shows the success toast; every other value shows the
                        // failure toast.
                        1 -> {
                            Toast.makeText(
                                doseStatus.applicationContext,
                                doseStatus.resources
                                    .getString(R.string.family_popup_message_view_desctription_success),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                        else -> {
                            Toast.makeText(
                                doseStatus.applicationContext,
                                doseStatus.resources
                                    .getString(R.string.family_popup_message_view_desctription_fail),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                    // Returning false lets the Handler's own handleMessage run after this
                    // callback.
                    return false
                }
            })
        )
        return false
    }
}
