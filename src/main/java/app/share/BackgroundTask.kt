/*
 * Runs one of several unrelated jobs from a single Runnable, chosen by the integer kind fixed at
 * construction. Each constructor stores its arguments in the untyped target, secondary and extra
 * slots, and run() casts them back by kind, so a caller must pair each kind with matching argument
 * types or run() throws a ClassCastException. Kinds 0 and 1 act on a ShareActivity, starting a
 * folder request or showing the saved confirmation. Kind 2 answers a key-value storage call backed
 * by SharedPreferences, kind 3 replays lifecycle callbacks, and kind 4 builds a bundle from an
 * intent's message id and waits on a task with a latch. Any other kind runs a Callable and posts
 * its result to a Handler.
 */
package app.share

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import callbacks.CountDownAction
import callbacks.ResponseCallback
import com.mitara.app.R
import com.mitara.app.ShareActivity
import com.google.android.gms.common.api.internal.g_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import okhttp3.Request
import java.io.FileNotFoundException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

class BackgroundTask : Runnable {

    /**
     * Selects the branch of run(); the no-argument constructor sets 5, which falls to the Callable
     * branch, and only the four-argument constructor can produce 0, 1 or 4.
     */
    val kind: Int
    /**
     * These three slots change meaning with kind; for kind 2, target holds the call, secondary the
     * result and extra the handler, an order unlike the other constructors.
     */
    var target: Any? = null
    var secondary: Any? = null
    var extra: Any? = null

    /**
     * The slots start null, so target, secondary and extra must be assigned before run(), because
     * the non-null casts of secondary and extra throw otherwise.
     */
    constructor() {
        kind = 5
    }

    /**
     * Covers kinds 0, 1 and 4, or the Callable branch for any other mode: context goes to target,
     * activity to secondary and task to extra.
     */
    constructor(context: Context, activity: Any?, task: Any?, mode: Int) {
        kind = mode
        target = context
        secondary = activity
        extra = task
    }

    /**
     * The bundle key is later used to pick the saved Bundle that is passed to onCreate.
     */
    constructor(state: J3.n_2, lifecycleCallback: g_2, bundleKey: String) {
        kind = 3
        target = lifecycleCallback
        extra = bundleKey
        secondary = state
    }

    constructor(handler: Q4.b_2, call: i5.n_2, result: I2.a_2) {
        kind = 2
        extra = handler
        target = call
        secondary = result
    }

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as ShareActivity
                // The check is made on the activity in target, not the one in secondary, before
                // any network or UI work.
                if (activity.isFinishing || activity.isDestroyed) return
                val shareActivity = secondary as ShareActivity
                val token = extra as String

                // The kind 1 branch reads this flag to choose the plain "Saved" label.
                shareActivity.vehicleMode = true

                val request = Request.Builder()
                    .url("${ShareActivity.apiBase}/api/documents/folders")
                    .addHeader("Authorization", "Bearer $token")
                    .get()
                    .build()

