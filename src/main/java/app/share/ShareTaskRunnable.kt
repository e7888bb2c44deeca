/*
 * Posted task that checks the activity is neither finishing nor destroyed. Actions 0 and 1 then
 * show the send-failed error without retry, and any other action, including 2, resets the save
 * state. Unlike ShareDelayedRunnable, action 2 here resets the state rather than showing the
 * error.
 */
package app.share

import com.mitara.app.R
import com.mitara.app.ShareActivity

class ShareTaskRunnable(
    private val activity: ShareActivity,
    private val shareActivity: ShareActivity,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0, 1 -> if (!activity.isFinishing && !activity.isDestroyed) {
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
