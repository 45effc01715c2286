package za.co.welrevia.clearscanner.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import za.co.welrevia.clearscanner.util.BackupManager

/**
 * Stores scans in a local SQLite table; every save also hands the scan to the backup folder.
 */
class ScanRepository(context: Context, private val backupManager: BackupManager) {
    private val database = ScanDatabase(context)
    // Bumped after each save, so the scans flow queries the table again.
    private val version = MutableStateFlow(0)

    /** All scans, newest first. */
    val scans: Flow<List<ScanEntity>> = version.map { query(null, null) }.flowOn(Dispatchers.IO)

    suspend fun get(id: String): ScanEntity? = withContext(Dispatchers.IO) { query("id = ?", arrayOf(id)).firstOrNull() }

    /** Inserts the scan or replaces the stored one with the same id. */
    suspend fun save(scan: ScanEntity) {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put("id", scan.id)
                put("title", scan.title)
                put("extracted_text", scan.extractedText)
                put("image_path", scan.imagePath)
                put("enhancement", scan.enhancement)
                put("created_at", scan.createdAt)
                put("updated_at", scan.updatedAt)
            }
            database.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        version.update { it + 1 }
        backupManager.backupScan(scan)
    }

    private fun query(selection: String?, arguments: Array<String>?): List<ScanEntity> =
        database.readableDatabase.query(TABLE, null, selection, arguments, null, null, "created_at DESC").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.toScan()) }
        }

    private fun Cursor.toScan() = ScanEntity(
        id = getString(getColumnIndexOrThrow("id")),
        title = getString(getColumnIndexOrThrow("title")),
        extractedText = getString(getColumnIndexOrThrow("extracted_text")),
        imagePath = getString(getColumnIndexOrThrow("image_path")),
        enhancement = getString(getColumnIndexOrThrow("enhancement")),
        createdAt = getLong(getColumnIndexOrThrow("created_at")),
        updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
    )

    private class ScanDatabase(context: Context) : SQLiteOpenHelper(context, "scans.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id TEXT PRIMARY KEY, title TEXT NOT NULL, extracted_text TEXT NOT NULL, " +
                    "image_path TEXT NOT NULL, enhancement TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private companion object {
        const val TABLE = "scans"
    }
}
