package com.mitara.app

import android.content.Intent
import i5.n_2
import i5.q_2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the main screen, not a test: mvn -B -ntp test -Dtest=PdfStart -Dpdf.file=PATH. It opens
 * MainActivity with the PDF, then plays the engine's part on the two method channels; the page
 * is written to target/page-0.png.
 */
@RunWith(RobolectricTestRunner::class)
class PdfStart {
    @Test
    fun start() {
        val pdf = File(System.getProperty("pdf.file") ?: error("give -Dpdf.file=PATH"))
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(SharedFileProvider.uriOf(pdf), "application/pdf")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val share = q_2.handlers.getValue(MainActivity.SHARE_CHANNEL)
        val pages = q_2.handlers.getValue(MainActivity.PDF_CHANNEL)
        fun send(handler: i5.o_2, method: String, args: Any?) =
            Reply().also { handler.onMethodCall(n_2(method, args), it) }
        val path = send(share, "getSharedPdf", null).answer as String?
        println("getSharedPdf: $path")
        println("getSharedPdf again: ${send(share, "getSharedPdf", null).answer}")
        val count = send(pages, "getPageCount", mapOf("path" to path))
        println("getPageCount: ${count.answer ?: count.error}")
        val page = send(pages, "renderPage", mapOf("path" to path, "page" to 0, "width" to 800))
        val png = page.answer as ByteArray?
        if (png != null) {
            File("target/page-0.png").writeBytes(png)
            println("renderPage: ${png.size} bytes of PNG in target/page-0.png")
        } else println("renderPage: ${page.error}")
    }
}
