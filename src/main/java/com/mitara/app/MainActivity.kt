package com.mitara.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.share.PdfMethodHandler
import i5.q_2
import java.io.File
import java.io.FileOutputStream

/**
 * The app's main (Flutter) screen. The engine that draws it is not part of this code; this class
 * keeps the PDF opened with the app and answers the engine's PDF calls on two method channels.
 */
class MainActivity : Activity() {
    /** The cached copy of the PDF this screen was opened with; handed out once. */
    var sharedPdfPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        if (intent?.action == Intent.ACTION_VIEW && uri != null) {
            // A PDF that can't be read leaves sharedPdfPath null.
            sharedPdfPath = try {
                val copy = File(cacheDir, "shared_${System.currentTimeMillis()}.pdf")
                contentResolver.openInputStream(uri)!!.use { ins ->
                    FileOutputStream(copy).use { outs -> ins.copyTo(outs) }
                }
                copy.path
            } catch (e: Exception) { null }
        }
        q_2(SHARE_CHANNEL).b(PdfMethodHandler(this, 0))
        q_2(PDF_CHANNEL).b(PdfMethodHandler(this, 1))
    }

    companion object {
        const val SHARE_CHANNEL = "com.mitara.app/share"
        const val PDF_CHANNEL = "com.mitara.app/pdf"
    }
}
