/*
 * Receives a file shared from another app, copies it into the app's cache, and then shows a
 * searchable list of jobs or vehicles that the user can pick as the file's destination. onCreate
 * works out the incoming stream, its name and its MIME type, and starts loading only when the copy
 * succeeds and a Firebase user is signed in. beginLoading plays a letter-by-letter wordmark
 * animation and requests the user's ID token, passing the result to AuthCompleteListener.
 * parseJobs and parseVehicles turn JSON arrays into JobItem lists; filterJobs rebuilds the rows
 * from allJobs and the search text; selectJob, resetSaveState and showStatus drive the save bar
 * and status line. The animator, pendingRunnable and cached copy are shared state that
 * beginLoading, stopAnimations and onDestroy clear before replacing or leaving it.
 */
package com.mitara.app

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth

import callbacks.AuthCompleteListener

import app.share.JobClickListener
import app.share.JobItem
import app.share.SearchWatcher
import app.share.ShareAnimationRunnable
import app.share.ShareClickListener
import app.share.ShareFactory
import app.share.StatusStyle

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShareActivity : Activity() {
    companion object {
        /** The company web API's base address; starts and tests point it at the local stand-in. */
        var apiBase = "https://app.example"
    }

    // ── Views ────────────────────────────────────────────────────────────────
    lateinit var root: ViewGroup
    lateinit var titleText: TextView
    lateinit var subtitleText: TextView
    lateinit var status: TextView
    lateinit var retry: Button
    lateinit var search: EditText
    lateinit var jobList: LinearLayout
    lateinit var wordmarkAnim: LinearLayout
    lateinit var wordmarkLetters: List<TextView>
    lateinit var headerLayout: LinearLayout
    lateinit var saveBar: LinearLayout
    lateinit var saveSpinner: ProgressBar
    lateinit var saveBtn: Button
    lateinit var saveError: TextView
    lateinit var cancelBtn: Button
    lateinit var successJobText: TextView
    lateinit var successReg: TextView

    var animator: ObjectAnimator? = null
    /**
     * Bound to the main looper, so delayed runnables posted here run on the UI thread and may
     * touch views.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The one delayed runnable in flight. It is kept so that beginLoading, stopAnimations and
     * onDestroy can remove it before it fires, and so that repeated loads never stack several.
     */
    var pendingRunnable: Runnable? = null

    // ── Shared file ──────────────────────────────────────────────────────────
    var pendingFile: File? = null
    /**
     * Holds the unsanitised display name. The cache file uses a cleaned copy. These defaults
     * remain only when no share was copied.
     */
    var sharedName: String = "shared.bin"
    var sharedMime: String = "application/octet-stream"

    // ── Jobs ─────────────────────────────────────────────────────────────────
    val httpClient = lazy { ShareFactory(0)() as OkHttpClient }
    /**
     * The full list that filterJobs reads. visibleJobs is replaced with a new ArrayList on each
     * filter, so any other holder of the old reference keeps a stale list.
     */
    val allJobs = ArrayList<JobItem>()
    var visibleJobs = ArrayList<JobItem>()
    /**
     * Cleared by resetSaveState; nothing in this class sets it.
     */
    var saving = false

    // ── Vehicles / selection ─────────────────────────────────────────────────
    var vehicleMode = false
    /**
     * Can be the synthetic new-vehicle item, whose id is the normalised registration typed in
     * search.
     */
    var selectedJob: JobItem? = null
    /**
     * Points at a row inside jobList. The row is discarded whenever filterJobs clears the list,
     * which is why filterJobs nulls this field and rebinds it.
     */
    var selectedView: View? = null

    // ── Lifecycle ────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        root              = findViewById(R.id.root)
        headerLayout      = findViewById(R.id.header)
        jobList           = findViewById(R.id.jobList)
        wordmarkAnim      = findViewById(R.id.wordmarkAnim)
        wordmarkLetters   = listOf(
            findViewById(R.id.wl1), findViewById(R.id.wl2), findViewById(R.id.wl3),
            findViewById(R.id.wl4), findViewById(R.id.wl5), findViewById(R.id.wl6),
        )
        status            = findViewById(R.id.status)
        retry             = findViewById(R.id.retry)
        search            = findViewById(R.id.search)
        saveBar           = findViewById(R.id.saveBar)
        saveSpinner       = findViewById(R.id.saveSpinner)
        saveBtn           = findViewById(R.id.saveBtn)
        saveError         = findViewById(R.id.saveError)
        cancelBtn         = findViewById(R.id.cancelBtn)
        titleText         = findViewById(R.id.title)
        subtitleText      = findViewById(R.id.subtitle)
        successJobText    = findViewById(R.id.successJobText)
        successReg        = findViewById(R.id.successReg)

        // The three buttons share one listener type and are told apart only by the integer.
        cancelBtn.setOnClickListener(ShareClickListener(this, 0))
        retry.setOnClickListener(ShareClickListener(this, 1))
        saveBtn.setOnClickListener(ShareClickListener(this, 2))

        // Highlight the fourth letter of the wordmark.
        val wordmark = SpannableString("VANTOR")
        // Span 3 to 4 colours the single character at index 3. Exclusive-exclusive keeps the span
        // from growing if text is inserted at its edges.
        wordmark.setSpan(ForegroundColorSpan(0xFFFFB534.toInt()), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.wm).text = wordmark

        search.addTextChangedListener(SearchWatcher(this, 0))

        val incomingIntent = intent
        // Any other action, or no intent, leaves shareUri null and ends in the share_error status
        // at the bottom of onCreate.
        val isShare = incomingIntent?.action == Intent.ACTION_SEND ||
            incomingIntent?.action == Intent.ACTION_SEND_MULTIPLE
        // A multiple-item share carries a list of streams; the first one is received.
        val shareUri: Uri? = if (!isShare) null else if (incomingIntent.action == Intent.ACTION_SEND_MULTIPLE)
            (if (Build.VERSION.SDK_INT >= 33) incomingIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") incomingIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))?.firstOrNull()
            else if (Build.VERSION.SDK_INT >= 33) incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM)

        if (shareUri != null) {
            val resolver = contentResolver
            // A failed query, a null cursor, an empty cursor or a missing DISPLAY_NAME column all
            // give null, which falls back to a timestamped name.
            val resolvedName = try {
                resolver.query(shareUri, null, null, null, null)?.use { c ->
                    val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (c.moveToFirst() && nameIdx >= 0) c.getString(nameIdx) else null
                }
            } catch (e: Exception) { null }
            val name = resolvedName
                ?: "shared_${System.currentTimeMillis()}"
            // Prefers the type declared on the intent, then the provider's type, then a generic
            // binary type.
            val mime = incomingIntent?.type ?: resolver.getType(shareUri)
                ?: "application/octet-stream"

            // Path separators are replaced so the name cannot point outside cacheDir; for example,
            // "a/b.pdf" becomes "a_b.pdf".
            val localName = name.replace('/', '_').replace('\\', '_')
            // The millisecond prefix keeps two shares of the same name apart in the cache.
            val tmp = File(cacheDir, "share_${System.currentTimeMillis()}_$localName")
            // If opening the stream throws, input becomes null and control falls through to the
            // error status.
            val input: InputStream? = try { resolver.openInputStream(shareUri) } catch (e: Exception) { null }
            if (input != null) {
                val copied = try {
                    // use closes both streams even when copyTo throws; a throw makes copied false.
                    input.use { ins -> FileOutputStream(tmp).use { outs -> ins.copyTo(outs) } }
                    true
                } catch (e: Exception) { false }
                if (copied) {
                    pendingFile = tmp
                    sharedName = name
                    sharedMime = mime
                    // Without a signed-in user, the copied file is kept but nothing loads;
                    // beginLoading repeats this check on its own.
                    if (FirebaseAuth.getInstance().currentUser == null) {
                        showStatus(getString(R.string.sign_in_required), false, false)
                    } else {
                        beginLoading()
                    }
                    // The return skips the generic error. Every failed step, whether no URI, no
                    // stream or a failed copy, reaches the share_error status below.
                    return
                }
            }
        }
        showStatus(getString(R.string.share_error), false, false)
    }

    override fun onDestroy() {
        animator?.cancel(); animator = null
        // The queued runnable is removed so it cannot run against a destroyed activity.
        pendingRunnable?.let { handler.removeCallbacks(it) }; pendingRunnable = null
        // The cached copy is deleted on every destroy, so pendingFile is valid only while this
        // activity lives.
        try { pendingFile?.delete() } catch (e: Exception) {}
        super.onDestroy()
    }

    // ── Filtering ────────────────────────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    fun filterJobs(text: String) {
        // For example, " AB 12 " gives query "ab 12" and queryNoSpace "ab12". A registration "AB12
        // CDE" then fails the plain contains check but matches through regNoSpace "ab12cde".
        val query = text.trim().lowercase()
        val queryNoSpace = query.replace(" ", "")
        visibleJobs = ArrayList(
            if (query.isEmpty()) allJobs
            else allJobs.filter {
                val reg = it.vehicleReg.lowercase()
                val regNoSpace = reg.replace(" ", "")
                // A job is kept when the query appears in its job number, its registration with or
                // without spaces, or its customer name; all comparisons are lowercase.
                it.jobNumber.lowercase().contains(query) ||
                    reg.contains(query) ||
                    regNoSpace.contains(queryNoSpace) ||
                    it.customerName.lowercase().contains(query)
            }
        )

        jobList.removeAllViews()
        status.visibility = View.GONE
        retry.visibility = View.GONE

        val sel = selectedJob
        // Rows are recreated below, so the old selected view is always dropped. The selection
        // itself survives only when its id is still among the visible jobs, or is the new-vehicle
        // row that the unchanged search text offers again.
        if (sel != null && visibleJobs.any { it.id == sel.id }) {
            selectedView = null // re-bind on render below
        } else if (sel != null && !(vehicleMode && visibleJobs.isEmpty() && sel.id == queryNoSpace.uppercase())) {
            selectedJob = null
            selectedView = null
            saveBar.visibility = View.GONE
            saveError.visibility = View.GONE
        } else {
            selectedView = null
        }

        // In vehicle mode, typed text with no matches becomes a single selectable row. Otherwise
        // the status explains whether the search or the list itself is empty.
        if (visibleJobs.isEmpty()) {
            val typed = search.text?.toString()?.trim().orEmpty()
            if (vehicleMode && typed.isNotEmpty()) {
                val normalized = typed.uppercase().replace(" ", "")
                jobList.removeAllViews()
                status.visibility = View.GONE; retry.visibility = View.GONE
                // The arguments follow parseJobs' order: the normalised text serves as both id and
                // registration, and the label takes the customer-name slot.
                val item = JobItem(normalized, "", normalized,
                    "File to new vehicle", "", "")
                val row = layoutInflater.inflate(R.layout.item_job, jobList, false)
                row.findViewById<TextView>(R.id.jobVehicle).text = item.vehicleReg
                row.findViewById<TextView>(R.id.jobNumber).text = "NEW"
                row.findViewById<TextView>(R.id.jobCustomerName).text = "File to new vehicle"
                row.findViewById<TextView>(R.id.jobCreatedAt).text = ""
                bindStatusChip(row.findViewById(R.id.jobStatus), "")
                row.setOnClickListener(JobClickListener(this, row, item, 1))
                // This re-marks the row when the user had already picked this new-vehicle entry
                // before the list was rebuilt.
                if (selectedJob?.id == item.id) { row.isSelected = true; selectedView = row }
                jobList.addView(row)
                return
            }
            if (allJobs.isNotEmpty() && typed.isNotEmpty()) {
                // A search miss is shown as an error (italic, accent colour), while an empty list
                // uses the normal style.
                showStatus(getString(R.string.no_jobs_search_empty, typed), false, true)
            } else {
                showStatus(getString(R.string.no_jobs), false, false)
            }
            return
        }

        val inflater = layoutInflater
        visibleJobs.forEach { job ->
            val row = inflater.inflate(R.layout.item_job, jobList, false)
            row.findViewById<TextView>(R.id.jobVehicle).text = job.vehicleReg
            row.findViewById<TextView>(R.id.jobNumber).text =
                if (job.jobNumber.isEmpty()) "—" else job.jobNumber
            row.findViewById<TextView>(R.id.jobCustomerName).text = job.customerName
            row.findViewById<TextView>(R.id.jobCreatedAt).text =
                if (job.createdAt.length >= 10) job.createdAt.substring(0, 10) else job.createdAt
            bindStatusChip(row.findViewById(R.id.jobStatus), job.status)
            row.setOnClickListener(JobClickListener(this, row, job, 0))
            if (selectedJob?.id == job.id) { row.isSelected = true; selectedView = row }
            jobList.addView(row)
        }
    }

    // ── Selection ────────────────────────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    fun bindStatusChip(chip: TextView, statusRaw: String) {
        val raw = statusRaw.trim()
        if (raw.isEmpty()) { chip.visibility = View.GONE; return }
        chip.visibility = View.VISIBLE
        // Spaces become underscores before matching, so "In Progress" gives "in_progress" and
        // takes the in-progress style. An unknown value such as "on hold" falls to the grey
        // default with the label "On hold".
        val key = raw.lowercase().replace(" ", "_")
        val (bg, fg, label) = when (key) {
            "pending" -> StatusStyle(0xFFFFF3CD.toInt(), 0xFF92681A.toInt(), "Pending")
            "inprogress", "in_progress" -> StatusStyle(0xFFDBEAFE.toInt(), 0xFF1E40AF.toInt(), "In progress")
            "paid" -> StatusStyle(0xFFD1FAE5.toInt(), 0xFF065F46.toInt(), "Paid")
            "canceled", "cancelled" -> StatusStyle(0xFFF3F4F6.toInt(), 0xFF6B7280.toInt(), "Cancelled")
            else -> StatusStyle(0xFFF3F4F6.toInt(), 0xFF6B7280.toInt(), raw.replaceFirstChar { it.uppercase() })
        }
        val pill = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A 999dp radius is far larger than any chip, so the background is drawn with fully
            // rounded ends whatever the chip's height.
            cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 999f, resources.displayMetrics)
            setColor(bg)
        }
        chip.background = pill
        chip.setTextColor(fg)
        chip.text = label
    }

    fun selectJob(row: View, job: JobItem) {
        // A repeated tap on the same row for the same job changes nothing, so the save bar's
        // current state stays as it is.
        if (selectedView === row && selectedJob?.id == job.id) return
        selectedView?.isSelected = false
        selectedView = row
        row.isSelected = true
        selectedJob = job
        // The label depends on vehicleMode through buildSaveLabel; for example, "Save to AB12" in
        // vehicle mode or "Save to job" for a job with no number.
        saveBtn.text = buildSaveLabel(job)
        saveBtn.isEnabled = true
        saveBar.visibility = View.VISIBLE
        saveError.visibility = View.GONE
        saveSpinner.visibility = View.GONE
    }

    fun buildSaveLabel(job: JobItem): String =
        if (vehicleMode) "Save to ${job.vehicleReg}"
        else "Save to ${if (job.jobNumber.isEmpty()) "job" else job.jobNumber}"

    /**
     * Returns the bar to an editable state. It re-enables every row, shows cancel and the error
     * line, and rebuilds the button label from the current selection, or uses the default text if
     * nothing is selected.
     */
    fun resetSaveState() {
        saving = false
        saveSpinner.visibility = View.GONE
        saveBtn.isEnabled = true
        cancelBtn.visibility = View.VISIBLE
        saveError.visibility = View.VISIBLE
        for (i in 0 until jobList.childCount) jobList.getChildAt(i).isEnabled = true
        saveBtn.text = selectedJob?.let { buildSaveLabel(it) } ?: getString(R.string.btn_save)
    }

    // ── List loading ─────────────────────────────────────────────────────────
    @Throws(JSONException::class)
    fun parseVehicles(json: String): ArrayList<JobItem> {
        // A malformed array makes the JSONArray constructor throw JSONException, which is passed
        // on to the caller.
        val array = JSONArray(json)
        val vehicles = ArrayList<JobItem>(array.length())
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped.
            val item: JSONObject = array.optJSONObject(i) ?: continue
            val reg = item.optString("vehicleReg", "")
            // Vehicles without a registration are dropped. The registration fills both the id and
            // registration slots, name falls back to the registration, and lastUpdatedAt fills the
            // created-at slot.
            if (reg.isEmpty()) continue
            vehicles.add(JobItem(reg, "", reg, item.optString("name", reg),
                item.optString("lastUpdatedAt", ""), ""))
        }
        return vehicles
    }

    @Throws(JSONException::class)
    fun parseJobs(json: String): ArrayList<JobItem> {
        val array = JSONArray(json)
        val jobs = ArrayList<JobItem>(array.length())
        for (i in 0 until array.length()) {
            // Unlike parseVehicles, entries are kept even if every field is missing; optString
            // then yields empty strings, so the number shows as "—" and the status chip is hidden.
            val item: JSONObject = array.optJSONObject(i) ?: continue
            jobs.add(JobItem(
                item.optString("id"),
                item.optString("jobNumber", ""),
                item.optString("vehicleReg", ""),
                item.optString("customerName", ""),
                item.optString("createdAt", ""),
                item.optString("status", ""),
            ))
        }
        return jobs
    }

    fun showStatus(msg: String, canRetry: Boolean, isError: Boolean) {
        // Any running loading animation fades out before the message appears.
        stopAnimations()
        status.text = msg
        status.setTypeface(null, if (isError) Typeface.ITALIC else Typeface.NORMAL)
        val color = if (isError) R.color.brand_accent_hi else R.color.text_low
        status.setTextColor(resources.getColor(color, theme))
        status.visibility = View.VISIBLE
        retry.visibility = if (canRetry) View.VISIBLE else View.GONE
    }

    // ── Animations ───────────────────────────────────────────────────────────
    fun beginLoading() {
        retry.visibility = View.GONE
        status.visibility = View.GONE
        jobList.removeAllViews()

        // The previous animator and delayed runnable are cleared first, so calling this again, as
        // a retry does, restarts cleanly.
        animator?.cancel(); animator = null
        pendingRunnable?.let { handler.removeCallbacks(it) }; pendingRunnable = null

        wordmarkAnim.animate().cancel()
        wordmarkAnim.alpha = 1f
        wordmarkAnim.visibility = View.VISIBLE

        wordmarkLetters.forEachIndexed { i, letter ->
            letter.animate().cancel()
            letter.alpha = 0f
            // Each of the six letters fades in over 120 ms, and each starts 80 ms after the
            // previous one. The last letter starts at 400 ms and finishes at 520 ms.
            letter.animate().alpha(1f).setDuration(120).setStartDelay(i * 80L).start()
        }
        pendingRunnable = ShareAnimationRunnable(this, 2).also {
            // Posted at 6 × 80 + 120 = 600 ms, which is after the last letter has finished fading
            // in.
            handler.postDelayed(it, wordmarkLetters.size * 80L + 120L)
        }

        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) { showStatus(getString(R.string.sign_in_required), false, false); return }
        // forceRefresh false lets Firebase return its cached token while it is still valid.
        user.getIdToken(false).addOnCompleteListener(AuthCompleteListener(this, 16))
    }

    fun stopAnimations() {
        animator?.cancel(); animator = null
        pendingRunnable?.let { handler.removeCallbacks(it) }; pendingRunnable = null
        wordmarkLetters.forEach { it.animate().cancel() }
        // The 200 ms fade and its end action run only when the wordmark is showing, so a second
        // call does not restart them.
        if (wordmarkAnim.visibility == View.VISIBLE) {
            wordmarkAnim.animate().cancel()
            wordmarkAnim.animate().alpha(0f).setDuration(200)
                .withEndAction(ShareAnimationRunnable(this, 1)).start()
        }
    }
}
