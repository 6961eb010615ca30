/*
 * Checks a content provider that serves files by absolute path. After the daemon starts, a content
 * URI built from a file's path is read, queried for name and size, and typed through the app's
 * ContentResolver, and a missing file throws FileNotFoundException. It also checks that a
 * strategy's exception passes unwrapped through a proxy built on FileProviderX.StrategyHandler,
 * and that MIME types follow the last extension.
 */
package com.weltania.file.provider

import android.net.Uri
import android.provider.OpenableColumns
import com.weltania.file.FileTestRunner
import com.weltania.file.startDaemon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.function.Consumer

@RunWith(FileTestRunner::class)
class FileProviderXTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    /**
     * Each test instance gets a fresh temporary directory; the two dots make the last extension
     * jpg, where the first would give photo.jpg.
     */
    private val photo = File(Files.createTempDirectory("files").toFile(), "my.photo.jpg")

    private fun uri(file: File) = Uri.parse("content://com.weltania.file.fileProvider" + file.path)

    @Test
    fun servesFilesByTheirAbsolutePathThroughTheDaemon() {
        startDaemon()
        photo.writeText("photo")

        assertEquals("photo", resolver.openInputStream(uri(photo))!!.use { it.reader().readText() })
        resolver.query(uri(photo), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(photo.name, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            // 5 is the byte length of the text "photo" written above.
            assertEquals(5L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals("image/jpeg", resolver.getType(uri(photo)))
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(uri(File(photo.parent, "missing"))) }
    }

    @Test
    fun theStrategysOwnErrorReachesTheCaller() {
        val failing = Consumer<File> { throw IllegalArgumentException("Failed to find configured root that contains $it") }
        val strategy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Consumer::class.java),
            FileProviderX.StrategyHandler(failing)) as Consumer<File>

        assertThrows(IllegalArgumentException::class.java) { strategy.accept(photo) }
    }

    @Test
    fun mimeTypeComesFromTheLastExtension() {
        assertEquals("image/jpeg", FileProviderX.fileHelper.getMimeType(photo))
    }
}
