/*
 * Replaces the activity's job list with a capped slice of a fetched list and refreshes the
 * filtered view. Mode 0 keeps up to 50 items and reapplies the search text. Any other mode keeps
 * up to 20 and shows the no-match status when nothing remains. Both stop animations first and do
 * nothing once the activity is finishing or destroyed.
 */
package app.share

import com.mitara.app.R
import com.mitara.app.ShareActivity
import util.CollectionUtils

class FolderListUpdater(
    val activity: ShareActivity,
    val shareActivity: ShareActivity,
    list: List<*>,
    val mode: Int
) : Runnable {

    /**
     * The list is stored as Any, so run() casts it back to List<JobItem> unchecked.
     */
    val items: Any = list

    override fun run() {
        when (mode) {
            0 -> {
                val target = shareActivity.allJobs
                if (activity.isFinishing || activity.isDestroyed) return
                shareActivity.stopAnimations()
                target.clear()
                target.addAll(CollectionUtils.takeFirst(50, items as List<JobItem>))
                shareActivity.filterJobs(shareActivity.search.text?.toString().orEmpty())
            }

            else -> {
                val target = shareActivity.allJobs
                if (activity.isFinishing || activity.isDestroyed) return
                shareActivity.stopAnimations()
                target.clear()
                target.addAll(CollectionUtils.takeFirst(20, items as List<JobItem>))
                if (target.isEmpty()) {
                    shareActivity.showStatus(shareActivity.getString(R.string.no_match), false, false)
                } else {
                    shareActivity.filterJobs(shareActivity.search.text?.toString().orEmpty())
                }
            }
        }
    }
}
