/*
 * Answers method calls for PDF work, and selector fixes the role for the lifetime of the instance.
 * With selector 0 it hands out activity.sharedPdfPath for getSharedPdf and then clears it, so a
 * second call passes null. Any other selector serves getPageCount and renderPage. Each of those
 * opens the file read-only with PdfRenderer, replies through result, and closes whatever it opened
 * in finally, including after an early return. Problems become result.b calls with a short code
 * (ARG, NOT_FOUND, RANGE, PDF_ERROR) and a message, and names that match nothing go to result.a.
 */
package app.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.mitara.app.MainActivity
import i5.n_2
import i5.o_2
import i5.p_2
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.sqrt

class PdfMethodHandler(private val activity: MainActivity, private val selector: Int) :
    o_2 {
    override fun onMethodCall(call: n_2, result: p_2) {
        when (selector) {
            0 -> {
                if (call.a == "getSharedPdf") {
                    result.c(activity.sharedPdfPath)
                    // Cleared right after reading so the same shared path is delivered only once.
                    activity.sharedPdfPath = null
                } else {
                    result.a()
                }
            }

            else -> {
                when (call.a) {
                    "getPageCount" -> {
                        val path = call.a("path") as String?
                        if (path == null) {
                            result.b("ARG", "path is required", null)
                            return
                        }

                        var pfd: ParcelFileDescriptor? = null
                        var renderer: PdfRenderer? = null

                        try {
                            val file = File(path)
                            if (!file.exists()) {
                                result.b("NOT_FOUND", "PDF file not found: $path", null)
                                return
                            }

                            // PdfRenderer needs a seekable descriptor. A failure to open the file,
                            // or a corrupt PDF, throws here and ends in the PDF_ERROR branch.
                            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

                            renderer = PdfRenderer(pfd)

                            result.c(renderer.pageCount)

                        } catch (e: Exception) {
                            result.b("PDF_ERROR", "Could not open PDF: ${e.message}", null)
                        } finally {
                            // Closes the renderer before the descriptor it reads from, each in its
                            // own try so one failing close does not skip the other.
                            try { renderer?.close() } catch (_: Exception) {}
                            try { pfd?.close() } catch (_: Exception) {}
                        }
                    }

                    "renderPage" -> {
                        val path = call.a("path") as String?
                        val page = call.a("page") as Int?
                        val targetWidth = call.a("width") as Int?

                        if (path == null || page == null || targetWidth == null || targetWidth <= 0) {
                            result.b("ARG", "path, page, width required (width > 0)", null)
                            return
                        }

                        var pfd: ParcelFileDescriptor? = null
                        var renderer: PdfRenderer? = null
                        var pdfPage: PdfRenderer.Page? = null
                        var bmp: Bitmap? = null

                        try {
                            val file = File(path)
                            if (!file.exists()) {
                                result.b("NOT_FOUND", "PDF file not found: $path", null)
                                return
                            }

                            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                            renderer = PdfRenderer(pfd)

                            // Pages are zero-based, so the valid indices run from 0 to pageCount -
                            // 1.
                            if (page < 0 || page >= renderer.pageCount) {
                                result.b("RANGE", "Page $page out of bounds (count ${renderer.pageCount})", null)
                                return
                            }

                            // PdfRenderer allows only one page open at a time. This one is closed
                            // in finally, before the renderer.
                            pdfPage = renderer.openPage(page)

                            val aspect = pdfPage.width.toFloat() / pdfPage.height.toFloat()
                            // Keeps the page's aspect ratio. A 612x792 page at width 1000 gives
                            // aspect 0.7727 and height 1294. coerceAtLeast(1) stops an extremely
                            // wide page from producing height 0.
                            val targetHeight = (targetWidth / aspect).toInt().coerceAtLeast(1)

                            val MAX_PIXELS = 8_000_000L

                            val rawPixels = targetWidth.toLong() * targetHeight

                            // Scale both sides down evenly so the bitmap stays under MAX_PIXELS
                            val scale = if (rawPixels > MAX_PIXELS) {
                                // Example: width 4000 on a 612x792 page gives height 5176 and
                                // 20,704,000 raw pixels. The scale is sqrt(8e6 / 20,704,000) ≈
                                // 0.6216, giving 2486x3217 = 7,997,462 pixels. Truncating each
                                // side keeps the product at or below the cap.
                                sqrt(MAX_PIXELS.toDouble() / rawPixels)
                            } else {
                                1.0
                            }

                            val scaledWidth = (targetWidth * scale).toInt().coerceAtLeast(1)
                            val scaledHeight = (targetHeight * scale).toInt().coerceAtLeast(1)

                            // ARG_8888 uses 4 bytes per pixel, so the pixel cap bounds this bitmap
                            // at about 32 MB.
                            bmp = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)

                            // Render PDF onto bitmap
                            val canvas = Canvas(bmp)
                            // PDF pages can leave areas transparent, so painting white first gives
                            // the PNG an opaque background.
                            canvas.drawColor(Color.WHITE)

                            // With a null clip and a null transform, the page is scaled to fill
                            // the whole bitmap. This does not distort it, because the bitmap keeps
                            // the page's aspect ratio.
                            pdfPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            val out = ByteArrayOutputStream()
                            // PNG is lossless, so the quality value 100 has no effect. The encoded
                            // bytes are what result.c receives.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)

                            result.c(out.toByteArray())

                        } catch (e: Exception) {
                            result.b("PDF_ERROR", "Could not render page: ${e.message}", null)
                        } finally {
                            // The bitmap is recycled after its PNG bytes were copied out. The
                            // page, renderer and descriptor then close in that order.
                            try { bmp?.recycle() } catch (_: Exception) {}
                            try { pdfPage?.close() } catch (_: Exception) {}
                            try { renderer?.close() } catch (_: Exception) {}
                            try { pfd?.close() } catch (_: Exception) {}
                        }
                    }
                    else -> result.a()
                }
            }
        }
    }
}
