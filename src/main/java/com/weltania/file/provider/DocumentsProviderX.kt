/*
 * Exposes the device file system to the Storage Access Framework, with every document ID being an
 * absolute path. Roots come from rootPaths, which onCreate fills through initRoots. Before
 * touching files, most operations call checkAuthorized, which posts a notification and throws
 * AuthenticationRequiredException while AuthState.current() is null. After that, paths become
 * FileXX objects through PathHelper.resolveFile, which asks LookupRegistry's service. Each change
 * calls notifyDocumentsChanged on the parent's child-documents URI, which is the same URI
 * NotifyingCursor watches, so open listings refresh. addFileRow sets each row's flags from whether
 * the file can be read or written.
 */
package com.weltania.file.provider

import android.app.AuthenticationRequiredException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.provider.MetadataReader
import androidx.core.app.NotificationCompat
import com.weltania.file.AuthState
import com.weltania.file.LookupRegistry
import com.weltania.file.R
import com.weltania.file.Thumbnails
import com.weltania.file.activity.MaxwellDialogActivity
import com.weltania.file.bean.FileXX
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

class DocumentsProviderX : DocumentsProvider() {

    companion object {
        /**
         * Default root columns, used by queryRoots when the caller passes a null projection.
         */
        val ROOT_PROJECTION = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID
        )

