/*
 * Makes androidx FileProvider map content URIs to files through LookupRegistry's service instead
 * of its configured path table. attachInfo lets the base class build its path strategy first. It
 * then swaps the private mStrategy field by reflection for a dynamic proxy. The proxy answers
 * getFileForUri from the service and forwards every other call unchanged. openFile resolves URIs
 * the same way and opens the resulting FileXX. FileHelper's extension-based MIME lookup is shared
 * with DocumentsProviderX.
 */
package com.weltania.file.provider

import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.weltania.file.LookupRegistry
import com.weltania.file.bean.FileXX
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class FileProviderX : FileProvider() {

    companion object {
        val fileHelper = FileHelper()
    }

    /**
     * The base call must come first because that is where mStrategy gets set. A failed swap
     * throws, so the provider never runs with the base class's own path mapping.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        // ensure can work as expect, need mStrategy not null
        if (!installStrategyProxy())
            throw IllegalStateException("can not replace mStrategy")
    }

    /**
     * The proxy implements all interfaces of the existing strategy's class, so it fits the field's
     * type. Any reflection error, or a null field caught by !!, makes runCatching report false.
     */
    fun installStrategyProxy(): Boolean = runCatching {
        val field = FileProvider::class.java.getDeclaredField("mStrategy")
        field.isAccessible = true
        val fileStrategy: Any = field.get(this)!!
        val javaClass = fileStrategy.javaClass
        field[this] = Proxy.newProxyInstance(
            javaClass.classLoader,
            javaClass.interfaces, StrategyHandler(fileStrategy)
        )
    }.isSuccess

    // open target file according to uri when granted
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A null file means there is no service or no mapping for the encoded path, and both lead
        // to the final FileNotFoundException. An exception thrown while opening is wrapped with
        // the file path. A null descriptor with no exception also falls through to the final
        // throw.
        val file = fileHelper.resolveUri(uri)
        if (file != null) {
            val result = runCatching {
                file.openFile(ParcelFileDescriptor.parseMode(mode))
            }
            val fd = result.getOrNull()
            val exception = result.exceptionOrNull()
            if (fd != null) return fd
            if (exception != null)
                throw FileNotFoundException("Can not open ${file.path}: $exception")
        }
        throw FileNotFoundException("Failed to open or modify file: $uri")
    }

    class FileHelper {
        fun resolveUri(uri: Uri): FileXX? {
            val entity = LookupRegistry.getService()
            if (entity != null)
                return entity.getFile(uri.encodedPath)
            return null
        }

        /**
         * Only the text after the last dot is used, so "a.tar.gz" is looked up as "gz". A name
         * with no dot, or an extension MimeTypeMap does not know, yields
         * "application/octet-stream".
         */
        fun getMimeType(file: File): String {
            val fileName = file.name
            val extSep = fileName.lastIndexOf('.')
            if (extSep >= 0) {
                val extension = fileName.substring(extSep + 1)
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (type != null) {
                    return type
                }
            }
            return "application/octet-stream"
        }
    }

    // Answers getFileForUri from the service lookup and forwards every other call to the original strategy.
    class StrategyHandler(val target: Any) : InvocationHandler {
        /**
         * InvocationTargetException is unwrapped so callers of the strategy see its own exception
         * rather than the reflection wrapper.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>): Any? {
            return if (method.name == "getFileForUri") {
                fileHelper.resolveUri(args[0] as Uri)
            } else {
                try {
                    method.invoke(target, *args)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
        }
    }

}
