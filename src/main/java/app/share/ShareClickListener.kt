/*
 * Click handler for the share screen whose action picks closing (0), reloading through
 * beginLoading (1), or saving the pending file to the selected job. The save path needs a selected
 * job and no save in progress. It then sets activity.saving, disables the job rows and save
 * button, shows the spinner, and asks FirebaseAuth for an ID token. SaveCompleteListener continues
 * from that token request.
 */
package app.share

import android.view.View
import app.listener.SaveCompleteListener
import com.mitara.app.R
import com.mitara.app.ShareActivity
import com.google.firebase.auth.FirebaseAuth

class ShareClickListener(private val activity: ShareActivity, private val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.beginLoading()
            else -> {
                // With no job selected, the click is ignored.
                val job = activity.selectedJob ?: return
                // The saving flag stops repeated taps from starting a second upload.
                if (!activity.saving) {
                    val file = activity.pendingFile
                    if (file == null) {
                        activity.showStatus(
                            activity.getString(R.string.share_no_file), isError = false, canRetry = false
                        )
                        return
                    }
                    activity.saving = true

                    for (i in 0 until activity.jobList.childCount) {
                        activity.jobList.getChildAt(i).isEnabled = false
                    }

                    activity.saveSpinner.visibility = View.VISIBLE
                    activity.saveBtn.isEnabled = false
                    activity.saveBtn.text = activity.getString(R.string.share_uploading)
                    activity.saveError.visibility = View.GONE
                    activity.cancelBtn.visibility = View.GONE

                    val user = FirebaseAuth.getInstance().currentUser
                    if (user != null) {
                        // Passing false lets Firebase reuse a cached token that is still valid
                        // instead of forcing a refresh.
                        user.getIdToken(false).addOnCompleteListener(SaveCompleteListener(activity, file, job, 1))
                        return
                    }
                    // Signed out: the save fails and the save state is reset.
                    activity.handler.post(ShareDelayedRunnable(activity, activity, 0))
                    // Queued after the failure status, so the reset runs second on the handler's
                    // thread.
                    activity.handler.post(ShareDelayedRunnable(activity, activity, 3))
                }
            }
        }
    }
}
