package com.syvonix.lib.applet.utils

import java.io.File

/** Builds the file names of files made beside others. */
class FileNameBuilder {

    /** The file [name] in [parent], of [fileName]'s type (its extension, if it has one). */
    fun build(name: String, parent: String?, fileName: String): File =
        File(parent, name + fileName.substring(fileName.lastIndexOf('.').let { if (it < 0) fileName.length else it }))
}
