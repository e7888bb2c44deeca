package com.mitara.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import i5.p_2
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Plays the app that shares a file: serves files by path under its authority, as Android's providers do. */
class SharedFileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = File(uri.path!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.mitara.test.files"

        /** Registers the provider in this sandbox and gives the content URI of the file. */
        fun uriOf(file: File): Uri {
            Robolectric.setupContentProvider(SharedFileProvider::class.java, AUTHORITY)
            return Uri.parse("content://$AUTHORITY${file.absolutePath}")
        }
    }
}

/** Runs the main looper until the condition holds, giving OkHttp's threads time to answer. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/** Plays the engine's side of a method call: keeps the one answer. */
class Reply : p_2 {
    var answer: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun c(result: Any?) { answer = result }
    override fun b(code: String, message: String?, details: Any?) { error = code }
    override fun a() { notImplemented = true }
}
