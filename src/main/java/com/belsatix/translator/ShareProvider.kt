/*
 * Hands other apps read-only streams of files kept directly in noBackupFilesDir/share, found by
 * the last segment of a content URI. openFile allows only mode "r" and resolves the name through
 * fileOf before any descriptor is opened. getType answers from the name's extension alone. Every
 * write method throws, and query gives no cursor.
 */
package com.belsatix.translator

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

// Serves, read-only, the rendered replies that MainActivity.shareAudio hands out as
// content://<package>.files/<file name>: only files lying directly in noBackupFilesDir/share.
class ShareProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * A URI with no last segment names the share folder itself, which fails isFile. The parent
     * check throws FileNotFoundException unless the file lies directly in share, so a directory, a
     * missing file or a name outside share all fail the same way.
     */
    private fun fileOf(uri: Uri): File {
        val dir = File(context!!.noBackupFilesDir, "share")
        val f = File(dir, uri.lastPathSegment ?: "")
        if (!f.isFile || f.parentFile?.canonicalPath != dir.canonicalPath) throw FileNotFoundException(uri.toString())
        return f
    }

    /**
     * The type comes from the name alone, without checking that the file exists. With no dot,
     * substringAfterLast returns the whole name, so "reply" gives octet-stream.
     */
    override fun getType(uri: Uri): String = when (uri.lastPathSegment?.substringAfterLast('.')) {
        "m4a" -> "audio/mp4"
        "wav" -> "audio/wav"
        else -> "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("read-only: $uri")
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")
}
