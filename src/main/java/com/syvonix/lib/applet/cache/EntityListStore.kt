/*
 * Keeps a whole list of entities in one file, by default named "data", with each entity written as
 * one line of JSON passed through encrypt. readList decodes the file line by line. upsert and the
 * remove methods each read the full list, change it in memory and rewrite the file through
 * saveAll, so subclass overrides of saveAll and readList see every such change. getEntityKey
 * decides which entries count as the same.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

internal abstract class EntityListStore<T>(context: Context) : FileStore<List<T>>(context) {

    abstract fun parseEntity(text: String): T?

    abstract fun getEntityKey(e: T): String

    private val FILE_NAME = "data"

    open fun getFileName(list: List<T>): String = FILE_NAME

    override fun getKey(t: List<T>): String {
        return getFileName(t)
    }

    @Synchronized
    open fun clearAll() {
        deleteByKey(FILE_NAME)
    }

    @Synchronized
    open fun saveAll(list: List<T>) {
        val file = getFile(getFileName(list))
        ensureFile(file)
        // Each line is encoded on its own, and the trailing newline lets append2 add a line
        // without joining it to the last one; an empty list writes just a newline, which readList
        // reads back as an empty list.
        file.writeText(list.joinToString("\n") { encrypt(serializeEntity(it)) } + "\n")
    }

    @Synchronized
    open fun readList(key: String): List<T>? {
        val file = getFile(key)
        // A missing file gives null, while an existing file with no usable lines gives an empty
        // list.
        if (!file.exists()) {
            return null
        }
        val text = file.readLines()
        // Lines for which parseEntity returns null are dropped without notice.
        return text.filter { it.isNotBlank() }
            .mapNotNull { parseEntity(decrypt(it)) }
    }

    @Synchronized
    open fun readAll(): List<T>? {
        return readList(FILE_NAME)
    }

    override fun serialize(t: List<T>): String {
        return t.joinToString("\n") { gson.toJson(it) }
    }

    /**
     * serialize and parse are the unencoded forms used by FileStore.save and loadEntry; the list
     * methods here go through encrypt and decrypt instead.
     */
    override fun parse(text: String): List<T> {
        return text.split("\n")
            .filter { it.isNotEmpty() }
            .mapNotNull { parseEntity(it) }
    }

    @Synchronized
    open fun append2(item: T) {
        val file = getFile(FILE_NAME)
        ensureFile(file)
        val content = gson.toJson(item)
        file.appendText(encrypt(content) + "\n")
    }

    open fun serializeEntity(it: T): String {
        return gson.toJson(it)
    }

    @Synchronized
    fun upsert(item: T) {
        val list = (readAll() ?: emptyList()).toMutableList()
        // Removing by key first leaves at most one entry with this key, and the new item goes to
        // the end of the list.
        list.removeAll { getEntityKey(it) == getEntityKey(item) }
        list.add(item)
        saveAll(list)
    }

    @Synchronized
    fun removeByKey(key: String) {
        val list = (readAll() ?: emptyList()).toMutableList()
        list.removeAll { getEntityKey(it) == key }
        saveAll(list)
    }

    @Synchronized
    fun removeAllEntries(entries: List<T>) {
        val list = (readAll() ?: emptyList()).toMutableList()
        // Matches by key, not by equality, so any stored entry that shares a key with one in
        // entries is removed.
        list.removeAll { entry -> entries.map { getEntityKey(it) }.contains(getEntityKey(entry)) }
        saveAll(list)
    }

    @Synchronized
    fun removeWhere(action: (T) -> Boolean) {
        val list = (readAll() ?: emptyList()).toMutableList()
        list.removeAll(action)
        saveAll(list)
    }

}
