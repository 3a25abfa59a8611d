package app.family.dose

import android.animation.ObjectAnimator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.family.FamilyDoseStatus

/**
 * Fades the audio view out and one of three status views in, then fades in the message, phone and
 * dismiss buttons and enables them.
 */
class DoseStatusFadeIn(private val doseStatus: FamilyDoseStatus) : Runnable {

    override fun run() {


        // make the audio view fade out
        val anAudio = ObjectAnimator.ofFloat(
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_audio_view
            ), "alpha", 1f, 0f
        )
        // The audio fade-out and all the fade-ins start together, because start() returns at once;
        // the out and in timings come from fadeOutDuration and fadeInDuration.
        anAudio.duration = doseStatus.fadeOutDuration
        anAudio.start()

        // The "displaytype" extra picks the view: 5 shows the wrong-pill view, 6 the low-inventory
        // view, and anything else, including a missing extra read as 0, shows the dose view.
        if (doseStatus.intent.getIntExtra("displaytype", 0) == 5) {
            val aWrong = ObjectAnimator.ofFloat(
                doseStatus.findViewById<ConstraintLayout>(
                    R.id.constraintsLayout_wrong_pill_view
                ), "alpha", 0f, 1f
            )
            aWrong.duration = doseStatus.fadeInDuration
            aWrong.start()

        } else if (doseStatus.intent.getIntExtra("displaytype", 0) == 6) {
            val aAlarm = ObjectAnimator.ofFloat(
                doseStatus.findViewById<ConstraintLayout>(
                    R.id.constraintsLayout_low_inventory_view
                ), "alpha", 0f, 1f
            )
            aAlarm.duration = doseStatus.fadeInDuration
            aAlarm.start()

        } else {

            // make a dose status view fade in
            val aDose = ObjectAnimator.ofFloat(
                doseStatus.findViewById<ConstraintLayout>(
                    R.id.constraintsLayout_dose_view
                ), "alpha", 0f, 1f
            )
            aDose.duration = doseStatus.fadeInDuration
            aDose.start()

        }

        // fade in the buttons
        val message = ObjectAnimator.ofFloat(
            doseStatus.findViewById<ImageView>(
                R.id.dose_status_view_img_message
            ), "alpha", 0f, 1f
        )
        message.duration = doseStatus.fadeInDuration
        message.start()
        // Each button is enabled as soon as its fade starts, so it accepts taps while still partly
        // transparent.
        doseStatus.findViewById<ImageView>(R.id.dose_status_view_img_message).isEnabled = true
        val phone = ObjectAnimator.ofFloat(
            doseStatus.findViewById<ImageView>(
                R.id.dose_status_view_img_phone_call
            ), "alpha", 0f, 1f
        )
        phone.duration = doseStatus.fadeInDuration
        phone.start()
        doseStatus.findViewById<ImageView>(R.id.dose_status_view_img_phone_call).isEnabled = true
        val dismiss = ObjectAnimator.ofFloat(
            doseStatus.findViewById<TextView>(
                R.id.dose_status_view_txt_btn_dismiss
            ), "alpha", 0f, 1f
        )
        dismiss.duration = doseStatus.fadeInDuration
        dismiss.start()
        doseStatus.findViewById<TextView>(R.id.dose_status_view_txt_btn_dismiss).isEnabled = true

        // initialize visibility
        doseStatus.findViewById<ConstraintLayout>(
            R.id.constraintsLayout_audio_view
        ).alpha = 0f
        // This uses the same displaytype test as the fade branch above, so a change to one needs
        // the same change to the other.
        if (doseStatus.intent.getIntExtra("displaytype", 0) == 5) {
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_audio_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_dose_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_wrong_pill_view
            ).alpha = 1f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_low_inventory_view
            ).alpha = 0f
        } else if (doseStatus.intent.getIntExtra("displaytype", 0) == 6) {
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_audio_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_dose_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_wrong_pill_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_low_inventory_view
            ).alpha = 1f
        } else {
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_audio_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_dose_view
            ).alpha = 1f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_wrong_pill_view
            ).alpha = 0f
            doseStatus.findViewById<ConstraintLayout>(
                R.id.constraintsLayout_low_inventory_view
            ).alpha = 0f
        }


    }
}
