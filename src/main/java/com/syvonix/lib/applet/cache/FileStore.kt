/*
 * Maps each entity to a file at <filesDir>/<root dir>/store<prefix>[/<subKey>]/<key>, with the
 * subclass giving the prefix, the key, the sub-key and the parsing. Writes go serialize, encrypt,
 * write; reads go read, decrypt, parse, and a missing file reads as null. loadAll and deleteByKey
 * walk every sub-directory under the prefix, while clear removes the prefix directory itself.
 * Every public read and write is synchronized on the store instance.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.CryptoUtils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import com.google.gson.Gson
import java.io.File

/**
 * 文件存储类，subKey不为空时会作为子目录
 */
internal abstract class FileStore<T>(
    private val context: Context
) {

    protected val gson: Gson = gSon

    /**
     * Lazy, so StorageUtil is first asked for the root name on first use rather than at
     * construction.
     */
    protected val root by lazy {
        "/${StorageUtil.getRootDirName()}/store"
    }

    abstract fun getPathPrefix(): String

    open fun getSubKey(t: T): String? = null

    abstract fun getKey(t: T): String

    open fun serialize(t: T): String {
        return gson.toJson(t)
    }

    abstract fun parse(text: String): T?

    @Synchronized
    open fun loadEntry(key: String, subKey: String?): T? {
        return readEntity(getFile(key, subKey))
    }

    private fun readEntity(file: File): T? {
        if (!file.exists()) {
            return null
        }
        val text = file.readText()
        return parse(decrypt(text))
    }

    @Synchronized
    open fun findById(id: String): T? {
        // An empty id would resolve to the prefix directory rather than to a file, so it returns
        // null at once.
        if (id.isEmpty()) return null
        return readEntity(getFile(id))
    }

    @Synchronized
    open fun clear() {
        val dir = File(context.filesDir, root + getPathPrefix())
        if (!dir.isDirectory) return
        FileUtils2.deleteFile(dir.absolutePath)
    }

    @Synchronized
    open fun save(t: T) {
        val file = getFile(getKey(t), getSubKey(t))
        ensureFile(file)
        // The file is overwritten whole, so the last save for a given key and sub-key wins.
        file.writeText(encrypt(serialize(t)))
    }

    protected fun getFile(key: String, subKey: String? = null): File {
        val relativePath = buildRelativePath(key, subKey)
        return File(context.filesDir, "$root/$relativePath")
    }

    protected fun ensureFile(file: File) {
        // Creates any missing parent directories and an empty file so that writeText and
        // appendText have a target.
        if (file.parentFile == null || !file.parentFile.exists()) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    private fun buildRelativePath(key: String, subKey: String?): String {
        // A null or empty sub-key puts the file directly under the prefix; otherwise the sub-key
        // adds one directory level, e.g. prefix "/p", sub-key "s" and key "k" give "/p/s/k".
        return if (subKey.isNullOrEmpty()) {
            "${getPathPrefix()}/${key}"
        } else {
            "${getPathPrefix()}/${subKey}/${key}"
        }
    }

    @Synchronized
    protected fun decrypt(source: String): String {
        // Adds the fixed marker prefix when it is absent, so text stored with or without it
        // reaches the decoder in the same form.
        val safeSource = if (source.startsWith("__&SM&__")) source else "__&SM&__$source"
        return CryptoUtils.getSdkCore().decodeContentBySM(safeSource)
    }

    @Synchronized
    protected fun encrypt(source: String): String {
        return CryptoUtils.getSdkCore().encodeContentBySM(source)
    }

    @Synchronized
    open fun loadAll(): List<T>? {
        val dir = File(context.filesDir, root + getPathPrefix())
        if (!dir.isDirectory) return null
        val results = ArrayList<T>()
        // Recurses into every sub-directory, so entries saved under any sub-key are included;
        // files that parse to null are skipped, and an existing empty directory gives an empty
        // list.
        fun collect(level: File) {
            level.listFiles()?.forEach { item ->
                if (item.isDirectory) {
                    collect(item)
                } else {
                    readEntity(item)?.let { results.add(it) }
                }
            }
        }
        collect(dir)
        return results
    }

    @Synchronized
    open fun deleteByKey(key: String) {
        val dir = File(context.filesDir, root + getPathPrefix())
        if (!dir.isDirectory) return
        // Deletes every file whose name equals key at any depth, so all sub-key copies of that key
        // go at once; directories stay in place.
        fun deleteFiles(level: File, key: String) {
            level.listFiles()?.forEach { item ->
                if (item.isDirectory) {
                    deleteFiles(item, key)
                } else if (item.name == key) {
                    item.delete()
                }
            }
        }
        deleteFiles(dir, key)
    }

}
