// Stand-in for androidx.core's FileProvider: serves the files under the paths of its
// android.support.FILE_PROVIDER_PATHS xml as content://authority/<name>/<path>.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Opens read-only whatever the mode; the library honours the requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment.orEmpty().substringAfterLast('.'))
            ?: "application/octet-stream"

    /**
     * The library returns a display-name and size cursor.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    /**
     * The library throws UnsupportedOperationException for insert and update.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Deletes nothing; the library deletes the file and returns 1.
     */
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /** name → root folder, read from the provider's meta-data xml. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("no provider for $authority")
            val xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("no FILE_PROVIDER_PATHS for $authority")
            val out = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Other tags are skipped; the library also reads cache, external, root and media
                // paths.
                val base = when (xml.name) {
                    "files-path" -> context.filesDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                out[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "")
            }
            return out
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val r = root.canonicalPath
                if (path == r || path.startsWith("$r/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix(r).trimStart('/'), "/"))
                        .build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segs = uri.pathSegments
            val root = roots(context, uri.authority!!)[segs.first()]
                ?: throw IllegalArgumentException("Unknown root in $uri")
            return File(root, segs.drop(1).joinToString("/"))
        }
    }
}
