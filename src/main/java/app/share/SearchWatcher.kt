package app.share

import android.text.Editable
import android.text.TextWatcher
import com.mitara.app.ShareActivity

/**
 * Filters the list with the search text as it changes. The mode is kept as the merged listeners
 * keep theirs.
 */
class SearchWatcher(private val activity: ShareActivity, private val mode: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        activity.filterJobs(s?.toString().orEmpty())
    }
}
