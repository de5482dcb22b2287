/*
 * An in-memory MediaStore provider for Robolectric, installed under the "media" authority so that
 * the app's resolver queries reach it. insert keeps four columns for each image row, and query
 * rebuilds a cursor by applying simple selections and a sort in the provider's own code. delete
 * refuses rows owned by another package, while call records the URIs of a delete request for tests
 * to inspect. addImage and waitUntil are helpers that test code calls after install.
 */
package com.example.remote_camera.util

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Test double of the platform's MediaStore provider (Robolectric has none): image rows in memory,
 * "col op ?" selections joined by AND, "col ASC|DESC" order; deleting another app's image is
 * refused as on the platform, and createDeleteRequest's call answers with a confirmation intent.
 */
class FakeMediaStore : ContentProvider() {
    /**
     * Each row maps column names to values; ids count from 1 in insert order.
     */
    private val rows = mutableListOf<Map<String, Any>>()
    /**
     * Each entry holds the URIs of one create_delete_request call.
     */
    val deleteRequests = mutableListOf<List<Uri>>()

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * values must not be null; DATE_ADDED is stored in seconds, as addImage writes it.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows += mapOf(
            Media._ID to id,
            Media.DATE_ADDED to values!!.getAsLong(Media.DATE_ADDED),
            Media.SIZE to values.getAsLong(Media.SIZE),
            MediaColumns.OWNER_PACKAGE_NAME to values.getAsString(MediaColumns.OWNER_PACKAGE_NAME)
        )
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?
    ): Cursor {
        // The i-th AND clause is paired with the i-th argument and compared as a Long; for example
        // "date_added >= ? AND date_added < ?" with 100 and 200 keeps rows from 100 through 199. A
        // null selection keeps every row.
        var result = rows.filter { row ->
            selection?.split(" AND ")?.withIndex()?.all { (i, clause) ->
                val (col, op) = Regex("""(\w+) *(>=|<=|<|>|=) *\?""").find(clause)!!.destructured
                val c = (row[col] as Long).compareTo(args!![i].toLong())
                when (op) { ">=" -> c >= 0; "<=" -> c <= 0; "<" -> c < 0; ">" -> c > 0; else -> c == 0 }
            } ?: true
        }
        // An order such as "date_added DESC" is sorted ascending and then reversed; the string
        // must hold both the column and the direction.
        sortOrder?.split(" ")?.let { (col, dir) ->
            result = result.sortedBy { it[col] as Long }.let { if (dir == "DESC") it.reversed() else it }
        }
        // Without a projection the columns are those of the first row, or _ID alone when the store
        // is empty.
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(Media._ID)
        // Values are added in projection order, and a column the row lacks yields null.
        return MatrixCursor(columns).apply { result.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val row = rows.find { it[Media._ID] == ContentUris.parseId(uri) } ?: return 0
        // A row owned by another package throws SecurityException rather than being deleted.
        if (row[MediaColumns.OWNER_PACKAGE_NAME] != context!!.packageName) throw SecurityException("not the owner")
        rows.remove(row)
        return 1
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "create_delete_request")
        @Suppress("DEPRECATION")
        val clip = extras!!.keySet().map { extras.get(it) }.filterIsInstance<ClipData>().single()
        deleteRequests += (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        // The answer carries a PendingIntent under "result", which the repository turns into the
        // confirmation it returns.
        val confirm = PendingIntent.getActivity(context, 0, Intent("confirm_delete"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", confirm) }
    }

    fun ids(): List<Long> = rows.map { it[Media._ID] as Long }

    /** The system's part when the user confirms the last delete request: its images are deleted. */
    fun confirmDelete() = deleteRequests.last().forEach { uri -> rows.removeAll { it[Media._ID] == ContentUris.parseId(uri) } }

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")

        /** Inserts an image added at local year/month/day hour:minute; owned by this app or another. */
        fun addImage(context: Context, y: Int, m: Int, d: Int, h: Int = 12, min: Int = 0, size: Long = 1024, own: Boolean = false): Long {
            // Calendar months start at 0, hence m - 1; clear() zeroes seconds and milliseconds so
            // the time is exact to the minute.
            val millis = Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis
            val values = ContentValues().apply {
                put(Media.DATE_ADDED, millis / 1000)
                put(Media.SIZE, size)
                // Owner is this app's package when own is true, otherwise another package, which
                // makes delete refuse the row.
                put(MediaColumns.OWNER_PACKAGE_NAME, if (own) context.packageName else "com.other.app")
            }
            return ContentUris.parseId(context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values)!!)
        }

        /** Runs the main looper until the view models' loads (IO then main) have landed. */
        fun waitUntil(condition: () -> Boolean) {
            // Each pass runs pending main-looper tasks, then sleeps 5 ms so background IO can
            // progress, and fails after 5 s.
            val end = System.currentTimeMillis() + 5000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