                // The call is only enqueued; the response arrives later through ResponseCallback
                // with code 9, after this branch has returned.
                shareActivity.httpClient.value.newCall(request).enqueue(ResponseCallback(shareActivity, 9))
            }

            1 -> {
                val activity = target as ShareActivity
                if (activity.isFinishing || activity.isDestroyed) return
                val shareActivity = secondary as ShareActivity
                val job = extra as JobItem

                // Show only the success layout
                // Hide every direct child of root except layoutContent.
                for (i in 0 until shareActivity.root.childCount) {
                    val child = shareActivity.root.getChildAt(i)
                    child.visibility = if (child.id == R.id.layoutContent) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                // With vehicleMode false and an empty jobNumber the label reads "Saved to job";
                // with jobNumber "J12" it reads "Saved to J12".
                val label = if (shareActivity.vehicleMode) "Saved" else {
                    val nr = job.jobNumber.ifEmpty { "job" }
                    "Saved to $nr"
                }
                shareActivity.successJobText.text = label
                shareActivity.successReg.text = job.vehicleReg

                // A ShareAnimationRunnable with mode 0 runs two seconds after the confirmation is
                // shown.
                shareActivity.handler.postDelayed(ShareAnimationRunnable(shareActivity, 0), 2000)
            }

            2 -> {
                val call = target as i5.n_2
                val result = secondary as I2.a_2
                val handler = extra as Q4.b_2
                // Stays false until the options are read, so a failure while reading them is
                // reported as an error and never wipes storage.
                var resetOnError = false
                try {
                    try {
                        // If the call carries no options map, a later cast throws, and the request
                        // is answered with an error and no reset; only the string "true" under
                        // resetOnError enables the reset.
                        handler.b.f = (call.b as Map<*, *>)["options"] as Map<*, *>?
                        handler.b.d()
                        // A failure after this point wipes the stored data when "resetOnError" is set
                        resetOnError =
                            (handler.b.f as Map<*, *>).containsKey("resetOnError") && (handler.b.f as Map<*, *>)["resetOnError"]!! == "true"
                        val method = call.a
                        // An unknown method name yields -1, which reaches the final else branch
                        // and is answered by result.a().
                        val operation = if (method == "write") 0
                        else if (method == "read") 1
                        else if (method == "readAll") 2
                        else if (method == "containsKey") 3
                        else if (method == "delete") 4
                        else if (method == "deleteAll") 5
                        else -1
                        // Write (0) is handled in the outer else branch; every other operation is
                        // chosen in this chain.
                        if (operation != 0) {
                            if (operation == 1) {
                                val key: String = Q4.b_2.a(handler, call)
                                val storage = handler.b
                                storage.c()
                                // A missing key is answered with null rather than an error; a
                                // stored value is passed through storage.b unless storage.e() is
                                // true.
                                if ((storage.x as SharedPreferences).contains(key)) {
                                    storage.c()
                                    val stored = (storage.x as SharedPreferences).getString(key, null)
                                    result.c(if (!storage.e()) storage.b(stored) else stored)
                                } else {
                                    result.c(null)
                                }
                            } else if (operation == 2) {
                                result.c(handler.b.h())
                            } else if (operation == 3) {
                                val key: String = Q4.b_2.a(handler, call)
                                val storage = handler.b
                                storage.c()
                                result.c((storage.x as SharedPreferences).contains(key))
                            } else if (operation == 4) {
                                val key: String = Q4.b_2.a(handler, call)
                                val storage = handler.b
                                storage.c()
                                // apply() writes to disk asynchronously, so the null reply can go
                                // out before the removal is persisted.
                                val editor = (storage.x as SharedPreferences).edit()
                                editor.remove(key)
                                editor.apply()
                                result.c(null)
                            } else if (operation == 5) {
                                val storage = handler.b
                                storage.c()
                                val editor = (storage.x as SharedPreferences).edit()
                                editor.clear()
                                // After everything is cleared, the two algorithm-name entries are
                                // written back when storage.e() is false, so deleteAll keeps them.
                                if (!storage.e()) {
                                    editor.putString("FlutterSecureSAlgorithmKey", storage.z.d.name)
                                    editor.putString("FlutterSecureSAlgorithmStorage", storage.z.e.name)
                                }
                                editor.apply()
                                result.c(null)
                            } else {
                                result.a()
                            }
                        } else {
                            val key: String = Q4.b_2.a(handler, call)
                            // A missing value is answered with the error code "null"; a non-string
                            // value makes the cast throw and reaches the outer catch.
                            val value = (call.b as Map<*, *>)["value"] as String?
                            if (value != null) {
                                handler.b.i(key, value)
                                result.c(null)
                            } else {
                                result.b("null", null, null)
                            }
                        }
                    } catch (exception: FileNotFoundException) {
                        // Logged, then answered below like any other failure.
                        Log.i("Creating sharedPrefs", exception.localizedMessage)
                        // Rethrown so that the outer handler applies the reset or error reply.
                        throw exception
                    }
                } catch (e: Exception) {
                    // With resetOnError set, the same clear as deleteAll runs and the caller gets
                    // "Data has been reset" as a success instead of the original error; only if
                    // the reset itself throws is its stack trace sent.
                    if (resetOnError) {
                        try {
                            val storage = handler.b
                            storage.c()
                            val editor = (storage.x as SharedPreferences).edit()
                            editor.clear()
                            if (!storage.e()) {
                                editor.putString("FlutterSecureSAlgorithmKey", storage.z.d.name)
                                editor.putString("FlutterSecureSAlgorithmStorage", storage.z.e.name)
                            }
                            editor.apply()
                            result.c("Data has been reset")
                        } catch (resetException: Exception) {
                            val writer = StringWriter()
                            resetException.printStackTrace(PrintWriter(writer))
                            result.b("Exception encountered", call.a, writer.toString())
                        }
                    } else {
                        val writer = StringWriter()
                        e.printStackTrace(PrintWriter(writer))
                        // The error carries the method name and the full stack trace as text.
                        result.b("Exception encountered", call.a, writer.toString())
                    }
                }
            }

            3 -> {
                val lifecycleCallback = target as g_2
                val state = secondary as J3.n_2
                // Replay the lifecycle events already reached
                if (state.a > 0) {
                    // When state.c is null, onCreate receives a null bundle.
                    lifecycleCallback.onCreate(state.c?.getBundle(extra as String))
                }
                // The checks are cumulative: a value of 3 calls onCreate, onStart and onResume in
                // that order, while 0 calls nothing.
                if (state.a >= 2) {
                    lifecycleCallback.onStart()
                }
                if (state.a >= 3) {
                    lifecycleCallback.onResume()
                }
                if (state.a >= 4) {
                    lifecycleCallback.onStop()
                }
                if (state.a >= 5) {
                    lifecycleCallback.onDestroy()
                }
            }

            4 -> {
                val message = secondary as h3.a_2
                val task: Task<Void?>
                // With no id under either extra name, the task is already completed with null, so
                // the completion listener still runs and receives the latch.
                if (TextUtils.isEmpty(message.a_3.getStringExtra("google.message_id") ?: message.a_3.getStringExtra("message_id"))) {
                    task = Tasks.forResult(null)
                } else {
                    val bundle = Bundle()
                    val intent = message.a_3
                    // The id is read again with the same fallback, so an id under either name is
                    // stored as "google.message_id".
                    val msgId = intent.getStringExtra("google.message_id") ?: intent.getStringExtra("message_id")
                    bundle.putString("google.message_id", msgId)

                    var productId: Int? = null
                    // A product id is copied only when the intent has that extra.
                    if (intent.hasExtra("google.product_id")) {
                        productId = intent.getIntExtra("google.product_id", 0)
                    }
                    if (productId != null) {
                        bundle.putInt("google.product_id", productId)
                    }

                    val context = target as Context
                    bundle.putBoolean("supports_message_handled", true)
                    val messagingClient = h3.l_2.d(context)
                    // The counter is read and incremented under the client's lock, so concurrent
                    // callers get distinct request ids; the value before the increment is used.
                    val requestId = synchronized(messagingClient) { messagingClient.a++ }
                    task = messagingClient.e(h3.k_2(requestId, 2, bundle, 0))
                }

                val latch = extra as CountDownLatch
                // The listener runs on the executor passed first, whether the task succeeds or
                // fails.
                task.addOnCompleteListener(J.b_2.d, CountDownAction(latch, 25))
            }

            else -> {
                // Run the callable and post its result, or null on failure, to the handler
                val value: Any? = try {
                    (target as Callable<*>).call()
                } catch (e: Exception) {
                    // An exception from the callable is swallowed, so the consumer cannot tell a
                    // failure from a null result.
                    null
                }
                val consumer = secondary as Q.h_2
                (extra as Handler).post(K.j_2(9, consumer, value))
            }
        }
    }
}
