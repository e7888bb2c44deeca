/*
 * Runs ShareActivity against an ApiServer whose accounts JSON, keyed by token, decides what each
 * user gets, and whose uploads list records each file it receives. Each test sets FirebaseAuth's
 * current user, shares a small temporary PDF, and waits until loading ends before reading the
 * views. Together the tests cover copying the shared file, job and vehicle lists with their row
 * caps, search, retry after a failed load, saving to a job or to a new vehicle folder, a failed
 * save, and cancelling.
 */
package com.mitara.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ApiServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val api = ApiServer()
    private lateinit var controller: ActivityController<ShareActivity>
    private lateinit var file: File

    @Before
    fun setUp() {
        // ShareActivity.apiBase is set to the base that start() returns, so every request the
        // activity builds reaches this server.
        ShareActivity.apiBase = api.start()
        file = File.createTempFile("invoice", ".pdf").apply { writeText("%PDF-1.4 invoice") }
    }

    @After
    fun tearDown() = api.stop()

    private fun open(token: String?, intent: Intent = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.uriOf(file)).setType("application/pdf")): ShareActivity {
        // A null token leaves no user signed in. Otherwise the token string is what the server
        // looks up among its accounts keys.
        FirebaseAuth.getInstance().currentUser = token?.let { FirebaseUser(it) }
        controller = Robolectric.buildActivity(ShareActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun ShareActivity.loaded() = apply {
        // Loading has ended once the status line shows, as it does for an error or an empty
        // result, or once the list has at least one row.
        waitFor { status.visibility == View.VISIBLE || jobList.childCount > 0 }
    }

    private fun ShareActivity.row(i: Int, id: Int) = jobList.getChildAt(i).findViewById<TextView>(id).text.toString()

    private fun ShareActivity.rows() = (0 until jobList.childCount).map { row(it, R.id.jobNumber) }

    private fun ShareActivity.text(id: Int) = getString(id)

    @Test
    fun copiesTheSharedFileAndShowsAtMostFiftyJobs() {
        val jobs = api.accounts.getJSONObject("workshop-token").getJSONArray("jobs")
        // Adds 52 jobs to the account's own, yet the list stops at 50 rows.
        for (n in 1..52) jobs.put(JSONObject().put("id", "x$n").put("jobNumber", "X-$n"))
        val activity = open("workshop-token").loaded()

        // The shared stream is copied into the cache directory under a name ending in an
        // underscore plus the original name. The original name and MIME type are kept for the
        // upload.
        val copy = activity.pendingFile!!
        assertEquals(activity.cacheDir, copy.parentFile)
        assertTrue(copy.name.endsWith("_${file.name}"))
        assertEquals("%PDF-1.4 invoice", copy.readText())
        assertEquals(file.name, activity.sharedName)
        assertEquals("application/pdf", activity.sharedMime)

        assertEquals(50, activity.jobList.childCount)
        assertEquals("AB12 CDE", activity.row(0, R.id.jobVehicle))
        assertEquals("J-1001", activity.row(0, R.id.jobNumber))
        assertEquals("Hill Logistics", activity.row(0, R.id.jobCustomerName))
        assertEquals("2026-11-02", activity.row(0, R.id.jobCreatedAt))
        assertEquals("Pending", activity.row(0, R.id.jobStatus))
        assertEquals("In progress", activity.row(1, R.id.jobStatus))

        // Destroying the activity deletes the cached copy.
        controller.destroy()
        assertFalse(copy.exists())
    }

    @Test
    fun severalSharedFilesReceiveTheFirst() {
        // With ACTION_SEND_MULTIPLE, the first stream in the list is the one copied.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(SharedFileProvider.uriOf(file)))
        assertEquals("%PDF-1.4 invoice", open("workshop-token", intent).pendingFile!!.readText())
    }

    @Test
    fun notSignedInKeepsTheCopyAndAsksForSignIn() {
        // Without a user, the screen asks for sign-in and shows no retry button, but the copy has
        // still been made.
        val activity = open(null)
        assertEquals(activity.text(R.string.sign_in_required), activity.status.text.toString())
        assertEquals(View.GONE, activity.retry.visibility)
        assertTrue(activity.pendingFile!!.exists())
    }

    @Test
    fun noStreamOrAnUnreadableOneShowsShareError() {
        // Both a text share with no stream and a stream whose file was deleted show share_error.
        // In the second case no pendingFile is kept.
        val noStream = open("workshop-token", Intent(Intent.ACTION_SEND).setType("text/plain"))
        assertEquals(noStream.text(R.string.share_error), noStream.status.text.toString())
        file.delete()
        val unreadable = open("workshop-token")
        assertEquals(unreadable.text(R.string.share_error), unreadable.status.text.toString())
        assertNull(unreadable.pendingFile)
    }

    @Test
    fun vehicleAccountShowsAtMostTwentyFoldersOrNoMatch() {
        val folders = api.accounts.getJSONObject("fleet-token").getJSONArray("folders")
        // With 25 extra folders, this account puts the screen in vehicle mode and the list stops
        // at 20 rows.
        for (n in 1..25) folders.put(JSONObject().put("vehicleReg", "REG$n"))
        val activity = open("fleet-token").loaded()
        assertTrue(activity.vehicleMode)
        assertEquals(20, activity.jobList.childCount)
        assertEquals("KD21 FLT", activity.row(0, R.id.jobVehicle))
        assertEquals("Van 4", activity.row(0, R.id.jobCustomerName))

        // An account whose folders array is empty still loads, but it shows no_match instead of
        // rows.
        api.accounts.put("empty-fleet", JSONObject().put("folders", JSONArray()))
        val empty = open("empty-fleet").loaded()
        assertEquals(empty.text(R.string.no_match), empty.status.text.toString())
    }

    @Test
    fun failedLoadOffersRetryAndRetryLoadsAgain() {
        // An unknown token fails the load, showing load_failed with retry visible. Once the server
        // knows the token, retry loads its three jobs and hides the status.
        val activity = open("unknown-token").loaded()
        assertEquals(activity.text(R.string.load_failed), activity.status.text.toString())
        assertEquals(View.VISIBLE, activity.retry.visibility)

        api.accounts.put("unknown-token", api.accounts.getJSONObject("workshop-token"))
        activity.retry.performClick()
        waitFor { activity.jobList.childCount == 3 }
        assertEquals(View.GONE, activity.status.visibility)

        val noToken = open("workshop-token").loaded()
        // The user here carries a null token. Retry then ends in load_failed with retry visible
        // again, as AuthCompleteListener does when no token comes back.
        FirebaseAuth.getInstance().currentUser = FirebaseUser(null)
        noToken.retry.performClick()
        waitFor { noToken.status.visibility == View.VISIBLE }
        assertEquals(noToken.text(R.string.load_failed), noToken.status.text.toString())
        assertEquals(View.VISIBLE, noToken.retry.visibility)
    }

    @Test
    fun searchFiltersByJobNumberRegistrationAndCustomer() {
        val activity = open("workshop-token").loaded()
        // Search ignores case, and for registrations it ignores spaces: ab12cde finds the vehicle
        // AB12 CDE. Customer names match too, so HILL finds two jobs.
        activity.search.setText("j-1002")
        assertEquals(listOf("J-1002"), activity.rows())
        activity.search.setText("ab12cde")
        assertEquals(listOf("J-1001"), activity.rows())
        activity.search.setText("lm19 opq")
        assertEquals(listOf("J-1003"), activity.rows())
        activity.search.setText("HILL")
        assertEquals(listOf("J-1001", "J-1003"), activity.rows())

        // When nothing matches, the list is cleared and the status shows no_jobs_search_empty with
        // the search text, in italic and in the brand_accent_hi color.
        activity.search.setText("nobody")
        assertEquals(0, activity.jobList.childCount)
        assertEquals(activity.getString(R.string.no_jobs_search_empty, "nobody"), activity.status.text.toString())
        assertEquals(Typeface.ITALIC, activity.status.typeface.style and Typeface.ITALIC)
        assertEquals(activity.getColor(R.color.brand_accent_hi), activity.status.currentTextColor)
    }

    @Test
    fun savingToAJobShowsSuccessAndClosesAfterTwoSeconds() {
        val activity = open("workshop-token").loaded()
        // Tapping a row selects it and shows the save bar, with the job number on the button.
        activity.jobList.getChildAt(1).performClick()
        assertTrue(activity.jobList.getChildAt(1).isSelected)
        assertEquals(View.VISIBLE, activity.saveBar.visibility)
        assertEquals("Save to J-1002", activity.saveBtn.text.toString())

        // The upload goes to jobs/<job id>/documents with the original name, the MIME type and the
        // copy's bytes. The success panel then shows the job number and registration, and the save
        // bar hides.
        activity.saveBtn.performClick()
        waitFor { activity.successJobText.text.isNotEmpty() }
        val upload = api.uploads.single()
        assertEquals("/api/jobs/j-102/documents", upload.path)
        assertEquals(file.name, upload.fileName)
        assertEquals("application/pdf", upload.type)
        assertEquals("%PDF-1.4 invoice", String(upload.bytes))
        assertEquals("Saved to J-1002", activity.successJobText.text.toString())
        assertEquals("XY70 ZZT", activity.successReg.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutContent).visibility)
        assertEquals(View.GONE, activity.saveBar.visibility)

        assertFalse(activity.isFinishing)
        // The activity finishes only after two seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newVehicleRowSavesToANewFolder() {
        val activity = open("fleet-token").loaded()
        // In vehicle mode, a registration that matches no folder yields one row marked NEW. Its
        // save button shows the registration without the space.
        activity.search.setText("ab99 new")
        assertEquals(1, activity.jobList.childCount)
        assertEquals("NEW", activity.row(0, R.id.jobNumber))
        activity.jobList.getChildAt(0).performClick()
        assertEquals("Save to AB99NEW", activity.saveBtn.text.toString())

        activity.saveBtn.performClick()
        waitFor { activity.successJobText.text.isNotEmpty() }
        // This row uploads through the folders path, and the server afterwards lists the new
        // folder under the account.
        assertEquals("/api/documents/folders/AB99NEW/documents", api.uploads.single().path)
        assertEquals("Saved", activity.successJobText.text.toString())
        assertEquals("AB99NEW", activity.successReg.text.toString())
        assertTrue(api.accounts.getJSONObject("fleet-token").getJSONArray("folders").toString().contains("AB99NEW"))
    }

    @Test
    fun failedSaveShowsTheErrorAndSavingAgainWorks() {
        val activity = open("workshop-token").loaded()
        activity.jobList.getChildAt(0).performClick()
        val jobs = api.accounts.getJSONObject("workshop-token").getJSONArray("jobs")
        // The selected job is removed on the server, so the upload fails. The failure shows
        // share_send_failed, re-enables the button with its label, and clears saving.
        val job = jobs.remove(0)

        activity.saveBtn.performClick()
        waitFor { activity.saveError.visibility == View.VISIBLE }
        assertEquals(activity.text(R.string.share_send_failed), activity.status.text.toString())
        assertTrue(activity.saveBtn.isEnabled)
        assertEquals("Save to J-1001", activity.saveBtn.text.toString())
        assertFalse(activity.saving)

        // Putting the job back lets the same button upload again. uploads holds only the upload
        // that succeeded.
        jobs.put(job)
        activity.saveBtn.performClick()
        waitFor { activity.successJobText.text.isNotEmpty() }
        assertEquals("/api/jobs/j-101/documents", api.uploads.single().path)
    }

    @Test
    fun saveWithoutAFileShowsNoFile() {
        val activity = open("workshop-token").loaded()
        activity.jobList.getChildAt(0).performClick()
        // With pendingFile cleared, Save shows share_no_file right away, without any wait, and
        // saving stays false.
        activity.pendingFile = null
        activity.saveBtn.performClick()
        assertEquals(activity.text(R.string.share_no_file), activity.status.text.toString())
        assertFalse(activity.saving)
    }

    @Test
    fun cancelClosesTheScreen() {
        val activity = open("workshop-token").loaded()
        // Cancel finishes the activity.
        activity.cancelBtn.performClick()
        assertTrue(activity.isFinishing)
    }
}
