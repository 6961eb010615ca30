/*
 * Drives DocumentsProviderX through the ContentResolver as a file manager would: roots, browsing
 * and flags, create, rename and delete with their change notices, refusal of unsafe names, tree
 * scoping, reading and writing, thumbnails and EXIF metadata. Most tests call startDaemon first,
 * since file access goes through the daemon; with no daemon a query posts a notification and
 * throws AuthenticationRequiredException. Document ids are plain absolute paths.
 */
package com.weltania.file.provider

import android.app.AuthenticationRequiredException
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Point
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import com.weltania.file.R
import com.weltania.file.activity.MaxwellDialogActivity
import com.weltania.file.startDaemon
import com.weltania.file.stopDaemon
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.weltania.file.FileTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import javax.imageio.ImageIO

@RunWith(FileTestRunner::class)
class DocumentsProviderXTest {

    private val app = RuntimeEnvironment.getApplication()
    private val resolver: ContentResolver = app.contentResolver
    private val authority = "com.weltania.file.documentsProvider"
    /**
     * JUnit builds a new instance per test, so each test gets a fresh folder and sees no other
     * test's files.
     */
    private val dir: File = Files.createTempDirectory("docs").toFile()

    /**
     * The document id is the path itself, e.g. /tmp/docs123/a.txt.
     */
    private fun uri(file: File) = DocumentsContract.buildDocumentUri(authority, file.path)

    /**
     * Reads every row into a map from column name to value as text, closing the cursor; a size
     * comes back as "5" and flags as a decimal string.
     */
    private fun rows(cursor: Cursor?) = cursor!!.use { c ->
        generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList()
    }

