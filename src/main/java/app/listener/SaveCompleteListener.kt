package app.listener

import android.net.Uri
import app.share.BackgroundTask
import app.share.JobItem
import app.share.ShareDelayedRunnable
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import com.mitara.app.ShareActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * With the ID token, uploads the shared file to the selected job, or in vehicle mode to the
 * vehicle's folder, and answers the upload on the main thread. The mode is kept as the merged
 * listeners keep theirs.
 */
class SaveCompleteListener(
    private val activity: ShareActivity,
    private val file: File,
    private val job: JobItem,
    private val mode: Int
) : OnCompleteListener<GetTokenResult>, Callback {
    override fun onComplete(task: Task<GetTokenResult>) {
        val token = if (task.isSuccessful) task.result?.token else null
        if (token == null) return showFailed()
        val path = if (activity.vehicleMode) "documents/folders/${Uri.encode(job.vehicleReg)}"
        else "jobs/${Uri.encode(job.id)}"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", activity.sharedName, file.asRequestBody(activity.sharedMime.toMediaTypeOrNull()))
            .build()
        val request = Request.Builder()
            .url("${ShareActivity.apiBase}/api/$path/documents")
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()
        activity.httpClient.value.newCall(request).enqueue(this)
    }

    override fun onFailure(call: Call, e: IOException) = showFailed()

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.isSuccessful) activity.handler.post(BackgroundTask(activity, activity, job, 1))
            else showFailed()
        }
    }

    /** Shows share_send_failed, then resets the save state so the user can save again. */
    private fun showFailed() {
        activity.handler.post(ShareDelayedRunnable(activity, activity, 0))
        activity.handler.post(ShareDelayedRunnable(activity, activity, 3))
    }
}
