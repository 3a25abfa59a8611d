/*
 * Switches the dose status screen from its current content to the audio view using alpha
 * animations. The displaytype extra on doseStatus's intent picks which content layout fades out.
 * The message, call and dismiss controls then fade out and are disabled, and the audio layout
 * fades in. Durations come from doseStatus.fadeOutDuration and fadeInDuration. Every view is
 * looked up on doseStatus by id each time it is used, so those ids must exist in the inflated
 * layout when this runs.
 */
package app.family.dose

import android.animation.ObjectAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvivio.tallavo.R
import com.velvivio.tallavo.view.family.FamilyDoseStatus

class DoseStatusFadeTask(
    private val doseStatus: FamilyDoseStatus
) : Runnable {

    /**
     * displaytype falls back to 0 when the extra is missing, which lands in the final else. A
     * value of 5 picks the wrong-pill layout, 6 the low-inventory layout, and any other value the
     * dose layout. The extra is read again for each comparison.
     */
    override fun run() {
        // Fade out animation - wrong pill, low inventory or dose view
        if (5
            == doseStatus.intent.getIntExtra(
                "displaytype",
                0
            )
        ) {
            // Fade out animation - wrong pill view
            val objectAnimatorWrongPillView = ObjectAnimator.ofFloat(
                doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view),
                "alpha",
                1f,
                0f
            )
            // Each fade-out animator takes alpha from 1 to 0 over fadeOutDuration. start() returns
            // at once and the fade plays out on later frames.
            objectAnimatorWrongPillView.duration = doseStatus.fadeOutDuration
            objectAnimatorWrongPillView.start()
        } else if (6
            == doseStatus.intent.getIntExtra(
                "displaytype",
                0
            )
        ) { // Fade out animation - low inventory view
            val objectAnimatorLowInventoryView = ObjectAnimator.ofFloat(
                doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view),
                "alpha",
                1f,
                0f
            )
            objectAnimatorLowInventoryView.duration = doseStatus.fadeOutDuration
            objectAnimatorLowInventoryView.start()
        } else {
            val objectAnimatorDoseView = ObjectAnimator.ofFloat(
                doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view),
                "alpha",
                1f,
                0f
            )
            objectAnimatorDoseView.duration = doseStatus.fadeOutDuration
            objectAnimatorDoseView.start()
        }

        // Fade out animation - message options - message
        val objectAnimatorMessage = ObjectAnimator.ofFloat(
            doseStatus.findViewById<ImageView>(R.id.dose_status_view_img_message),
            "alpha",
            1f,
            0f
        )
        objectAnimatorMessage.duration = doseStatus.fadeOutDuration
        objectAnimatorMessage.start()
        // The control is disabled right after its fade starts, so it stops taking clicks
        // immediately rather than once it becomes invisible.
        doseStatus.findViewById<ImageView>(R.id.dose_status_view_img_message).setEnabled(false)

        // Fade out animation - message options - call
        val objectAnimatorPhoneCall = ObjectAnimator.ofFloat(
            doseStatus.findViewById<ImageView>(R.id.dose_status_view_img_phone_call),
            "alpha",
            1f,
            0f
        )
        objectAnimatorPhoneCall.duration = doseStatus.fadeOutDuration
        objectAnimatorPhoneCall.start()
        doseStatus.findViewById<ImageView>(R.id.dose_status_view_img_phone_call).setEnabled(false)

        // Fade out animation - dismiss button
        val objectAnimatorBtnDismiss = ObjectAnimator.ofFloat(
            doseStatus.findViewById<TextView>(R.id.dose_status_view_txt_btn_dismiss),
            "alpha",
            1f,
            0f
        )
        // The three control fade-outs use the same duration as the content layout's fade, so
        // everything leaves the screen together.
        objectAnimatorBtnDismiss.duration = doseStatus.fadeOutDuration
        objectAnimatorBtnDismiss.start()
        doseStatus.findViewById<TextView>(R.id.dose_status_view_txt_btn_dismiss).setEnabled(false)


        // Fade in animation - Audio view
        val objectAnimatorAudioView = ObjectAnimator.ofFloat(
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view),
            "alpha",
            0f,
            1f
        )
        // The audio layout fades the other way, from 0 to 1 over fadeInDuration, and runs
        // alongside the fade-outs rather than after them.
        objectAnimatorAudioView.duration = doseStatus.fadeInDuration
        objectAnimatorAudioView.start()
        // setAlpha writes the view's alpha directly, but the running animator goes on setting
        // alpha each frame until it finishes at 1.
        doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(1f)

        // All three branches set the same four layouts to alpha 0, so the outcome does not depend
        // on displaytype. Layouts with an animator still running are moved again on the next
        // frames and end at that animator's end value. Layouts without an animator stay at 0.
        if (5
            == doseStatus.intent.getIntExtra(
                "displaytype",
                0
            )
        ) {
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view).setAlpha(0f)
        } else if (6
            == doseStatus.intent.getIntExtra(
                "displaytype",
                0
            )
        ) {
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view).setAlpha(0f)
        } else {
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_audio_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_dose_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_wrong_pill_view).setAlpha(0f)
            doseStatus.findViewById<ConstraintLayout>(R.id.constraintsLayout_low_inventory_view).setAlpha(0f)
        }
    }
}