    /** Runs the change and returns whether observers of the folder's children were told of it. */
    private fun notifiesChildrenOf(folder: File, change: () -> Unit): Boolean {
        var notified = false
        // notifyForDescendants is false, so only a notice for this exact children URI counts.
        resolver.registerContentObserver(DocumentsContract.buildChildDocumentsUri(authority, folder.path), false,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    notified = true
                }
            })
        change()
        // The observer has no Handler, so onChange runs during the notification itself and the
        // flag can be read as soon as change returns.
        return notified
    }

    @Test
    fun withNoDaemonAQueryPostsTheNotificationAndRequiresAuthentication() {
        stopDaemon()

        assertThrows(AuthenticationRequiredException::class.java) {
            resolver.query(DocumentsContract.buildChildDocumentsUri(authority, dir.path), null, null, null)
        }

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.ext_storage), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(2131492899), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // Tapping the notification opens the dialog activity that starts the daemon.
        assertEquals(MaxwellDialogActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun rootsAreTheFileSystemExternalStorageAndAppData() {
        val roots = rows(resolver.query(DocumentsContract.buildRootsUri(authority), null, null, null))

        // Two levels above the app's external files folder, e.g. .../Android/data/<package>/files
        // gives .../Android/data.
        val appData = app.getExternalFilesDir(null)!!.parentFile!!.parent!!
        assertEquals(listOf("/", Environment.getExternalStorageDirectory().path, appData), roots.map { it[Root.COLUMN_SUMMARY] })
        val root = roots[0]
        assertEquals("/", root[Root.COLUMN_ROOT_ID])
        assertEquals(app.getString(R.string.app_name), root[Root.COLUMN_TITLE])
        assertEquals(R.mipmap.ic_launcher_round.toString(), root[Root.COLUMN_ICON])
        // The file-system root supports create and child checks and is local only; the sum is
        // compared as the cursor's string.
        assertEquals((Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD or Root.FLAG_LOCAL_ONLY).toString(), root[Root.COLUMN_FLAGS])
    }

    @Test
    fun browsingListsAFolderThroughTheDaemon() {
        startDaemon()
        File(dir, "a.txt").writeText("hello")
        File(dir, "sub").mkdir()

        val children = rows(resolver.query(DocumentsContract.buildChildDocumentsUri(authority, dir.path), null, null, null))
            .associateBy { it[Document.COLUMN_DISPLAY_NAME] }
        val file = rows(resolver.query(uri(File(dir, "a.txt")), null, null, null)).single()

        assertEquals(setOf("a.txt", "sub"), children.keys)
        // A single-document query gives exactly the row its folder's listing gives.
        assertEquals(children["a.txt"], file)
        assertEquals("5", file[Document.COLUMN_SIZE])
        assertEquals("text/plain", file[Document.COLUMN_MIME_TYPE])
        assertEquals(Document.MIME_TYPE_DIR, children["sub"]!![Document.COLUMN_MIME_TYPE])
        val fileFlags = file[Document.COLUMN_FLAGS]!!.toInt()
        val dirFlags = children["sub"]!![Document.COLUMN_FLAGS]!!.toInt()
        val changes = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_DELETE
        // Masking keeps only the three bits under test, so any other flags the provider sets don't
        // matter.
        assertEquals(changes, fileFlags and changes)
        assertEquals(0, fileFlags and Document.FLAG_DIR_SUPPORTS_CREATE)
        assertEquals(Document.FLAG_DIR_SUPPORTS_CREATE, dirFlags and Document.FLAG_DIR_SUPPORTS_CREATE)
    }

    @Test
    fun parentPathIsTheDocumentsFolder() {
        // The parent is all before the last slash, or the slash alone for a top-level name:
        // /a/b.txt gives /a, and /a gives /.
        assertEquals("/a", DocumentsProviderX.pathHelper.getParentPath("/a/b.txt"))
        assertEquals("/", DocumentsProviderX.pathHelper.getParentPath("/a"))
    }

    @Test
    fun createRenameAndDeleteTellTheParentsObservers() {
        startDaemon()
        val folder = File(dir, "folder")
        // Each notice goes to the parent of the new or changed document: dir for the new folder,
        // folder for the a.txt made inside it.
        assertTrue(notifiesChildrenOf(dir) {
            DocumentsContract.createDocument(resolver, uri(dir), Document.MIME_TYPE_DIR, "folder")
        })
        assertTrue(notifiesChildrenOf(folder) {
            DocumentsContract.createDocument(resolver, uri(folder), "text/plain", "a.txt")
        })
        assertTrue(File(folder, "a.txt").isFile)

        assertTrue(notifiesChildrenOf(folder) {
            DocumentsContract.renameDocument(resolver, uri(File(folder, "a.txt")), "b.txt")
        })
        assertEquals(listOf("b.txt"), folder.list()!!.toList())

        // folder still holds b.txt here, so the delete has to remove its contents too for exists()
        // to turn false.
        assertTrue(notifiesChildrenOf(dir) { DocumentsContract.deleteDocument(resolver, uri(folder)) })
        assertFalse(folder.exists())
    }

    @Test
    fun namesThatLeaveTheFolderOrAreTakenAreRefused() {
        startDaemon()
        val folder = File(dir, "folder").apply { mkdir() }
        val a = File(folder, "a.txt").apply { writeText("a") }
        val b = File(folder, "b.txt").apply { writeText("b") }

        // ../c.txt would land in dir, outside folder, and is refused with
        // IllegalArgumentException; a taken name gives IllegalStateException, for create and
        // rename alike.
        assertThrows(IllegalArgumentException::class.java) {
            DocumentsContract.createDocument(resolver, uri(folder), "text/plain", "../c.txt")
        }
        assertThrows(IllegalStateException::class.java) {
            DocumentsContract.createDocument(resolver, uri(folder), "text/plain", "a.txt")
        }
        assertThrows(IllegalArgumentException::class.java) { DocumentsContract.renameDocument(resolver, uri(a), "../c.txt") }
        assertThrows(IllegalStateException::class.java) { DocumentsContract.renameDocument(resolver, uri(a), "b.txt") }
        // The refused calls changed neither file and made no c.txt in dir.
        assertEquals(listOf("a", "b"), listOf(a.readText(), b.readText()))
        assertFalse(File(dir, "c.txt").exists())
    }

    @Test
    fun aTreeReachesItsOwnDocumentsOnly() {
        startDaemon()
        // The tree is rooted at dir/a; nothing under it is created, so the test rests on the id
        // check alone.
        val tree = DocumentsContract.buildTreeDocumentUri(authority, File(dir, "a").path)
        fun query(file: File) = rows(resolver.query(DocumentsContract.buildDocumentUriUsingTree(tree, file.path), null, null, null))

        assertEquals(1, query(File(dir, "a/x.txt")).size)
        // dir/ab begins with the same characters as dir/a yet lies outside it, so membership has
        // to go by whole path parts, and the query throws SecurityException.
        assertThrows(SecurityException::class.java) { query(File(dir, "ab/x.txt")) }
    }

    @Test
    fun openDocumentReadsAndWritesThroughTheDaemon() {
        startDaemon()
        val file = File(dir, "a.txt").apply { writeText("old") }

        assertEquals("old", resolver.openInputStream(uri(file))!!.use { it.reader().readText() })
        // Mode wt opens for writing with truncation, so the file then holds exactly new.
        resolver.openOutputStream(uri(file), "wt")!!.use { it.write("new".toByteArray()) }

        assertEquals("new", file.readText())
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(uri(File(dir, "missing"))) }
    }

    private fun thumbnail(file: File) = resolver.openTypedAssetFileDescriptor(uri(file), "image/*",
        Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(64, 64)) }, null)
        ?.use { it.createInputStream().readBytes() }

    @Test
    fun thumbnailsOfImagesAndApks() {
        startDaemon()
        val image = File(dir, "a.jpg").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        // target/resources.ap_, relative to the working folder, is copied in under an .apk name,
        // so it must exist before the test runs.
        val apk = File("target/resources.ap_").copyTo(File(dir, "app.apk"))

        // An image's thumbnail is its own bytes unchanged, though 64 by 64 was asked of a 4 by 4
        // image.
        assertArrayEquals(image.readBytes(), thumbnail(image))
        // An APK's thumbnail starts with the PNG signature bytes 0x89 P N G.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), thumbnail(apk)!!.copyOf(4))
        assertNull(thumbnail(File(dir, "a.txt").apply { writeText("text") }))
    }

    @Test
    fun metadataOfAJpegHoldsItsExif() {
        startDaemon()
        val image = File(dir, "a.jpg").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        // Writes a Make tag into the JPEG's EXIF so the metadata has a known value to return.
        ExifInterface(image).apply { setAttribute(ExifInterface.TAG_MAKE, "Weltania"); saveAttributes() }

        val metadata = DocumentsContract.getDocumentMetadata(resolver, uri(image))!!

        assertEquals("Weltania", metadata.getBundle(DocumentsContract.METADATA_EXIF)!!.getString(ExifInterface.TAG_MAKE))
        assertArrayEquals(arrayOf(DocumentsContract.METADATA_EXIF), metadata.getStringArray(DocumentsContract.METADATA_TYPES))
        // A file with no EXIF gives an empty Bundle, not null.
        assertTrue(DocumentsContract.getDocumentMetadata(resolver, uri(File(dir, "a.txt").apply { writeText("text") }))!!.isEmpty)
    }
}
