/*
 * Gives native code an asset reader that delegates to FileUtil.readAppAsset.
 */
package com.syvonix.lib.game.jni;

import com.syvonix.lib.game.util.FileUtil;

public final class FinGameJNI {

    @InvokeByNative
    private static String readStringFormContextPath(String path) {
        return FileUtil.readAppAsset(path);
    }
}
