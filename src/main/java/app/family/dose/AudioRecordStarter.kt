package app.family.dose

import android.media.MediaRecorder

import com.velvivio.tallavo.view.family.FamilyDoseStatus

import java.io.IOException

/**
 * Creates a MediaRecorder, starts it recording AAC in MPEG-4 to an app-private file, and keeps the
 * path and recorder on doseStatus.
 */
class AudioRecordStarter(private val doseStatus: FamilyDoseStatus) : Runnable {

    override fun run() {

        doseStatus.recordState = 1 // starting
        try {

            // The name joins the "phone" extra and the current millis, e.g.
            // record_audio_<phone>_<millis>.m4a. A missing extra becomes the text "null".
            val file = doseStatus.applicationContext.getFileStreamPath(
                "record_audio_"
                        + doseStatus.intent.getStringExtra("phone")
                        + "_" + System.currentTimeMillis()
                        + ".m4a"
            )
            doseStatus.path = file.path
            // MediaRecorder takes its settings in a fixed order: the source, then the format, then
            // the encoder and output file, and prepare() before start().
            doseStatus.mediaRecorder = MediaRecorder()
            doseStatus.mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            doseStatus.mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            doseStatus.mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            doseStatus.mediaRecorder!!.setAudioEncodingBitRate(16)
            doseStatus.mediaRecorder!!.setAudioSamplingRate(44100)
            doseStatus.mediaRecorder!!.setOutputFile(doseStatus.path)
            doseStatus.mediaRecorder!!.setMaxDuration(
                10 * 60 * 1000
            ) // 10 minutes max record length
            try {
                doseStatus.mediaRecorder!!.prepare()
            } catch (e: IOException) {
            }

            doseStatus.mediaRecorder!!.start()
        } catch (e: Exception) {
        }

        doseStatus.recordState = 2 // started

    }
}
