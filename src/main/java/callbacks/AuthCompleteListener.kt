package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import com.mitara.app.R
import com.mitara.app.ShareActivity
import okhttp3.Request

/**
 * Runs on the main thread once the ID token task completes, and asks the web API for the
 * account's jobs with that token. The mode is kept as the merged listeners keep theirs.
 */
class AuthCompleteListener(private val activity: ShareActivity, private val mode: Int) :
    OnCompleteListener<GetTokenResult> {
    override fun onComplete(task: Task<GetTokenResult>) {
        val token = if (task.isSuccessful) task.result?.token else null
        if (token == null) {
            activity.showStatus(activity.getString(R.string.load_failed), canRetry = true, isError = false)
            return
        }
        val request = Request.Builder()
            .url("${ShareActivity.apiBase}/api/jobs")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        activity.httpClient.value.newCall(request).enqueue(ResponseCallback(activity, 0))
    }
}