        /**
         * Default document columns, used by queryDocument and queryChildDocuments when the caller
         * passes a null projection.
         */
        val DOCUMENT_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
        )

        /**
         * Shared by every provider instance; PathHelper.deleteRecursively also recurses through
         * this instance rather than through itself.
         */
        val pathHelper = PathHelper()

    }

    /**
     * Each entry becomes one root whose root ID and document ID are the path itself; duplicates
     * are not filtered.
     */
    val rootPaths = mutableListOf("/")

    /**
     * The third entry is two levels above the app's external files directory. For example,
     * /storage/emulated/0/Android/data/pkg/files has parentFile …/pkg, and that file's parent is
     * …/Android/data.
     */
    fun initRoots() {
        rootPaths.add(Environment.getExternalStorageDirectory().path)
        context.getExternalFilesDir(null).parentFile?.parent?.run { rootPaths.add(this) }
    }

    // 验证是否授权
    fun checkAuthorized() {
        // The notification gives the user a way in even if the picker ignores the exception. The
        // exception carries a PendingIntent to the same dialog activity, which the system UI can
        // offer. Because the request code is a random UUID hash, each call builds its own
        // PendingIntent instead of matching an earlier one.
        if (AuthState.current() == null) {
            val intent = Intent().setClass(context, MaxwellDialogActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            showNotification(intent)
            throw AuthenticationRequiredException(
                Throwable(context.getString(R.string.open_maxwell)),
                PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, 0)
            )
        }
    }

    /**
     * Registers for changes on the child-documents URI of documentId. It must use the same
     * authority as notifyDocumentsChanged, otherwise listings would not refresh after create,
     * rename or delete.
     */
    class NotifyingCursor(
        context: Context, columnNames: Array<out String>,
        documentId: String
    ) : MatrixCursor(columnNames) {
        init {
            val uri = DocumentsContract.buildChildDocumentsUri("com.weltania.file.documentsProvider", documentId)
            setNotificationUri(context.contentResolver, uri)
        }
    }

    // Notifies observers of the children of the document's parent path.
    fun notifyDocumentsChanged(documentId: String) {
        // Example: for "/sdcard/a/b.txt" the listing of "/sdcard/a" is notified, and for "/b.txt"
        // the listing of "/" is notified.
        val uri = DocumentsContract.buildChildDocumentsUri(
            "com.weltania.file.documentsProvider",
            pathHelper.getParentPath(documentId)
        )
        context.contentResolver.notifyChange(uri, null, false)
    }

    /**
     * Creates the channel only if it is missing, then posts under a fixed notification ID, so a
     * repeated call replaces the earlier notification instead of stacking. Tapping the
     * notification launches the intent and dismisses it. FLAG_CANCEL_CURRENT replaces any matching
     * PendingIntent.
     */
    fun showNotification(intent: Intent) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager.getNotificationChannel("channel_id_maxwell") == null) {
            NotificationChannel(
                "channel_id_maxwell", context.getString(R.string.notification),
                NotificationManager.IMPORTANCE_HIGH
            ).let {
                notificationManager.createNotificationChannel(it)
            }
        }
        notificationManager.notify(
            9009, NotificationCompat.Builder(context, "channel_id_maxwell")
                .setContentTitle(context.getString(R.string.ext_storage))
                .setContentText(context.getString(2131492899))
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, UUID.randomUUID().hashCode(), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .build()
        )
    }

    /**
     * The name is validated before the path is joined, so "x/../y" or ".." cannot leave the
     * parent. Both mkdirs and createNewFile return false when the target already exists, and check
     * then throws IllegalStateException. The absolute path is returned as the new document ID.
     * Notifying with that ID refreshes the listing of parentDocumentId.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String?, displayName: String): String? {
        checkAuthorized()
        pathHelper.requireName(displayName)
        val file = pathHelper.resolveFile("$parentDocumentId/$displayName")
        if (mimeType == "vnd.android.document/directory") {
            check(file.mkdirs()) { "Failed to create $file" }
        } else {
            check(file.createNewFile()) { "Failed to create $file" }
        }
        val absolutePath = file.absolutePath
        notifyDocumentsChanged(absolutePath)
        return absolutePath
    }

    /**
     * Delegates to removeDocument, which ignores the parent argument, so null is passed.
     */
    override fun deleteDocument(documentId: String) {
        this.removeDocument(documentId, null)
    }

    /**
     * The descriptor comes from openDocument, so the same authorization and existence checks
     * apply. On the supported path, AutoCloseInputStream closes it when use ends; otherwise it is
     * closed directly. The bundle is returned empty when the type is unsupported.
     */
    override fun getDocumentMetadata(documentId: String): Bundle? {
        val bundle = Bundle()
        val openDocument = this.openDocument(documentId, "r", null)
        val documentType = this.getDocumentType(documentId)
        if (MetadataReader.isSupportedMimeType(documentType)) {
            ParcelFileDescriptor.AutoCloseInputStream(openDocument).use {
                MetadataReader.getMetadata(
                    bundle,
                    it,
                    documentType,
                    null
                )
            }
        } else {
            openDocument.close()
        }
        return bundle
    }

    /**
     * Kotlin's File.startsWith compares whole path components: "/a/b/c" is a child of "/a/b", but
     * "/a/bc" is not. The roots advertise FLAG_SUPPORTS_IS_CHILD, so the picker relies on this
     * check.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        return File(documentId).normalize().startsWith(parentDocumentId)
    }

    /**
     * Roots are built here because the provider's context is available by this point; returning
     * true reports a successful start.
     */
    override fun onCreate(): Boolean {
        initRoots()
        return true
    }

    /**
     * The existence check separates a missing file from one that exists but cannot be opened. Both
     * cases surface as FileNotFoundException with different messages. parseMode turns strings such
     * as "r", "rw" or "wt" into descriptor flags.
     */
    override fun openDocument(
        documentId: String, mode: String,
        signal: CancellationSignal?
    ): ParcelFileDescriptor {
        checkAuthorized()
        val file = pathHelper.resolveFile(documentId)
        if (!file.exists()) {
            throw FileNotFoundException("File not exists!")
        }
        return file.openFile(
            ParcelFileDescriptor.parseMode(mode)
        ) ?: throw FileNotFoundException("Can not open document for id: $documentId")
    }

    /**
     * A null type returns null before anything is opened. For APK and image types, ownership of
     * the open descriptor passes to Thumbnails. For any other type the descriptor is closed here
     * and null is returned. This mirrors isPreviewable, which decides whether addFileRow sets
     * FLAG_SUPPORTS_THUMBNAIL.
     */
    override fun openDocumentThumbnail(
        documentId: String, sizeHint: Point?,
        signal: CancellationSignal?
    ): AssetFileDescriptor? {
        val mimeType = this.getDocumentType(documentId) ?: return null
        val openDocument = this.openDocument(documentId, "r", null)
        return if (mimeType == "application/vnd.android.package-archive") {
            Thumbnails.loadApkThumbnail(context, openDocument)
        } else {
            if (mimeType.startsWith("image")) {
                Thumbnails.loadImageThumbnail(openDocument)
            } else {
                openDocument.close()
                null
            }
        }
    }

    /**
     * The cursor watches the parent's child URI, so a later notifyDocumentsChanged for any child
     * reloads this listing. listFiles returns null when the path is not a readable directory, and
     * that becomes FileNotFoundException. Rows follow listFiles order.
     */
    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?, sortOrder: String?
    ): Cursor {
        checkAuthorized()
        val cursor = NotifyingCursor(
            context, projection ?: DOCUMENT_PROJECTION,
            parentDocumentId
        )
        val listFiles =
            pathHelper.resolveFile(parentDocumentId).listFiles()
                ?: throw FileNotFoundException("Can not access this path")
        listFiles.forEach {
            this.addFileRow(cursor, it)
        }
        return cursor
    }

    /**
     * There is no checkAuthorized call here, so single documents such as roots can still be
     * described before authorization. Until then a plain File is read directly; afterwards the
     * path goes through resolveFile like the other operations.
     */
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val matrixCursor = MatrixCursor(projection ?: DOCUMENT_PROJECTION)
        if (AuthState.current() == null) {
            this.addFileRow(matrixCursor, File(documentId))
        } else {
            this.addFileRow(matrixCursor, pathHelper.resolveFile(documentId))
        }
        return matrixCursor
    }

    /**
     * Every root shares the app name as title, so the summary, which holds the path, is what tells
     * them apart. The flags allow creating documents, child checks through isChildDocument, and
     * local-only use.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor {
        val matrixCursor = MatrixCursor(projection ?: ROOT_PROJECTION)
        rootPaths.forEach { path ->
            matrixCursor.newRow().apply {
                this.add(DocumentsContract.Root.COLUMN_TITLE, context.getString(R.string.app_name))
                this.add(DocumentsContract.Root.COLUMN_SUMMARY, path)
                this.add(
                    DocumentsContract.Root.COLUMN_ROOT_ID, path
                )
                this.add(
                    DocumentsContract.Root.COLUMN_DOCUMENT_ID, path
                )
                this.add(
                    DocumentsContract.Root.COLUMN_ICON,
                    R.mipmap.ic_launcher_round
                )
                this.add(
                    DocumentsContract.Root.COLUMN_FLAGS,
                    DocumentsContract.Root.FLAG_SUPPORTS_CREATE or DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD or DocumentsContract.Root.FLAG_LOCAL_ONLY
                )
            }
        }
        return matrixCursor
    }

    /**
     * Deletes children before parents, then refreshes the listing that contained documentId.
     */
    override fun removeDocument(documentId: String, parentPath: String?) {
        checkAuthorized()
        pathHelper.deleteRecursively(pathHelper.resolveFile(documentId))
        notifyDocumentsChanged(documentId)
    }

    /**
     * The new file stays in the same parent. When the old and new paths differ only by case, for
     * example "a.txt" to "A.txt", the existence check is skipped, because on a case-insensitive
     * file system the target would be the source itself. Otherwise an existing target, or a false
     * result from renameTo, throws IllegalStateException. The old ID is notified because its
     * parent is also the new file's parent.
     */
    override fun renameDocument(documentId: String, displayName: String): String? {
        checkAuthorized()
        pathHelper.requireName(displayName)
        val file = pathHelper.resolveFile(documentId)
        val file2 = File(file.parent, displayName)
        val taken = !file2.path.equals(file.path, ignoreCase = true) && pathHelper.resolveFile(file2.path).exists()
        val result = if (!taken && file.renameTo(file2)) {
            file2.absolutePath
        } else {
            throw IllegalStateException("Failed to rename to $file2")
        }
        notifyDocumentsChanged(documentId)
        return result
    }

    /**
     * Worked example: a writable, readable directory "/x/d" gets WRITE, RENAME, MOVE, REMOVE,
     * DELETE, DIR_SUPPORTS_CREATE, COPY and METADATA. A read-only "p.jpg" gets COPY, METADATA and
     * THUMBNAIL. A file with neither permission gets flags of 0.
     */
    fun addFileRow(cursor: MatrixCursor, file: File): MatrixCursor.RowBuilder {
        return cursor.newRow().apply {
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file.name)
            add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, file.absolutePath)
            add(DocumentsContract.Document.COLUMN_SIZE, file.length())
            add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified())
            add(
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                if (file.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR
                else FileProviderX.fileHelper.getMimeType(file)
            )
            var flags = 0
            if (file.canWrite()) {
                flags =
                    flags.or(DocumentsContract.Document.FLAG_SUPPORTS_WRITE)
                        .or(DocumentsContract.Document.FLAG_SUPPORTS_RENAME)
                        .or(DocumentsContract.Document.FLAG_SUPPORTS_MOVE)
                        .or(DocumentsContract.Document.FLAG_SUPPORTS_REMOVE)
                        .or(DocumentsContract.Document.FLAG_SUPPORTS_DELETE)

                if (file.isDirectory)
                    flags = flags.or(DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)
            }
            if (file.canRead()) {
                flags = flags.or(DocumentsContract.Document.FLAG_SUPPORTS_COPY)
                    .or(DocumentsContract.Document.FLAG_SUPPORTS_METADATA)
                // This is the same MIME test openDocumentThumbnail applies, so thumbnails are
                // advertised only for types it can serve.
                if (pathHelper.isPreviewable(
                        FileProviderX.fileHelper.getMimeType(
                            file
                        )
                    )
                )
                    flags = flags.or(DocumentsContract.Document.FLAG_SUPPORTS_THUMBNAIL)
            }
            add(DocumentsContract.Document.COLUMN_FLAGS, flags)
        }
    }

    class PathHelper {
        /**
         * Children are deleted first so that each directory is empty when its own delete runs. If
         * listFiles returns null, only the delete of the file itself is attempted.
         */
        fun deleteRecursively(file: File) {
            file.run { if (isDirectory) listFiles()?.forEach { pathHelper.deleteRecursively(it) }; delete() }
        }

        /**
         * Throws FileNotFoundException both when LookupRegistry has no service yet and when the
         * service returns no file for the path.
         */
        fun resolveFile(path: String): FileXX =
            (LookupRegistry.getService()?.getFile(path)
                ?: throw FileNotFoundException())

        /** A display name stays in its folder: it holds no separator and is not "..". */
        fun requireName(name: String) = require('/' !in name && name != "..") { "Invalid name: $name" }

        fun isPreviewable(mimeType: String): Boolean {
            return mimeType == "application/vnd.android.package-archive" || mimeType.startsWith("image")
        }

        /**
         * Examples: "/a/b" gives "/a"; "/a" gives an empty prefix, which ifEmpty turns into "/";
         * "a" has no slash and gives null.
         */
        fun getParentPath(path: String): String? {
            val indexOf = path.lastIndexOf("/")
            return if (indexOf != -1) path.substring(0, indexOf).ifEmpty { "/" } else null
        }
    }
}
