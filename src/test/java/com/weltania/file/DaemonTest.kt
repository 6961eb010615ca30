/*
 * Checks that a FileXX fetched through the daemon's FileLookup reports the real file's existence,
 * kind, size and modification time.
 */
package com.weltania.file

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(FileTestRunner::class)
class DaemonTest {

    @Test
    fun fileFetchedFromTheDaemonCarriesItsRealState() {
        startDaemon()
        // Five bytes and a set modification time give known values the fetched copy must match.
        val file = File.createTempFile("daemon", ".txt").apply { writeText("12345"); setLastModified(1_600_000_000_000) }

        val fetched = LookupRegistry.getService()!!.getFile(file.path)

        assertTrue(fetched.exists())
        assertTrue(fetched.isFile)
        assertFalse(fetched.isDirectory)
        assertEquals(5L, fetched.length())
        assertEquals(file.lastModified(), fetched.lastModified())
    }
}
