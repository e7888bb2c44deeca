package app.share

import android.view.View
import com.mitara.app.ShareActivity

/**
 * Mode 0 is a job or vehicle row, mode 1 the "File to new vehicle" row; a tap on either selects
 * the row.
 */
class JobClickListener(
    private val activity: ShareActivity,
    private val row: View,
    private val job: JobItem,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.selectJob(row, job)
    }
}
