/*
 * Extends java.io.File so that file operations fall back to a service from LookupRegistry when the
 * plain java.io call fails or throws, and so that file metadata can travel through a Parcel.
 * Metadata getters return cached fields instead of querying the disk: writeToParcel samples the
 * real File values on the sending side and the Parcel constructor restores them, while a FileXX
 * built from a path starts with false and zero. Successful mutations update only the exists and
 * isDirectory caches; listing and opening go straight to the lookup service.
 */
package com.weltania.file.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.weltania.file.FileLookup
import com.weltania.file.LookupRegistry
import java.io.File

open class FileXX(pathname: String) : File(pathname), Parcelable {

    /*
     * PROPERTIES
     */

    private var canExecute = false
    /**
     * Cached snapshot fields, together with canExecute above; set by the Parcel constructor and,
     * for exists and isDirectory, by successful mutations.
     */
    private var canRead = false
    private var canWrite = false
    private var exists = false
    private var isDirectory = false
    private var isFile = false
    private var lastModified: Long = 0
    private var length: Long = 0
    private var freeSpace: Long = 0
    private var totalSpace: Long = 0
    private var usableSpace: Long = 0

    override fun canExecute(): Boolean {
        return canExecute
    }

    override fun canRead(): Boolean {
        return canRead
    }

    override fun canWrite(): Boolean {
        return canWrite
    }

    override fun createNewFile(): Boolean {
        // runCatching turns any exception from java.io into false so the lookup service gets a
        // chance; the !! throws NullPointerException if no service is registered.
        var value = runCatching { super.createNewFile() }.getOrDefault(false)
        if (!value) {
            value = fileLookup()!!.createNewFile(path)
        }
        if (value) {
            exists = true
        }
        return value
    }

    override fun delete(): Boolean {
        var value = runCatching { super.delete() }.getOrDefault(false)
        if (!value) {
            value = fileLookup()!!.delete(path)
        }
        if (value) {
            exists = false
        }
        return value
    }

    override fun exists(): Boolean {
        return exists
    }

    /**
     * This and getCanonicalPath return the object and path as given, with no resolution of
     * relative segments or symbolic links.
     */
    override fun getAbsoluteFile(): FileXX {
        return this
    }

    override fun getCanonicalPath(): String {
        return path
    }

    override fun getFreeSpace(): Long {
        return freeSpace
    }

    override fun getTotalSpace(): Long {
        return totalSpace
    }

    override fun getUsableSpace(): Long {
        return usableSpace
    }

    override fun isDirectory(): Boolean {
        return isDirectory
    }

    override fun isFile(): Boolean {
        return isFile
    }

    override fun isHidden(): Boolean {
        // When the java.io check throws, a dot-prefixed name counts as hidden, except a name equal
        // to PARENT_NAME.
        return runCatching { super.isHidden() }.getOrElse { (name != PARENT_NAME) && name.startsWith(".") }
    }

    override fun lastModified(): Long {
        return lastModified
    }

    override fun length(): Long {
        return length
    }

    override fun list(): Array<String>? {
        // With no registered service this returns null, whereas the mutating methods throw.
        return fileLookup()?.list(path)
    }

    override fun mkdir(): Boolean {
        var value = runCatching { super.mkdir() }.getOrDefault(false)
        if (!value) {
            value = fileLookup()!!.mkdir(path)
        }
        if (value) {
            exists = true
            isDirectory = true
        }
        return value
    }

    override fun mkdirs(): Boolean {
        var value = runCatching { super.mkdirs() }.getOrDefault(false)
        if (!value) {
            value = fileLookup()!!.mkdirs(path)
        }
        if (value) {
            exists = true
            isDirectory = true
        }
        return value
    }

    fun openFile(mode: Int): ParcelFileDescriptor? {
        return fileLookup()!!.openFile(path, mode)
    }

    override fun renameTo(dest: File): Boolean {
        var value = runCatching { super.renameTo(dest) }.getOrDefault(false)
        if (!value) {
            value = fileLookup()!!.renameTo(path, dest.path)
        }
        if (value) {
            // Only this object's cache changes; dest keeps whatever state it had.
            exists = false
        }
        return value
    }

    /*
     * PARCELABLE
     */

    override fun describeContents(): Int {
        // Zero, because the parcel carries only a string, booleans and longs, no file descriptors.
        return 0
    }

    @SuppressLint("UsableSpace")
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order must match the Parcel constructor exactly: path, three permission flags,
        // exists, isDirectory, isFile, then five longs. The super calls read the live filesystem,
        // not the cached fields.
        dest.writeString(path)
        dest.writeBoolean(super.canExecute())
        dest.writeBoolean(super.canRead())
        dest.writeBoolean(super.canWrite())
        dest.writeBoolean(super.exists())
        dest.writeBoolean(super.isDirectory())
        dest.writeBoolean(super.isFile())
        dest.writeLong(super.lastModified())
        dest.writeLong(super.length())
        dest.writeLong(super.getFreeSpace())
        dest.writeLong(super.getTotalSpace())
        dest.writeLong(super.getUsableSpace())
    }

    /**
     * Joins parent and child with the platform separator, e.g. "/sdcard" and "a.txt" give
     * "/sdcard/a.txt".
     */
    constructor(parent: String, child: String) : this(File(parent, child).path)

    override fun compareTo(other: File): Int {
        // Orders by name only, comparing characters case-sensitively, so "Zeta" sorts before
        // "alpha" because 'Z' (90) is below 'a' (97).
        return name.compareTo(other.name)
    }

    /* LIST FILES */

    override fun listFiles(): Array<FileXX>? {
        return fileLookup()?.listFiles(path)
    }

    private constructor(source: Parcel) : this(source.readString()!!) {
        canExecute = source.readBoolean()
        canRead = source.readBoolean()
        canWrite = source.readBoolean()
        exists = source.readBoolean()
        isDirectory = source.readBoolean()
        isFile = source.readBoolean()
        lastModified = source.readLong()
        length = source.readLong()
        freeSpace = source.readLong()
        totalSpace = source.readLong()
        usableSpace = source.readLong()
    }

    companion object {

        const val PARENT_NAME = "../"

        private fun fileLookup(): FileLookup? = LookupRegistry.getService()

        @JvmField
        val CREATOR: Parcelable.Creator<FileXX> = object : Parcelable.Creator<FileXX> {
            override fun createFromParcel(source: Parcel) = FileXX(source)
            override fun newArray(size: Int) = arrayOfNulls<FileXX>(size)
        }
    }
}
