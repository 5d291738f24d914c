package com.syvonix.lib.applet.utils

import android.os.Build

/** The device's CPU, as the JS engine's native libraries are named by. */
object CpuAbiUtils {

    /** The device's preferred ABI ("arm64-v8a", "x86_64", ...). */
    @JvmStatic
    fun getAbi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()

    /** The CPU architecture the native library is picked by: the preferred ABI. */
    @JvmStatic
    fun getCPUArch(): String = getAbi()
}
