/*
 * Posted task that first checks the activity is neither finishing nor destroyed. Actions 0 to 2
 * then show the send-failed error without retry, and any other action resets the save state. The
 * lifecycle check reads activity, while the UI calls go to shareActivity.
 */
package app.share

import com.mitara.app.R
import com.mitara.app.ShareActivity

class ShareDelayedRunnable(
    private val activity: ShareActivity,
    private val shareActivity: ShareActivity,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0, 1, 2 -> if (!activity.isFinishing && !activity.isDestroyed) {
                shareActivity.showStatus(
                    shareActivity.getString(R.string.share_send_failed),
                    isError = true,
                    canRetry = false
                )
            }

            else -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    shareActivity.resetSaveState()
                }
            }
        }
    }
}
