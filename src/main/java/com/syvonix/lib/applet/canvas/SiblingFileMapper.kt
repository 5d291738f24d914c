/*
 * Maps a file to one that FileNameBuilder builds from the stored name, the file's parent and its
 * name.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.utils.FileNameBuilder
import java.io.File

class SiblingFileMapper(private val name: String) : (File) -> File {
    override fun invoke(file: File): File {
        return FileNameBuilder().build(name, file.parent, file.name)
    }

}
