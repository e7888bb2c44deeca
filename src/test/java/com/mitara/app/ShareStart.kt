/*
 * Builds ShareActivity with the file named by share.file, or README.md, and the token from
 * share.account, then prints what the screen shows. That output covers the shared name, the MIME
 * type and the cached copy, the list mode, any status text, and the visible fields of each row.
 * When share.search is given, the list is filtered first. When rows exist, the first is tapped and
 * the save button's label is printed.
 */
package com.mitara.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ApiServer
import java.io.File
import java.net.URLConnection

/**
 * Starts the share screen, not a test: mvn -B -ntp test -Dtest=ShareStart -Dshare.file=PATH
 * -Dshare.account=TOKEN [-Dshare.search=TEXT]. The web API stand-in answers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class ShareStart {
    @Test
    fun start() {
        val api = ApiServer()
        ShareActivity.apiBase = api.start()
        // Without share.account no user is signed in, so the status shows the sign-in message and
        // no rows follow.
        FirebaseAuth.getInstance().currentUser = System.getProperty("share.account")?.let { FirebaseUser(it) }
        val file = File(System.getProperty("share.file") ?: "README.md")
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.uriOf(file))
            .setType(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // Output starts only after loading has ended, either with a status line or with at least
        // one row.
        waitFor { activity.status.visibility == View.VISIBLE || activity.jobList.childCount > 0 }
        System.getProperty("share.search")?.let { activity.search.setText(it) }
        println("File: ${activity.sharedName} (${activity.sharedMime}) -> ${activity.pendingFile}")
        println("Mode: ${if (activity.vehicleMode) "vehicles" else "jobs"}")
        if (activity.status.visibility == View.VISIBLE) println("Status: ${activity.status.text}")
        for (i in 0 until activity.jobList.childCount) {
            val row = activity.jobList.getChildAt(i)
            // Only visible fields are printed, so each row lists just what it shows on screen.
            val texts = listOf(R.id.jobVehicle, R.id.jobNumber, R.id.jobCustomerName, R.id.jobCreatedAt, R.id.jobStatus)
                .map { row.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text }
            println("Row ${i + 1}: ${texts.joinToString(" | ")}")
        }
        if (activity.jobList.childCount > 0) {
            activity.jobList.getChildAt(0).performClick()
            println("Tapped row 1; save bar: ${activity.saveBtn.text}")
        }
        // The server is stopped only after the tap, since that tap may still depend on it.
        api.stop()
    }
}
