package callbacks

import app.share.BackgroundTask
import app.share.FolderListUpdater
import com.mitara.app.R
import com.mitara.app.ShareActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

/**
 * Mode 9 answers the vehicle folders request, every other mode the jobs request. OkHttp calls
 * back on its own thread, so all work on views is posted to the activity's handler.
 */
class ResponseCallback(private val activity: ShareActivity, private val mode: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) = showLoadFailed()

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // An account that keeps vehicles instead of jobs answers 403 on jobs; the folders are
            // asked for with the same token.
            if (mode != 9 && it.code == 403) {
                val token = call.request().header("Authorization").orEmpty().removePrefix("Bearer ")
                activity.handler.post(BackgroundTask(activity, activity, token, 0))
                return
            }
            if (!it.isSuccessful) return showLoadFailed()
            val body = it.body?.string().orEmpty()
            val update = try {
                if (mode == 9) FolderListUpdater(activity, activity, activity.parseVehicles(body), 1)
                else FolderListUpdater(activity, activity, activity.parseJobs(body), 0)
            } catch (e: JSONException) {
                return showLoadFailed()
            }
            activity.handler.post(update)
        }
    }

    private fun showLoadFailed() {
        activity.handler.post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.showStatus(activity.getString(R.string.load_failed), canRetry = true, isError = false)
            }
        }
    }
}
