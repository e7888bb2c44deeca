/*
 * Opens MainActivity on a generated two-page PDF and sends calls straight to the handlers
 * registered for the share and pdf channels, checking the answer left in each Reply. The share
 * channel hands out the cached copy once. The pdf channel counts pages and renders a page to PNG
 * at a given width. Bad input is mapped to the error codes ARG, NOT_FOUND, RANGE and PDF_ERROR,
 * and unknown methods answer not implemented.
 */
package app.share

import android.content.Intent
import com.mitara.app.MainActivity
import com.mitara.app.Reply
import com.mitara.app.SharedFileProvider
import i5.n_2
import i5.q_2
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class PdfMethodHandlerTest {
    private lateinit var pdf: File

    /** A two-page PDF of 200 x 400 points, the first page with a black square. */
    @Before
    fun makePdf() {
        pdf = File.createTempFile("doc", ".pdf")
        PDDocument().use { doc ->
            repeat(2) { doc.addPage(PDPage(PDRectangle(200f, 400f))) }
            // PDF coordinates start at the bottom-left, so a 100-point square from y 300 to 400
            // sits in the page's top-left corner.
            PDPageContentStream(doc, doc.getPage(0)).use { it.addRect(0f, 300f, 100f, 100f); it.fill() }
            doc.save(pdf)
        }
    }

    /**
     * setup() runs onCreate, which copies the PDF and registers both handlers, so each test opens
     * the activity before sending anything.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW).setDataAndType(SharedFileProvider.uriOf(pdf), "application/pdf")).setup().get()

    private fun send(channel: String, method: String, args: Any? = null) =
        Reply().also { q_2.handlers.getValue(channel).onMethodCall(n_2(method, args), it) }

    private fun pages(method: String, vararg args: Pair<String, Any?>) = send(MainActivity.PDF_CHANNEL, method, mapOf(*args))

    @Test
    fun sharedPdfIsHandedOutOnce() {
        open()
        val path = send(MainActivity.SHARE_CHANNEL, "getSharedPdf").answer as String
        // The answer is the path of a copy with the source's bytes. A second request gets null
        // because the path is handed out only once.
        assertTrue(File(path).readBytes().contentEquals(pdf.readBytes()))
        assertNull(send(MainActivity.SHARE_CHANNEL, "getSharedPdf").answer)
        assertTrue(send(MainActivity.SHARE_CHANNEL, "other").notImplemented)
    }

    @Test
    fun countsAndRendersPages() {
        open()
        assertEquals(2, pages("getPageCount", "path" to pdf.path).answer)

        // A width of 300 on a 200-point page scales by 1.5, so the 400-point height becomes 600
        // pixels.
        val png = ByteBuffer.wrap(pages("renderPage", "path" to pdf.path, "page" to 0, "width" to 300).answer as ByteArray)
        // A PNG begins with this signature, and its header keeps the width and height as
        // big-endian ints at bytes 16 and 20.
        assertEquals(0x89504E47.toInt(), png.getInt(0))
        assertEquals(300, png.getInt(16))
        assertEquals(600, png.getInt(20))
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(png.array(), 0, png.limit())
        // At a scale of 1.5 the square covers pixels 0 to 149 from the top-left. So (10, 10) is
        // opaque black and (290, 590), near the bottom-right, is opaque white.
        assertEquals(0xFF000000.toInt(), bitmap.getPixel(10, 10))
        assertEquals(0xFFFFFFFF.toInt(), bitmap.getPixel(290, 590))
    }

    @Test
    fun badCallsAnswerTheirErrors() {
        open()
        val missing = File(pdf.parentFile, "missing.pdf").path
        val notPdf = File.createTempFile("text", ".pdf").apply { writeText("plain text") }.path
        // A missing path or a zero width answers ARG. Page 2 is out of range because pages count
        // from 0. Plain text that only has a .pdf name answers PDF_ERROR.
        assertEquals("ARG", pages("getPageCount").error)
        assertEquals("ARG", pages("renderPage", "path" to pdf.path, "page" to 0, "width" to 0).error)
        assertEquals("NOT_FOUND", pages("getPageCount", "path" to missing).error)
        assertEquals("NOT_FOUND", pages("renderPage", "path" to missing, "page" to 0, "width" to 10).error)
        assertEquals("RANGE", pages("renderPage", "path" to pdf.path, "page" to 2, "width" to 10).error)
        assertEquals("PDF_ERROR", pages("getPageCount", "path" to notPdf).error)
        assertEquals("PDF_ERROR", pages("renderPage", "path" to notPdf, "page" to 0, "width" to 10).error)
        assertTrue(pages("rotate").notImplemented)
    }
}
