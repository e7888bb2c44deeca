/*
 * Runs one of three fixed actions on the share screen, chosen by action. Action 0 finishes the
 * activity unless it is already finishing. Action 1 hides the wordmark, restores its own alpha and
 * sets every letter transparent. Any other action pulses the fourth letter and replaces
 * activity.animator.
 */
package app.share

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import com.mitara.app.ShareActivity

class ShareAnimationRunnable(private val activity: ShareActivity, private val action: Int) :
    Runnable {
    override fun run() {
        when (action) {
            0 -> if (!activity.isFinishing) activity.finish()

            1 -> {
                activity.wordmarkAnim.visibility = View.GONE
                activity.wordmarkAnim.alpha = 1f
                for (letter in activity.wordmarkLetters) {
                    letter.alpha = 0f
                }
            }

            else -> {
                // getOrNull turns this into a no-op when there are fewer than four letters.
                val letter = activity.wordmarkLetters.getOrNull(3)
                if (letter != null) {
                    // Stops the previous pulse before a new one starts, and the new animator is
                    // stored so a later run can cancel it.
                    activity.animator?.cancel()
                    val pulse = ObjectAnimator.ofFloat(letter, "alpha", 1.0f, 0.3f, 1.0f)
                    pulse.duration = 900L
                    // Repeats forever; each 900 ms pass reverses direction.
                    pulse.repeatCount = ValueAnimator.INFINITE
                    pulse.repeatMode = ValueAnimator.REVERSE
                    pulse.start()
                    activity.animator = pulse
                }
            }
        }
    }
}
