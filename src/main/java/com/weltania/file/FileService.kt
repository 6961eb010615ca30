/*
 * Each call maps onto one java.io.File operation on the path it receives, so it acts with the
 * daemon's rights; createNewFile and openFile turn any thrown error into false or null.
 */
package com.weltania.file

import android.os.ParcelFileDescriptor
import com.weltania.file.bean.FileXX
import java.io.File

/**
 * The daemon's side of FileLookup: each call runs with java.io in the daemon's process, and the
 * FileXX objects that it returns carry that process's view of the file when they are parceled.
 */
class FileService : FileLookup.Stub() {

    override fun getFile(path: String) = FileXX(path)

    /**
     * Built from list, so a missing or non-directory path gives null, not an empty array.
     */
    override fun listFiles(path: String): Array<FileXX>? = list(path)?.map { FileXX(path, it) }?.toTypedArray()

    override fun list(path: String): Array<String>? = File(path).list()

    override fun createNewFile(path: String) = runCatching { File(path).createNewFile() }.getOrDefault(false)

    override fun delete(path: String) = File(path).delete()

    override fun mkdir(path: String) = File(path).mkdir()

    override fun mkdirs(path: String) = File(path).mkdirs()

    override fun renameTo(path: String, dest: String) = File(path).renameTo(File(dest))

    /**
     * mode takes ParcelFileDescriptor MODE_ flags; a file that can't be opened gives null.
     */
    override fun openFile(path: String, mode: Int): ParcelFileDescriptor? =
        runCatching { ParcelFileDescriptor.open(File(path), mode) }.getOrNull()
}
