/*
 * Tests Logger's level prefixes and formatting, and that ArrayUtils.asList wraps the array without
 * copying it.
 */
package com.weltania.file

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class UtilsTest {

    @Test
    fun loggerPrefixesTheLevelAndFormats() {
        val out = ByteArrayOutputStream()
        val system = System.out
        // Output is captured by swapping System.out, restored in finally even if Logger throws.
        System.setOut(PrintStream(out, true))
        try {
            Logger.info("%d files", 3)
            Logger.err("no daemon")
            Logger.print("100%%")
        } finally {
            System.setOut(system)
        }
        // print formats too, turning %% into one %, and adds no line break.
        assertEquals("Info: 3 files\nErr: no daemon\n100%", out.toString())
    }

    @Test
    fun asListIsFixedSizeAndBackedByTheArray() {
        val array = arrayOf("a", "b")
        val list = ArrayUtils.asList(array)

        list[0] = "c"

        assertEquals("c", array[0])
        assertThrows(UnsupportedOperationException::class.java) { list.add("d") }
    }
}
