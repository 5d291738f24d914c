package app.loader

import android.content.Context
import com.blankj.utilcode.util.LogUtils

/**
 * Native-library loader handed to MMKV when it is set up with its own directory: tries the app's
 * own library folder first, then the system search path.
 */
object MmkvDirHelper {
    fun loadLibrary(context: Context, libName: String) {
        val own = java.io.File(context.applicationInfo.nativeLibraryDir, System.mapLibraryName(libName))
        if (own.exists()) {
            System.load(own.absolutePath)
        } else {
            LogUtils.d("MmkvDirHelper", "loadLibrary $libName")
            System.loadLibrary(libName)
        }
    }
}
